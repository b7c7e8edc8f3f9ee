package Test;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Services.CentenaryProfitsTransactionSyncService;
import com.rallenex.Moonlight.helpers.HLB;

import java.io.FileInputStream;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("empty-statement")
public class profitsalertstest {

    public static void main(String[] args) throws Exception {

        SystemProperties Properties = new SystemProperties("MC.conf");

        // The file is loaded before the puts below, so LOGTOSYSTEM and LOGLEVEL override the
        // values from MC.conf.
        try (FileInputStream configStream = new FileInputStream(Properties.getConfigFile())) {
            Properties.load(configStream);
        }
        Properties.setOutputStream(System.out);
        Properties.setErrorStream(System.err);

        Properties.setSmsRetries("5");
        Properties.setSendEmail(true);
        Properties.put("LOGTOSYSTEM", "YES");
        Properties.put("LOGLEVEL", "DEBUG");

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
        ConnectionManager.setSystemProperties(Properties);

        // With no queue capacity, tasks past MaxSpawnPoolSize (default 1000) run on the submitting
        // thread through CallerRunsPolicy.
        SynchronousQueue<Runnable> queue = new SynchronousQueue();
        // Idle threads above the core size (default 2) end after SpawnThreadLifeTime seconds
        // (default 60). A non-numeric value makes parseInt throw.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                Integer.parseInt(Properties.getProperty("MinSpawnPoolSize", "2")),
                Integer.parseInt(Properties.getProperty("MaxSpawnPoolSize", "1000")),
                Integer.parseInt(Properties.getProperty("SpawnThreadLifeTime", "60")),
                TimeUnit.SECONDS,
                queue,
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        MoonlightContext context = new MoonlightContext(Properties, ConnectionManager, System.out, System.err, threadPool);
        HLB bridge = new HLB();
        // The bridge uses the same pool manager as the context, so one pool serves both.
        bridge.setPoolManager(context.getPoolManager());

        CentenaryProfitsTransactionSyncService centenaryProfitsTransactionSyncService = new CentenaryProfitsTransactionSyncService(context, bridge);

        // The context and bridge must be complete before start, because the service is built from
        // them.
        centenaryProfitsTransactionSyncService.start();

    }

}
