/*
 * Runs one pass of the pending AML transaction processing against the database named in MC.conf.
 * It loads the configuration, creates the connection pool and builds a thread pool. These are
 * wrapped with the console streams in a MoonlightContext. The HLB bridge is then given that
 * context's pool manager before PrideAMLService is built and called.
 */
package Test;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Services.PrideAMLService;
import com.rallenex.Moonlight.helpers.HLB;

import java.io.FileInputStream;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class amltest
{
	public static void main(String[] args) throws Exception
	{
	    SystemProperties Properties = new SystemProperties("MC.conf");
		// try-with-resources closes the configuration stream once the properties are loaded.
		try (FileInputStream configStream = new FileInputStream(Properties.getConfigFile())) {
			Properties.load(configStream);
		}
		Properties.setOutputStream(System.out);
		Properties.setErrorStream(System.err);
		Properties.setSmsRetries("5");
		Properties.setSendEmail(true);
		Properties.put("LOGTOSYSTEM", "YES");
		// DEBUG level and LOGTOSYSTEM are set before the context is built, so the service's
		// logging sees them.
		Properties.put("LOGLEVEL", "DEBUG");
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

		// With a SynchronousQueue nothing waits in a queue: up to 1000 threads run by default, and
		// after that CallerRunsPolicy runs tasks on the caller.
		ThreadPoolExecutor threadPool =
		                                new ThreadPoolExecutor(Integer.parseInt(Properties.getProperty("MinSpawnPoolSize", "2")),
		                                                       Integer.parseInt(Properties.getProperty("MaxSpawnPoolSize", "1000")),
		                                                       Integer.parseInt(Properties.getProperty("SpawnThreadLifeTime", "60")),
		                                                       TimeUnit.SECONDS, queue, new ThreadPoolExecutor.CallerRunsPolicy());
		MoonlightContext context = new MoonlightContext(Properties, ConnectionManager, System.out, System.err, threadPool);
		HLB bridge=new HLB();
		bridge.setPoolManager(context.getPoolManager());
		PrideAMLService prideAMLService = new PrideAMLService(context,bridge);
		prideAMLService.processPendingAmlTransactions();
	}
}
