/*
 * Boots and supervises a set of background services that share one configuration, one database
 * connection pool and one thread pool. main installs the platform's default trust store for TLS
 * and builds the controller, whose constructor loads MC.conf, creates the pool and executor, loads
 * settings from the database and requeues interrupted SMS rows. StartController takes a lock file,
 * builds each service around its own context that wraps the shared objects, starts them all, then
 * polls for a stop file every three seconds and reloads settings every 87 seconds. When the stop
 * file appears it stops every service, waits five seconds and shuts the executor down.
 */
package Control;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.Services.BirthdayAlertsService;
import com.rallenex.Moonlight.Services.CairoBankIntegration;
import com.rallenex.Moonlight.Services.CreditCardService;
import com.rallenex.Moonlight.Services.EMAILService;
import com.rallenex.Moonlight.Services.FincaRubikonTransactionAlertService;
import com.rallenex.Moonlight.Services.LoanRepaymentService;
import com.rallenex.Moonlight.Services.MFSIntegration;
import com.rallenex.Moonlight.Services.MaturedMessagesService;
import com.rallenex.Moonlight.Services.McblTransactionAlertService;
import com.rallenex.Moonlight.Services.MoonlightEquinox;
import com.rallenex.Moonlight.Services.MoonlightHttpServer;
import com.rallenex.Moonlight.Services.PrideAMLService;
import com.rallenex.Moonlight.Services.PrideBRIntegrationService;
import com.rallenex.Moonlight.Services.PrideEmailToSmsSyncService;
import com.rallenex.Moonlight.Services.PrideRubikonTransactionAlertService;
import com.rallenex.Moonlight.Services.QueuerService;
import com.rallenex.Moonlight.Services.SMSService;
import com.rallenex.Moonlight.Services.SettingsReloaderService;
import com.rallenex.Moonlight.Services.VisionFundIntegration;
import com.rallenex.Moonlight.Services.WazalendoRubikonTransactionAlertService;
import com.rallenex.Moonlight.helpers.HLB;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.sql.rowset.CachedRowSet;

public class ServiceControl extends CoreObject
{

   /**
    * Each service field stays null until CreateServices assigns it, so startServices and
    * stopServices may only run after CreateServices.
    */
   MoonlightEquinox moonlightEquinoxService;
   SMSService smsService;
   EMAILService emailService;
   QueuerService queueService;
   CreditCardService creditCardService;
   MaturedMessagesService maturedMessagesService;
   LoanRepaymentService loanMessagesService;
   /**
    * The same instance is also handed to the equinox service in CreateServices, so both work on
    * one birthday-alerts object.
    */
   public BirthdayAlertsService birthdayAlertsService;
   VisionFundIntegration visionFundIntegrationService;
   private MoonlightHttpServer httpServerService;
   private PrideBRIntegrationService prideBrIntegrationService;
private CairoBankIntegration cairoBankIntegration;
private PrideAMLService prideAMLService;
/**
 * Created at the end of InitializeController on the shared pool, and passed to every service
 * except the settings reloader.
 */
private HLB bridge;
private WazalendoRubikonTransactionAlertService wazalendoRubikonTransactionAlertService;
private PrideEmailToSmsSyncService prideEmailToSmsSyncService;
private PrideRubikonTransactionAlertService prideRubikonTransactionAlertService;
private FincaRubikonTransactionAlertService fincaRubikonTransactionAlertService;
private McblTransactionAlertService mcblTransactionAlertService;
private SettingsReloaderService settingsReloaderService;

   MFSIntegration mfsIntegration;

/**
 * Runs three queries before changing anything, so an empty result from any of them logs one
 * critical line and leaves the settings already loaded in place. Exceptions from these three
 * queries propagate to the caller, while a failure in the optional branch and ATM refresh is only
 * logged.
 */
public void ReloadSettings() throws Exception
   {
      CachedRowSet Settings = getDbResult("SELECT * from systemSettings WHERE SYSSETTINGS='SYSSETTINGS' LIMIT 1");
      CachedRowSet Languanges = getDbResult("SELECT * from lang order by id");
      // Counter, limit, date and licence values are stored encrypted and decrypted inside the
      // query with the configured key. Each table is filtered to its single keyed row, and the
      // join is capped at one row.
      CachedRowSet Control = getDbResult("SELECT convert(DES_DECRYPT(smsCount, '" + getContext().getSystemProperties().getEncKey()
              + "') using utf8) as smsCount, convert(DES_DECRYPT(smsLimit, '" + getContext().getSystemProperties().getEncKey()
              + "') using utf8) as smsLimit, convert(DES_DECRYPT(dateToDate, '" + getContext().getSystemProperties().getEncKey()
              + "') using utf8) as dateToDate,convert(DES_DECRYPT(licenseExpiry, '" + getContext().getSystemProperties().getEncKey()
              + "') using utf8) as licenseExpiry FROM countInfo, controlInfo WHERE countInfo.`key`='COUNT' AND "
              + "controlInfo.`key`='CONTROL' LIMIT 1");
      // The checks run in query order, so only the first empty result is reported.
      if (Settings.size() == 0)
      {
         getContext().getOutputStream().println(Utils.currentDate() + " - CRITICAL: FAILED TO REFRESH SETTINGS FROM DB. PLEASE INVESTIGATE");
         return;
      }
      if (Languanges.size() == 0)
      {
         getContext().getOutputStream().println(Utils.currentDate() + " - CRITICAL: FAILED TO REFRESH LANGUAGE SMS TEMPLATES FROM DB. PLEASE INVESTIGATE");
         return;
      }
      if (Control.size() == 0)
      {
         getContext().getOutputStream().println(Utils.currentDate() + " - CRITICAL: FAILED TO REFRESH CONTROL INFORMATION FROM DB. PLEASE INVESTIGATE");
         return;
      }
      // The results are passed as control, settings, languages, which is a different order from
      // the one the queries ran in.
      getContext().getSystemProperties().refreshSettings(Control,Settings, Languanges);
      try
      {
         // The default is "NO", and equals is case-sensitive, so branch and ATM data load only
         // when BMMODE is exactly "YES".
         if ("YES".equals(getContext().getSystemProperties().getProperty("BMMODE", "NO")))
         {
            CachedRowSet Branches = getDbResult("SELECT * from branchDetails");
            CachedRowSet Atms = getDbResult("SELECT * from atmDetails");
            getContext().getSystemProperties().refreshBranchInformation(Branches, Atms);
         }
      } catch (Exception e)
      {
         // The main settings were already applied above, so a failure here only skips the branch
         // and ATM refresh.
         e.printStackTrace(getContext().getErrorStream());
         getContext().getOutputStream().println(Utils.currentDate() + " - An error occured while refreshing Branch and ATM information");
      }
   }

   /**
    * All setup happens during construction, so a failing step, such as an unreachable database,
    * makes the constructor throw and no controller is returned.
    */
   public ServiceControl(MoonlightContext serviceControlContext) throws Exception
   {
      super(serviceControlContext);

      InitializeController();
   }

   /**
    * The order matters: properties must exist before the pool reads its connection keys, and the
    * pool must exist before ReloadSettings and the queue reset query the database.
    */
   public void InitializeController() throws Exception
   {
      getContext().setSystemProperties(new SystemProperties("MC.conf"));
      initLogs();
      // The properties object gets the context's streams only after initLogs has run.
      getContext().getSystemProperties().setOutputStream(getContext().getOutputStream());
      getContext().getSystemProperties().setErrorStream(getContext().getErrorStream());

      getContext().setPoolManager(new DatabaseConnectionPoolManager());
      getContext().getPoolManager().setSystemProperties(getContext().getSystemProperties());
      getContext().getPoolManager().createPool(
              getContext().getSystemProperties().getProperty("DbDriver"),
              getContext().getSystemProperties().getProperty("DbUrl"),
              getContext().getSystemProperties().getProperty("DbUser"),
              getContext().getSystemProperties().getProperty("DbPassword"),
             getContext().getOutputStream()
      );

      // A SynchronousQueue holds no tasks, so each submission goes to an idle thread or to a new
      // one up to the maximum (default 25). Once the maximum is reached, CallerRunsPolicy runs the
      // task on the submitting thread. Threads above the core size (default 2) end after the
      // lifetime (default 60 s) idle. A non-numeric value makes parseInt throw and aborts
      // construction.
      SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();
      getContext().setThreadPool(new ThreadPoolExecutor(
              Integer.parseInt(getContext().getSystemProperties().getProperty("MinSpawnPoolSize", "2")),
              Integer.parseInt(getContext().getSystemProperties().getProperty("MaxSpawnPoolSize", "25")),
              Integer.parseInt(getContext().getSystemProperties().getProperty("SpawnThreadLifeTime", "60")),
              TimeUnit.SECONDS,
              queue,
              new ThreadPoolExecutor.CallerRunsPolicy()));


      // If this returns early because a table came back empty, construction still continues with
      // whatever values the properties already held.
      ReloadSettings();
      try
      {
         // Rows left in SENDING by a run that ended mid-send go back to PENDING so they are picked
         // up again; a failure here is only logged.
         executeDbUpdateNoResults("UPDATE smsQueue set status='PENDING' where status='SENDING'");
      } catch (Exception e)
      {
         e.printStackTrace(getContext().getErrorStream());
      }
     bridge = new HLB();
     bridge.setPoolManager(getContext().getPoolManager());
   }

   /**
    * Each service gets its own context, but all of them share the same properties, pool and thread
    * pool. A settings reload is therefore seen by every service, and all their tasks compete for
    * the same 25-thread limit.
    */
   public void CreateServices() throws Exception
   {
      MoonlightContext meContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      moonlightEquinoxService = new MoonlightEquinox(meContext,bridge);

      MoonlightContext smsContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      smsService = new SMSService(smsContext,bridge);

      MoonlightContext emailContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      emailService = new EMAILService(emailContext,bridge);

      MoonlightContext queueContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      queueService = new QueuerService(queueContext,bridge);

      MoonlightContext creditCardContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      creditCardService = new CreditCardService(creditCardContext,bridge);

      MoonlightContext maturedContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      maturedMessagesService = new MaturedMessagesService(maturedContext,bridge);

      MoonlightContext loanContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      loanMessagesService = new LoanRepaymentService(loanContext,bridge);
      MoonlightContext vfContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      visionFundIntegrationService = new VisionFundIntegration(vfContext,bridge);

      MoonlightContext mfsContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      mfsIntegration = new MFSIntegration(mfsContext,bridge);

      MoonlightContext bdContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      birthdayAlertsService = new BirthdayAlertsService(bdContext,bridge);
      // The birthday service must be created before this line, because the equinox service keeps a
      // reference to this instance.
      moonlightEquinoxService.setBirthdayAlertsService(birthdayAlertsService);

      MoonlightContext httpServerContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      httpServerService = new MoonlightHttpServer(httpServerContext,bridge);

      MoonlightContext prideBrContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      prideBrIntegrationService = new PrideBRIntegrationService(prideBrContext,bridge);

       MoonlightContext prideAmlContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      prideAMLService = new PrideAMLService(prideAmlContext,bridge);

      MoonlightContext cairoMoonlightContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      cairoBankIntegration = new CairoBankIntegration(cairoMoonlightContext, bridge);
      
      MoonlightContext wazalendoContext = new MoonlightContext(getContext().getSystemProperties(),
              getContext().getPoolManager(), null, null, getContext().getThreadPool());
      wazalendoRubikonTransactionAlertService = new WazalendoRubikonTransactionAlertService(wazalendoContext, bridge);

        MoonlightContext prideEmailToSmsContext = new MoonlightContext(getContext().getSystemProperties(),
                getContext().getPoolManager(), null, null, getContext().getThreadPool());
        prideEmailToSmsSyncService = new PrideEmailToSmsSyncService(prideEmailToSmsContext, bridge);

        MoonlightContext prideRubikonContext = new MoonlightContext(getContext().getSystemProperties(),
                getContext().getPoolManager(), null, null, getContext().getThreadPool());
        prideRubikonTransactionAlertService = new PrideRubikonTransactionAlertService(prideRubikonContext, bridge);
        // This service and the one below hold a reference back to this controller, unlike the
        // other services.
        prideRubikonTransactionAlertService.setServiceControl(this);

        MoonlightContext fincaRubikonContext = new MoonlightContext(getContext().getSystemProperties(),
                getContext().getPoolManager(), null, null, getContext().getThreadPool());
        fincaRubikonTransactionAlertService = new FincaRubikonTransactionAlertService(fincaRubikonContext, bridge);
        fincaRubikonTransactionAlertService.setServiceControl(this);

        MoonlightContext mcblContext = new MoonlightContext(getContext().getSystemProperties(),
                getContext().getPoolManager(), null, null, getContext().getThreadPool());
        mcblTransactionAlertService = new McblTransactionAlertService(mcblContext, bridge);

        MoonlightContext settingsReloaderContext = new MoonlightContext(getContext().getSystemProperties(),
                getContext().getPoolManager(), null, null, getContext().getThreadPool());
        // This service is the only one built without the bridge.
        settingsReloaderService = new SettingsReloaderService(settingsReloaderContext);

   }

   /**
    * Creates the services and starts them, then runs until the stop file appears
    *
    * @throws Exception
    */
   public void StartController() throws Exception
   {
      // For this class the lock name is "..ServiceControl.lck". If the lock cannot be taken, the
      // process exits with status 7 before creating any service, so a second instance stops early.
      String LockFile = ".." + getClass().getSimpleName() + ".lck";
      if (!Utils.lockFile(LockFile))
      {
         System.out.println(Utils.currentDate() + " - Failed to create lock on resources. IS the service already running?");
         System.exit(7);
      }

      CreateServices();


      startServices();


      // A stop file left by an earlier run is deleted first, or the loop below would end at once.
      // deleteOnExit removes the file that stops this run when the JVM exits.
      File f = new File(".integration.stop");
      if (f.exists())
      {
         f.delete();
      }
      f.deleteOnExit();

      //Check the stop file and reload settings periodically
      int i = 0;
      // Trace: i starts at 0, so the first pass, after 3 s, reloads, sets i to 1 and then
      // increments it to 2. The passes with i from 2 to 29 only sleep, and the pass with i at 30
      // reloads again. That gives 29 sleeps of 3 s, or 87 s, between reloads. A failed reload is
      // logged and the loop goes on.
      while (!f.exists())
      {
         Thread.sleep(3000);
         if (i % 30 == 0)
         {
            try
            {
               ReloadSettings();
            } catch (Exception e)
            {
               e.printStackTrace(getContext().getErrorStream());
            }
            i = 1;
         }
         i++;
      }

      stopServices();
      // The pause gives the services time to wind down before shutdownNow interrupts the pool
      // threads that are still running.
      Thread.sleep(5000);
      try
      {
         getContext().getThreadPool().shutdownNow();
      } catch (Exception e)
      {
         e.printStackTrace(getContext().getErrorStream());
      }
   }

   public static void main(String args[]) throws Exception
   {
      // Initialising with a null KeyStore makes the factory use the JVM's default trust store.
      TrustManagerFactory systemTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      systemTrust.init((KeyStore) null);
      TrustManager[] trustManagers = systemTrust.getTrustManagers();

      // Install the system's trust managers, which check against its trusted certificates
      try
      {
         // The context is installed both as the JVM default and as the HttpsURLConnection socket
         // factory. If either step throws, the error is printed and startup continues with the
         // previous defaults.
         SSLContext sc = SSLContext.getInstance("SSL");
         sc.init(null, trustManagers, new java.security.SecureRandom());
         SSLContext.setDefault(sc);
         HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
      } catch (KeyManagementException kme)
      {
         kme.printStackTrace(System.err);
      } catch (NoSuchAlgorithmException nsae)
      {
         nsae.printStackTrace(System.err);
      }


      // The context starts empty; the constructor fills in properties, streams, pool and executor
      // before StartController uses them.
      ServiceControl s = new ServiceControl(new MoonlightContext());
      s.StartController();
   }

   /**
    * Requires CreateServices to have run first. Each start call is made in turn on the calling
    * thread.
    */
   public void startServices()
   {
      smsService.start();
      moonlightEquinoxService.start();
      emailService.start();
      queueService.start();
      creditCardService.start();
      maturedMessagesService.start();
      loanMessagesService.start();
      visionFundIntegrationService.start();
      mfsIntegration.start();
      birthdayAlertsService.start();
      httpServerService.start();
      prideBrIntegrationService.start();
      cairoBankIntegration.start();
      prideAMLService.start();
      wazalendoRubikonTransactionAlertService.start();
      prideEmailToSmsSyncService.start();
      prideRubikonTransactionAlertService.start();
      fincaRubikonTransactionAlertService.start();
      mcblTransactionAlertService.start();
      settingsReloaderService.start();
   }

   /**
    * Called by StartController once the stop file exists. The equinox service is stopped before
    * the SMS service, which is the reverse of the start order for those two; the other services
    * stop in their start order.
    */
   public void stopServices()
   {
      getContext().getOutputStream().println(Utils.currentDate() + " - Stop indicator found... stop services");
      moonlightEquinoxService.stop();
      smsService.stop();
      emailService.stop();
      queueService.stop();
      creditCardService.stop();
      maturedMessagesService.stop();
      loanMessagesService.stop();
      visionFundIntegrationService.stop();
      mfsIntegration.stop();
      birthdayAlertsService.stop();
      httpServerService.stop();
      prideBrIntegrationService.stop();
      cairoBankIntegration.stop();
      prideAMLService.stop();
      wazalendoRubikonTransactionAlertService.stop();
      prideEmailToSmsSyncService.stop();
      prideRubikonTransactionAlertService.stop();
      fincaRubikonTransactionAlertService.stop();
      mcblTransactionAlertService.stop();
      settingsReloaderService.stop();
   }
}
