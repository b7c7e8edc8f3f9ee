/*
 * Starts the built-in HTTP server against the database named in MC.conf. Properties are created
 * with logging and the HTTP server switched on, and logging is initialized for the server class. A
 * connection pool and a thread pool are then attached to one shared context before the server is
 * built and started.
 */
package Test;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Services.MoonlightHttpServer;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class httpservertest
{

	public static void main(String[] args) throws Exception
	{
		SystemProperties properties = new SystemProperties("MC.conf");
		properties.put("LOGTOSYSTEM", "YES");
		properties.put("ENABLEHTTPSERVER", "YES");
		MoonlightContext context = new MoonlightContext();
		context.setSystemProperties(properties);
		context.initLogs(MoonlightHttpServer.class);
		// The API users are looked up in the main database, so the context needs its pool.
		DatabaseConnectionPoolManager connectionManager = new DatabaseConnectionPoolManager();
		connectionManager.setSystemProperties(properties);
		// createPool takes the driver, URL, user and password properties, plus a stream for its
		// messages.
		connectionManager.createPool(properties.getProperty("DbDriver"), properties.getProperty("DbUrl"),
		                             properties.getProperty("DbUser"), properties.getProperty("DbPassword"), System.out);
		context.setPoolManager(connectionManager);

		SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();

		// Defaults are 2 core and 25 maximum threads, each idle for up to 60 seconds; the
		// SynchronousQueue holds no tasks, so CallerRunsPolicy runs any overflow on the caller.
		context.setThreadPool(new ThreadPoolExecutor(Integer.parseInt(context.getSystemProperties().getProperty("MinSpawnPoolSize", "2")),
		                                             Integer.parseInt(context.getSystemProperties().getProperty("MaxSpawnPoolSize", "25")),
		                                             Integer.parseInt(context.getSystemProperties().
		                                                              getProperty("SpawnThreadLifeTime", "60")), TimeUnit.SECONDS, queue,
		                                             new ThreadPoolExecutor.CallerRunsPolicy()));

		// Built only after the context has its properties, pool and thread pool.
		MoonlightHttpServer server=new MoonlightHttpServer(context, null);
		server.start();
		
	}

}
