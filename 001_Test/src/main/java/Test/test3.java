/*
 * Builds an SMS service's runtime context by hand from MC.conf, then runs one query and prints a
 * filled-in message template. The context gets its properties, a connection pool, a thread pool
 * and two appending log streams through setters, all before getDbResult and applyMessageTemplate
 * are called. The first row of the query is copied into a string map, and that map is passed with
 * the template.
 */
package Test;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.Services.SMSService;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.rowset.CachedRowSet;

public class test3 {

    public static void main(String[] args) throws Exception{
        SystemProperties Properties = new SystemProperties("MC.conf");
        Properties.setSmsRetries("5");
	DatabaseConnectionPoolManager ConnectionManager = null;
        if(ConnectionManager!=null) ConnectionManager.shutdownConnectionPool();
        if (ConnectionManager == null) {
            ConnectionManager = new DatabaseConnectionPoolManager();
            ConnectionManager.setSystemProperties(Properties);
            ConnectionManager.createPool(Properties.getProperty("DbDriver"), Properties.getProperty("DbUrl"),
                    Properties.getProperty("DbUser"), Properties.getProperty("DbPassword"), System.out);
        }
        SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();
        // SynchronousQueue holds no tasks, so work past the core size starts new threads up to the
        // maximum (defaults 2 and 1000, idle threads kept 60 seconds); once all are busy,
        // CallerRunsPolicy runs the task on the submitting thread.
        ThreadPoolExecutor  Th = new ThreadPoolExecutor(Integer.parseInt(Properties.getProperty("MinSpawnPoolSize", "2")),
		                Integer.parseInt(Properties.getProperty("MaxSpawnPoolSize", "1000")),
		                Integer.parseInt(Properties.getProperty("SpawnThreadLifeTime", "60")), TimeUnit.SECONDS, queue,
		                      new ThreadPoolExecutor.CallerRunsPolicy());
        SMSService sms = new SMSService(new MoonlightContext(), null);
        sms.getContext().setSystemProperties(Properties);
                sms.getContext().setThreadPool(Th);
                sms.getContext().setPoolManager(ConnectionManager);
		// The true flag opens the file for append, so output from earlier runs is kept; the
		// default name comes from the class, giving SMSService.out.log.
		sms.getContext().setOutputStream(new PrintStream(new FileOutputStream(Properties.getProperty("SmsServiceOutput",
		                sms.getClass().getSimpleName()+".out.log"), true)));
		sms.getContext().setErrorStream(new PrintStream(new FileOutputStream(Properties.getProperty("SmsServiceErrorOutput",
		                sms.getClass().getSimpleName()+".errors.log"), true)));
       CachedRowSet GetDbResult = sms.getDbResult("select s.account as thisAccount, s.* from subscriptions s limit 1");
       // Moves the cursor onto the first row so rowToMap reads that row.
       GetDbResult.next();
       HashMap<String,String> map = new HashMap<String,String>();
       Utils.rowToMap(GetDbResult, map);
        
       String t = "Dear {ALIAS}, {MONTHLYSMSQUOTA} on your account {ACCOUNTNUMBER} {ACCOUNTDESCRIPTION}";       
        System.out.println(sms.applyMessageTemplate(t, map));

    }
}
