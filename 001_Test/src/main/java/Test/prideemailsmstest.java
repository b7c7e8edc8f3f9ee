package Test;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Services.PrideEmailToSmsSyncService;
import com.rallenex.Moonlight.helpers.HLB;

import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

@SuppressWarnings("empty-statement")
public class prideemailsmstest {

    public static void main(String[] args) throws Exception {
        // Runs first so that the default SSL context is in place before any connection is opened.
        setupssl();
        SystemProperties Properties = new SystemProperties("MC.conf");

        // The file is loaded before the puts below, so those values override the matching entries
        // from MC.conf.
        try (FileInputStream configStream = new FileInputStream(Properties.getConfigFile())) {
            Properties.load(configStream);
        }
        Properties.setOutputStream(System.out);
        Properties.setErrorStream(System.err);

        Properties.setSmsRetries("5");
        Properties.setSendEmail(true);
        Properties.put("LOGTOSYSTEM", "YES");
        Properties.put("ENABLEPRIDEEMAILTOSMSSYNCMODULE", "YES");
        Properties.put("LOGLEVEL", "DEBUG");

        Properties.put("PrideEmailToSmsEmailHost", "pop.mail.example");
        Properties.put("PrideEmailToSmsUsername", "alerts@mail.example");
        Properties.put("PrideEmailToSmsPassword", "CHANGE_ME");
        Properties.put("PrideEmailToSmsDebug", "true");
        // The recipients are comma-separated, and the list includes one non-numeric entry.
        Properties.put("PrideEmailToSmsRecipients", "0700000001,0700000002,skjldfs,0700000003,256700000004");
        Properties.put("ConnectionPoolProvider", "hikari");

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

        // A SynchronousQueue holds no tasks, so each submit needs an idle or new thread, up to
        // MaxSpawnPoolSize (default 1000). Past that, CallerRunsPolicy runs the task on the
        // submitting thread.
        SynchronousQueue<Runnable> queue = new SynchronousQueue();
        // Threads above the core size (default 2) end after SpawnThreadLifeTime idle seconds
        // (default 60). Non-numeric values make parseInt throw, and a maximum below the core size
        // makes the constructor throw.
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
        // The bridge shares the context's pool manager, so both use the pool from createPool.
        bridge.setPoolManager(context.getPoolManager());

        PrideEmailToSmsSyncService prideAMLService = new PrideEmailToSmsSyncService(context, bridge);

        prideAMLService.start();

    }

    /**
     * Passing a null KeyStore to tmf.init loads the JVM's default trust store. The resulting
     * context becomes the default for SSLContext and for HttpsURLConnection.
     */
    public static void setupssl() {
        SSLContext sc;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            sc = SSLContext.getInstance("SSL");

            sc.init(null, trustManagers, new SecureRandom());
            SSLContext.setDefault(sc);
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    sc.getSocketFactory());
        } catch (KeyManagementException kme) {
            kme.printStackTrace(System.err);
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace(System.err);
        } catch (KeyStoreException kse) {
            kse.printStackTrace(System.err);
        }
    }

}
