package com.rallenex.Moonlight;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A context on the main database of the sample MC.conf (loaded by run-tests.sh), with console logs.
 */
public class TestDb {

    public static final String CONFIG = "../MC.conf";
    private static MoonlightContext context;

    public static synchronized MoonlightContext context() {
        if (context == null) {
            SystemProperties p = new SystemProperties(CONFIG);
            DatabaseConnectionPoolManager pool = new DatabaseConnectionPoolManager();
            pool.setSystemProperties(p);
            pool.createPool(p.getProperty("DbDriver"), p.getProperty("DbUrl"), p.getProperty("DbUser"), p.getProperty("DbPassword"), System.out);
            context = new MoonlightContext(p, pool, System.out, System.err,
                    new ThreadPoolExecutor(2, 20, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                            new ThreadPoolExecutor.CallerRunsPolicy()));
        }
        return context;
    }
}
