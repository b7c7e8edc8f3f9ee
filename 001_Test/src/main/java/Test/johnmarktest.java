/*
 * Checks log setup: a CoreObject subclass gets a fresh context, MC.conf properties are put on that
 * context, and then initLogs runs.
 */
package Test;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;

public class johnmarktest extends CoreObject
{
	public johnmarktest(MoonlightContext m)
	{
		super(m);

	}

	public static void main(String[] args) throws Exception
	{
		johnmarktest j = new johnmarktest(new MoonlightContext());
		SystemProperties p = new SystemProperties("MC.conf");
		j.getContext().setSystemProperties(p);
		j.initLogs();

	}

}
