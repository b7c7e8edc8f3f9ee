package Test;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Services.SMSService;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("empty-statement")
public class test2 {

    public static void main(String[] args) throws Exception {
        // Properties are used as constructed, with no explicit load call.
        SystemProperties Properties = new SystemProperties("MC.conf");

        Properties.setSmsRetries("5");

        DatabaseConnectionPoolManager ConnectionManager = null;
        if (ConnectionManager != null) {
            ConnectionManager.shutdownConnectionPool();
        }

        if (ConnectionManager == null) {
            ConnectionManager = new DatabaseConnectionPoolManager();
            ConnectionManager.setSystemProperties(Properties);
            ConnectionManager.createPool(Properties.getProperty("DbDriver"),
                    Properties.getProperty("DbUrl"),
                    Properties.getProperty("DbUser"),
                    Properties.getProperty("DbPassword"), System.out);

        }

        // With no queue capacity, each task needs a free thread up to MaxSpawnPoolSize (default
        // 1000). Beyond that, it runs on the caller.
        SynchronousQueue<Runnable> queue = new SynchronousQueue();
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                Integer.parseInt(Properties.getProperty("MinSpawnPoolSize", "2")),
                Integer.parseInt(Properties.getProperty("MaxSpawnPoolSize", "1000")),
                Integer.parseInt(Properties.getProperty("SpawnThreadLifeTime", "60")),
                TimeUnit.SECONDS,
                queue,
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        // The output and error streams are passed as null.
        MoonlightContext context = new MoonlightContext(Properties, ConnectionManager, null, null, threadPool);

        SMSService smsService = new SMSService(context, null);

        // initLogs runs before processMessages so that logging is set up first.
        smsService.initLogs();

        smsService.processMessages();

    }

}
