/*
 * Checks log-level filtering: with LOGLEVEL set to quiet, it prints the level Log resolves for the
 * context. It then logs one console message at each level, showing which ones get through.
 */
package Test;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.Log;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;

public class logtest
{
	public static void main(String[] args) throws Exception
	{
		SystemProperties s = new SystemProperties("MC.conf");
		s.put("LOGLEVEL", "quiet");
		s.put("LOGTOSYSTEM", "YES");
		MoonlightContext context = new MoonlightContext();
		context.setSystemProperties(s);
		context.initLogs(logtest.class);
		System.out.println(Log.getLogLevel(context));
		CoreObject co = new CoreObject(context);
		co.logToConsole(Log.DEBUG,"Run in debug mode");
		co.logToConsole(Log.WARNING,"Run in warning mode");
		co.logToConsole(Log.ERROR,"Run in error mode");
		co.logToConsole(Log.INFO,"Run in info mode");
		co.logToConsole(Log.QUIET,"Run in quiet mode");
		
	}
}
