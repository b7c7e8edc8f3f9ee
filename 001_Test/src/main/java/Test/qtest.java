package Test;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.OperationReturn;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Services.QueuerService;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class qtest {

    public static void main(String[] args) throws Exception {

        SystemProperties Properties = new SystemProperties("d:\\temp\\MC.conf");

        Properties.setConfigFile("d:\\temp\\MC.conf");
        // The last call wins, so the config file ends as MC.conf rather than the path given to the
        // constructor.
        Properties.setConfigFile("MC.conf");

        Properties.put("LOGTOSYSTEM", "YES");
        Properties.setEmailSubjectTemplate("{LONGTRANSACTIONTYPE} Transaction against your account");
        // Tokens in braces are placeholders inside the template text. The SMS template under key
        // "1" repeats the same text as the email template.
        Properties.setEmailTemplate("Dear {ALIAS}, {SHORTTRANSACTIONTYPE} transaction ({NARRATION}) of {TRANSACTIONAMOUNT} on your account {ACCOUNTNUMBER} at {TRANSACTIONTIME}. Register for MobileBanking at your branch now.");
        Properties.setQuotaUsedupSmsTemplate("Dear {ALIAS}, You've now used up all your {MONTHLYSMSQUOTA} SMS credits for this month. Visit your neareast branch to find out how you can increase your credit.");
        Properties.getSmsTemplates().put("1", "Dear {ALIAS}, {SHORTTRANSACTIONTYPE} transaction ({NARRATION}) of {TRANSACTIONAMOUNT} on your account {ACCOUNTNUMBER} at {TRANSACTIONTIME}. Register for MobileBanking at your branch now.");

        Properties.setSystemEmail("test@mail.example");
        Properties.setSystemSenderName("ALERTS");
        Properties.setSmsRetries("5");
        // The queue limit is passed as a string, not a number.
        Properties.setQueueLimit("100000");

        DatabaseConnectionPoolManager ConnectionManager = null;
        if (ConnectionManager != null) {
            ConnectionManager.shutdownConnectionPool();
        }

        if (ConnectionManager == null) {
            ConnectionManager = new DatabaseConnectionPoolManager();
            // Properties are attached before createPool reads DbDriver, DbUrl, DbUser and
            // DbPassword.
            ConnectionManager.setSystemProperties(Properties);

            ConnectionManager.createPool(Properties.getProperty("DbDriver"),
                    Properties.getProperty("DbUrl"),
                    Properties.getProperty("DbUser"),
                    Properties.getProperty("DbPassword"), System.out);

        }

        // There is no queue capacity, so once MaxSpawnPoolSize threads are busy, CallerRunsPolicy
        // runs the task on the caller.
        SynchronousQueue<Runnable> queue = new SynchronousQueue();
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                Integer.parseInt(Properties.getProperty("MinSpawnPoolSize", "2")),
                Integer.parseInt(Properties.getProperty("MaxSpawnPoolSize", "1000")),
                Integer.parseInt(Properties.getProperty("SpawnThreadLifeTime", "60")),
                TimeUnit.SECONDS,
                queue,
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        // The context starts empty. It gets its properties, thread pool and pool manager before
        // initLogs.
        MoonlightContext m = new MoonlightContext();
        m.setSystemProperties(Properties);

        QueuerService qs = new QueuerService(m, null);
        qs.getContext().setSystemProperties(Properties);
        qs.getContext().setThreadPool(threadPool);
        qs.getContext().setPoolManager(ConnectionManager);
        // initLogs runs only after the context is complete.
        qs.initLogs();

        String[] Q;

        // Three updates are passed together to executeUpdatesAsTransaction. The returned code and
        // message report the outcome.
        Q = new String[]{"update systemsettings set debugmode=10",
            " update systemsettings set sendemail=20",
            " update systemsettings set sendsms=0"};
        OperationReturn ExecuteUpdatesAsTransaction = qs.executeUpdatesAsTransaction(Q);
        System.out.println(ExecuteUpdatesAsTransaction.getReturnCode() + ": " + ExecuteUpdatesAsTransaction.getReturnMessage());
    }

}
