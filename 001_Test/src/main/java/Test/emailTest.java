/*
 * Sends one transaction alert email through EMAILService and prints whether it reported success.
 * It first installs an SSL context backed by the JVM's default trust store as the process default.
 * It then loads properties from an explicit config path and overrides sender, retry and logging
 * settings in memory. The connection manager only receives the properties; no pool is created. A
 * context built from it, the thread pool and null streams gets its logs started through SMSService
 * and is then shared with EMAILService.
 */
package Test;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Services.EMAILService;
import com.rallenex.Moonlight.Services.SMSService;

import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class emailTest
{

	public static void main(String[] args) throws Exception
	{
		try
		{
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			tmf.init((KeyStore) null);
			final TrustManager[] trustManagers = tmf.getTrustManagers();
			final SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustManagers, new SecureRandom());
			SSLContext.setDefault(sc);
			// Every later HTTPS connection in this JVM uses this context's socket factory.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch (final KeyManagementException kme)
		{
			// A failure here is only printed; the run continues with the JVM's default context.
			kme.printStackTrace(System.err);
		}
		catch (final NoSuchAlgorithmException nsae)
		{
			nsae.printStackTrace(System.err);
		}
		
		
		
		SystemProperties Properties = new SystemProperties("MC.conf");
		Properties.setConfigFile("D:\\projects\\Client\\MC\\MC.conf");
		// try-with-resources closes the stream after the properties are loaded.
		try (FileInputStream configStream = new FileInputStream(Properties.getConfigFile())) {
			Properties.load(configStream);
		}
		Properties.setOutputStream(System.out);
		Properties.setErrorStream(System.err);
		Properties.setSystemEmail("noreply@vendor.example");
		Properties.setSystemSenderName("Example Bank");
		Properties.setSmsRetries("5");
		Properties.setSendEmail(true);
		Properties.put("LOGTOSYSTEM", "YES");
		DatabaseConnectionPoolManager ConnectionManager = null;
		if (ConnectionManager != null)
		{
			ConnectionManager.shutdownConnectionPool();
		}
		if (ConnectionManager == null)
		{
			ConnectionManager = new DatabaseConnectionPoolManager();
			ConnectionManager.setSystemProperties(Properties);
		}
		ConnectionManager.setSystemProperties(Properties);
		SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();

		// SynchronousQueue with CallerRunsPolicy means no task waits; once all threads are busy,
		// the caller runs the task itself.
		ThreadPoolExecutor threadPool =
		                                new ThreadPoolExecutor(Integer.parseInt(Properties.getProperty("MinSpawnPoolSize", "2")),
		                                                       Integer.parseInt(Properties.getProperty("MaxSpawnPoolSize", "1000")),
		                                                       Integer.parseInt(Properties.getProperty("SpawnThreadLifeTime", "60")),
		                                                       TimeUnit.SECONDS, queue, new ThreadPoolExecutor.CallerRunsPolicy());
		MoonlightContext context =
		                            new MoonlightContext(Properties, ConnectionManager, null, null, threadPool);
		SMSService smsService = new SMSService(context, null);
		// initLogs runs on the SMS service, and the email service is handed that same context.
		smsService.initLogs();
		EMAILService email = new EMAILService(smsService.getContext(), null);
		boolean b = email.sendEmail("user@mail.example", "Trans Alert - " + "01000000001" + " -" + "Salary",
		                                                        "Hi " + "Jane" + "\n" + "Your account has been credited with UGX "
		            + "3,5000,000" + "\n"
		            + "Balance:" + "5,000,600"+ "\n"
		            + "Thank you.", "");
		System.out.println(b);
	}
}
