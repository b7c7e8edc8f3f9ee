/*
 * Starts the Cairo bank integration against the database and settings from MC.conf. The loaded
 * configuration is overridden in memory to enable the module and point it at a local incoming
 * folder. A connection pool and a thread pool are then built and bundled into a MoonlightContext
 * with null output and error streams. The integration is started last.
 */
package Test;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Services.CairoBankIntegration;

import java.io.FileInputStream;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class cairoTest
{
	public static void main(String[] args) throws Exception
	{
		SystemProperties Properties = new SystemProperties("MC.conf");
		try (FileInputStream configStream = new FileInputStream(Properties.getConfigFile())) {
			// try-with-resources closes the stream after loading.
			Properties.load(configStream);
		}
		Properties.setOutputStream(System.out);
		Properties.setErrorStream(System.err);
		Properties.setSystemEmail("noreply@vendor.example");
		Properties.setSystemSenderName("Example Bank");
		Properties.setSmsRetries("5");
		Properties.setSendEmail(true);
		Properties.put("LOGTOSYSTEM", "YES");
		// These puts come after load, so they override any entries of the same name in the file.
		Properties.put("ENABLECAIROBANKMODULE", "YES");
		Properties.put("CAIRO_INCOMING_FOLDER_PATH", "D:\\projects\\Incoming");
		DatabaseConnectionPoolManager ConnectionManager = null;
		if (ConnectionManager != null)
		{
			ConnectionManager.shutdownConnectionPool();
		}
		if (ConnectionManager == null)
		{
			ConnectionManager = new DatabaseConnectionPoolManager();
			ConnectionManager.setSystemProperties(Properties);
			ConnectionManager.createPool(Properties.getProperty("DbDriver"), Properties.getProperty("DbUrl"), Properties.getProperty("DbUser"),
					Properties.getProperty("DbPassword"), System.out);
		}
		ConnectionManager.setSystemProperties(Properties);
		SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();

		// The SynchronousQueue hands each task straight to a thread; past the maximum (1000 by
		// default), CallerRunsPolicy runs it on the caller.
		ThreadPoolExecutor threadPool =
		                                new ThreadPoolExecutor(Integer.parseInt(Properties.getProperty("MinSpawnPoolSize", "2")),
		                                                       Integer.parseInt(Properties.getProperty("MaxSpawnPoolSize", "1000")),
		                                                       Integer.parseInt(Properties.getProperty("SpawnThreadLifeTime", "60")),
		                                                       TimeUnit.SECONDS, queue, new ThreadPoolExecutor.CallerRunsPolicy());
		
	    MoonlightContext context=new MoonlightContext(Properties, ConnectionManager, null, null, threadPool);
		
	    CairoBankIntegration cairoBankIntegration = new CairoBankIntegration(context,null);
		
	    cairoBankIntegration.start();

	}
}
