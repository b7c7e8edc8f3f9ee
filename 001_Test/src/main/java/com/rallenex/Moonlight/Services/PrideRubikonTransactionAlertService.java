/*
 * Polls a remote XChannel SOAP service for transaction alerts, writes each new one into the local
 * currentTransactions table (with optional auto-subscription, email update and AML history
 * record), and in a configured window pushes accumulated charge points back to the service. The
 * main runnable loops while the service is enabled: it waits on date or licence errors or outside
 * service hours, otherwise calls syncTransactions and, inside the charge window, syncCharges.
 * Progress is the last inserted record id, kept in the file pridelast.ptid, read before each fetch
 * and rewritten after each batch, while an in-memory map skips records already inserted. Each
 * successful remote call stamps lastRubikonResponseTime, which the inner detector thread compares
 * with a threshold to stop all services and exit the JVM. start and stop use the detector created
 * in setServiceRules, and the shutdown path uses the ServiceControl passed to setServiceControl.
 */
package com.rallenex.Moonlight.Services;

import Control.ServiceControl;

import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.Log;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.MoonlightException;
import com.rallenex.Moonlight.Core.Service;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.entities.Entity_PrideAmlTxHistory;
import com.rallenex.Moonlight.entities.Entity_Smsqueue;
import com.rallenex.Moonlight.helpers.HLB;
import com.rallenex.Moonlight.model.Subscription;
import com.rallenex.moonlight.alerts.priderubikon.Sms;
import com.rallenex.moonlight.alerts.priderubikon.TrxnSmsList;
import com.rallenex.moonlight.alerts.priderubikon.Update;
import com.rallenex.moonlight.alerts.priderubikon.XChannel;
import com.rallenex.moonlight.alerts.priderubikon.XChannelServiceLocator;
import com.rallenex.moonlight.alerts.priderubikoncxf.XChannelService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sql.rowset.CachedRowSet;
import javax.xml.rpc.ServiceException;
import javax.xml.ws.BindingProvider;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Stub;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

/**
 * Runs two loops: its own service runnable for fetching and charging, and the inner detector
 * service, which it starts and stops together with itself.
 */
public class PrideRubikonTransactionAlertService extends LocalService {

    /**
     * Non-static so it reads the outer service's last response time. It runs on its own thread,
     * started with the outer service.
     */
    public class RubikonHangDetectorService extends Service {
        /**
         * Reads the same enable flag as the outer service, default NO, so the detector loop only
         * runs when the alert module itself is enabled.
         */
        public RubikonHangDetectorService(MoonlightContext m){
            super(m);
            shouldRunService = "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEPRIDERUBIKONTXALERTSMODULE", "NO"));
        }

        @Override
        public void setServiceRules() {
            // Loops while enabled, checking the response gap and then sleeping; any exception,
            // including a bad interval value, is printed and followed by a fixed 7 second pause
            // before the next check.
            Runnable detectorRunnable = new Runnable() {
                @Override
                public void run() {
                    getContext().getOutputStream().println(Utils.currentDate()+" ### Pride inactivity detector service service is now starting.");
                    while(isServiceEnabled()) {
                        try {
                            checkRubikonHang();
                            // The interval is re-read and parsed on every pass, default 10000 ms;
                            // a non-numeric value throws NumberFormatException, which lands in the
                            // catch below and turns each pass into a 7 second back-off.
                            Thread.sleep(Integer.parseInt(getContext().getSystemProperties().getProperty("PrideRubikonInactivityDetectorInterval", "10000")));
                        } catch (final Exception ex) {
                            ex.printStackTrace(getContext().getErrorStream());
                            try {
                                // An interruption of the back-off is ignored so the loop goes on
                                // to re-check isServiceEnabled.
                                Thread.sleep(7000);
                            } catch (InterruptedException ex1) { }
                        }
                    }
                    getContext().getOutputStream().println(Utils.currentDate()+" ### Pride inactivity detector  service is now exiting.");
                }
            };
            setServiceRunnable(detectorRunnable);
        }

        @Override
        public void stop(){
            super.stop();
            logToConsole("Inactivity service stopped");
        }

        /**
         * Compares the time since the last stamped response with RubikonRestartThreshhold, default
         * 60000 ms. Example: stamped at 12:00:00 and checked at 12:01:05 gives 65000 ms, above
         * 60000, so all services are stopped and the process exits. While the outer loop is in a
         * deliberate wait the stamp is null, the loader returns now, and the gap is about 0, so
         * waiting never trips the threshold.
         */
        private void checkRubikonHang(){
            Integer rubikonRestartThreshhold = Integer.valueOf(getProperty("RubikonRestartThreshhold", "60000"));
            Date lastResponse =
                    PrideRubikonTransactionAlertService.this.loadLastRubikonActiveDateFromFile();
            long millisSinceLastResponseFromRubikon =
                    Utils.getDateDiff(lastResponse, new Date(), TimeUnit.MILLISECONDS);
            logToConsole("Rubikon last responded at "+lastResponse+", "+millisSinceLastResponseFromRubikon+" ms ago ");
            // The comparison is strict: a gap exactly equal to the threshold does not trigger the
            // shutdown.
            if (millisSinceLastResponseFromRubikon > rubikonRestartThreshhold) {
                logToConsole("Rubikon hasn't responded since "+rubikonRestartThreshhold+" ms ago, shutdown and restart operations");
                // Depends on setServiceControl having been called on the outer service; the
                // ServiceControl field is only assigned there.
                PrideRubikonTransactionAlertService.this.getServiceControl().stopServices();
                try {
                    // Gives the stopped services 5 seconds to wind down before this detector stops
                    // and the JVM is ended.
                    Thread.sleep(5000);
                }
                catch (InterruptedException e){
                    e.printStackTrace();
                }
                stop();
                // Ends the whole JVM with status 100, so nothing in this process runs after this
                // point; bringing the module back up has to be handled from outside the process.
                System.exit(100);
            }
        }
    }


    /**
     * Code the remote service uses for success; it is compared case-insensitively with both the
     * fetch response code and the charge update error code.
     */
    private static final String PRIDE_WS_SUCCESS_RETURN_CODE = "0";
    private XChannelServiceLocator serviceLocator;
    /**
     * Keyed by account number, amount and record id joined with no separator, for example account
     * 001, amount 50 and record 7 give 00150 7 without the space, i.e. 001507; the value is the
     * same string. The shown code only adds entries after a successful insert and never removes
     * them, so it grows for the life of the process unless replaced by the setter.
     */
    private HashMap<String, String> currentTransactionsCache;
    /**
     * Date-only format for account open date, last activation date and system processing date in
     * the AML record.
     */
    String incomingDateFormat = "dd/MM/yyyy";
    /**
     * Format the incoming transaction time is parsed with, both for the local insert and the AML
     * record.
     */
    String incomingDateTimeFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Output format for txtime; it appends a literal .0 after the seconds, so a parsed time of
     * 14:05:09 is written as 14:05:09.0 after the date part.
     */
    public static SimpleDateFormat currentTxnDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");
    /**
     * Id of the last record whose local insert succeeded; null until the first successful insert
     * since start-up, which is why the ptid file is only rewritten once this is set.
     */
    private String currentPtid;
    private ServiceControl serviceControl;
    private RubikonHangDetectorService rubikonHangDetectorService;
    /**
     * Written by the polling thread and by wait handling, read by the detector thread; null marks
     * a deliberate wait in which no remote call is due.
     */
    private Date lastRubikonResponseTime;

    /**
     * Enable flag defaults to NO, so the module stays off unless ENABLEPRIDERUBIKONTXALERTSMODULE
     * is YES in any letter case.
     */
    public PrideRubikonTransactionAlertService(MoonlightContext m, HLB bridge) {
        super(m,bridge);
        shouldRunService = "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEPRIDERUBIKONTXALERTSMODULE", "NO"));
        currentTransactionsCache = new HashMap<String, String>();
    }

    /**
     * The hang detector starts with the service, once ServiceControl has been handed over.
     */
    @Override
    public void start() {
        // The detector is only created inside setServiceRules, so that method has to have run
        // before start, otherwise this line has no object to start.
        super.start();
        rubikonHangDetectorService.start();
    }

    @Override
    public void stop(){
        // Stops the polling loop first and then the detector, so a detector pass between the two
        // calls still sees a valid stamp.
        super.stop();
        rubikonHangDetectorService.stop();
    }

    @Override
    public void setServiceRules() {
        //mark Rubikon as active at start-up

        updateRubikonActiveDateToFile();

        // Each pass checks gates in order: system date error, licence error, service hours; only
        // when all pass does it fetch transactions, then push charges if in the charge window,
        // then idle.
        Runnable PrideRubikon_Runnable = new Runnable() {
            @Override
            public void run() {
                getContext().getOutputStream().println(Utils.currentDate()+" ### BR integration service is now starting.");
                while(isServiceEnabled()) {
                    try {
                        // The gates use sleepWithoutRubikonCall rather than a plain sleep so the
                        // detector does not treat these waits as an unresponsive service.
                        if (getContext().getSystemProperties().isDateError()) {
                            getContext().getOutputStream().println(Utils.currentDate()+"Module Error: Check system date!!");
                            sleepWithoutRubikonCall(7000);
                            continue;
                        }
                        if (getContext().getSystemProperties().isLicenseError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check or update License!!");
                            sleepWithoutRubikonCall(7000);
                            continue;
                        }
                        if (!checkTimeInterval()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "####### Current times is black listed, sleep for 30 minutes");
                            // 1800000 ms is 30 minutes; during this wait the response stamp is
                            // null, so the detector reads a gap of about 0.
                            sleepWithoutRubikonCall(1800000); //30 min
                            continue;
                        }

                        // syncTransactions catches its own exceptions, so a failed fetch does not
                        // prevent the charge push in the same pass.
                        syncTransactions();
                        if (checkChargesTimeInterval()) {
                            getContext().getOutputStream().println(Utils.currentDate() + " ### Updating charges into equinox.");
                            PrideRubikonTransactionAlertService.this.syncCharges();
                        }

                        // Idle time between passes, default 5000 ms; a non-numeric value throws
                        // here and the catch turns each pass into a 7 second pause.
                        Thread.sleep(Integer.parseInt(getContext().getSystemProperties().getProperty("PrideBRIdleTime", "5000")));
                    } catch (final Exception ex) {
                        ex.printStackTrace(getContext().getErrorStream());
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException ex1) { }
                    }
                }
                getContext().getOutputStream().println(Utils.currentDate()+" ### BR integration service is now exiting.");
            }
        };

        // The runnable is registered before the detector is built; both exist once this method
        // returns, which start and stop rely on.
        setServiceRunnable(PrideRubikon_Runnable);

        //set up the inactivity detector service

        rubikonHangDetectorService = new RubikonHangDetectorService(getContext());
    }

    /**
     * Parses PrideBrServiceTimeFrame as from-to hours and returns true when the current hour is in
     * [from, to); the default 7-20 allows 07:00 to 19:59. A malformed value falls back to 7-20 and
     * prints the error. Because the test is from <= hour < to, a range whose first number is not
     * below the second, such as 22-6, matches no hour.
     */
    public boolean checkTimeInterval() {

        int from;
        int to;

        try {
            String fr = getContext().getSystemProperties().getProperty("PrideBrServiceTimeFrame", "7-20");
            String[] split = fr.split("-");
            from = Integer.parseInt(split[0]);
            to = Integer.parseInt(split[1]);
        }
        catch (final Exception e) {
            from = 7;
            to = 20;
            e.printStackTrace(getContext().getErrorStream());
        }

        Date date = new Date();
        // HH yields 00 to 23 in the JVM default time zone, so the window follows the server clock.
        SimpleDateFormat formatter = new SimpleDateFormat("HH");
        if (Integer.parseInt(formatter.format(date)) >= from && Integer.parseInt(formatter.format(date)) < to ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Reads up to 2000 rows of equinoxChargeUpdate with chargePoints above 0 and sends each
     * account's points to the remote service. A row is set to 0 only after a success code, so
     * failed rows are selected again on later passes within the charge window. Returns false only
     * when the query result is null; an empty result, per-row failures and any loop exception all
     * return true.
     */
    public boolean syncCharges() throws SQLException {
        final CachedRowSet Result = getDbResult("select * from equinoxChargeUpdate where chargePoints>0 limit 2000");
        if (Result == null) {
            logToConsole(" ######### Failed to get resultset..");
            return false;
        }
        else if (Result.size() == 0) {
            logToConsole(" ######### No Charges to update");
            return true;
        }
        try {
            logToConsole("Going to get stub to update " + Result.size() + " Charges");
            logToConsole("Stub gotten");

            while (Result.next()) {
               String account    = Result.getString("account");
               int points = Result.getInt("chargePoints");
                // Each row has its own try, so a timeout or remote error on one account is printed
                // and the loop moves on to the next row.
                try {
                    Update update = this.updateChargeInRubikon(account, points);
                    logToConsole("One");
                    // Any error code other than 0, including null, is treated as failure and
                    // leaves the row's points in place for a later retry.
                    if (!StringUtils.equalsIgnoreCase(update.getErrorCode(), PRIDE_WS_SUCCESS_RETURN_CODE)) {
                        logToConsole("two");
                        logToConsole("Failed to update charge count for " + account + ": " + update.getErrorDesc());
                        logToConsole("three");
                    }
                    else {
                        logToConsole("four");
                        logToConsole(" ######### Sent " + Result.getString("chargePoints") + " charge point(s) for account " + account);
                        // Zeroes only the matching account row, LIMIT 1, which drops it from the
                        // chargePoints>0 selection on the next pass.
                        executeDbUpdateNoResults("update equinoxChargeUpdate set chargePoints=0 where account = '" + Utils.escapeLine(account) + "' LIMIT 1");
                        logToConsole("Charge points nilled after sending for account "+ account);
                    }
                }
                catch (final Exception e) {
                    e.printStackTrace(getContext().getErrorStream());
                }
            }
        }

        catch (final Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }
        return true;
    }

    /**
     * Runs the remote updateMessageCount call on the context thread pool and waits up to
     * RubikonFetchTimeout seconds, default 30. A timeout or any other failure, including an
     * exception thrown inside the call and wrapped by the Future, becomes MoonlightException 444.
     * The waiting side does not cancel the task on timeout, so the call can still complete later
     * and stamp the response time.
     */
    private Update updateChargeInRubikon(final String account, final int chargePoints) throws MoonlightException{
        Future<Update> updateFuture = getContext().getThreadPool().submit(
                new Callable<Update>() {
                    @Override
                    public Update call() throws Exception {
                        XChannel prideWS = getPrideRubikonStub();
                        logToConsole("Going to update "+chargePoints+" charge for "+account);
                        Update update =
                                prideWS.updateMessageCount(account,chargePoints,
                                        getPrideWSUsername(), getPrideWSPassword());
                        // The response time is stamped only after the remote call returns, so a
                        // hanging call leaves the stamp ageing for the detector.
                        updateRubikonActiveDateToFile();
                        logSoapRequestAndResponse((Stub)prideWS);
                        logToConsole("Charge updated");
                        return update;
                    }
                });
        // This timeout is in seconds, unlike RubikonReadTimeout on the stub, which is in
        // milliseconds.
        int timeout = Integer.parseInt(getContext().getSystemProperties().getProperty("RubikonFetchTimeout", "30"));
        try {
            Update update = updateFuture.get(timeout, TimeUnit.SECONDS);
            return update;
        } catch (TimeoutException e) {
            e.printStackTrace(getContext().getErrorStream());
            throw new MoonlightException(444, "Rubikon has not returned update response within "+timeout+" seconds");
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            throw new MoonlightException(444, "Charge update failed with an exception");
        }
    }


    /**
     * Two gates. Day of month must lie in [fromday, toDay], inclusive. The default 0-32 allows
     * every day. Then the hour must be in [from, to). The default 18-19 allows 18:00 to 18:59.
     * Both checks use the same Date.
     */
    public boolean checkChargesTimeInterval() {

        int fromday;
        int toDay;

        try {
            String fr = getContext().getSystemProperties().getProperty("PrideBRChargesServiceDayFrame", "0-32");
            String[] split = fr.split("-");
            fromday = Integer.parseInt(split[0]);
            toDay = Integer.parseInt(split[1]);
        }
        catch (final Exception e) {
            fromday = 0;
            toDay = 32;
            e.printStackTrace(getContext().getErrorStream());
        }

        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd");
        // dd yields 01 to 31, so with the default 0-32 no day fails; with 10-20, day 15 passes and
        // day 21 returns false before the hour check.
        if (Integer.parseInt(formatter.format(date)) < fromday || Integer.parseInt(formatter.format(date)) > toDay ) {
            logToConsole(Log.DEBUG, "Charges shouldnt be sent today");
            return false;
        }

        int from;
        int to;

        try {
            String fr = getContext().getSystemProperties().getProperty("PrideBRChargesServiceTimeFrame", "18-19");
            String[] split = fr.split("-");
            from = Integer.parseInt(split[0]);
            to = Integer.parseInt(split[1]);
        }
        catch (final Exception e) {
            from = 18;
            to = 19;
            e.printStackTrace(getContext().getErrorStream());
        }

        formatter = new SimpleDateFormat("HH");
        if (Integer.parseInt(formatter.format(date)) >= from && Integer.parseInt(formatter.format(date)) < to ) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Overwrites pridelast.ptid in the working directory with just the id, no newline;
     * loadPtidFromFile reads it back as the first token.
     */
    public void updatePtidFile(String ptid) throws Exception {
        PrintStream FileStream = new PrintStream(new FileOutputStream("pridelast.ptid"));
        FileStream.print(ptid);
        FileStream.close();
    }


    /**
     * Returns the first whitespace-separated token of pridelast.ptid; an empty file gives 0, and a
     * missing or unreadable file logs the error and also gives 0, so the next fetch starts from id
     * 0.
     */
    public String loadPtidFromFile() {
        String ptid = "0";

        try {
            Scanner s = new Scanner(new File("pridelast.ptid"));

            if (s.hasNext()) {
                ptid = s.next();
            }
            return ptid;
        }
        catch(final Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            logToConsole("Could not read ptid file "+e.getMessage()+". Assuming 0");
            return ptid;
        }
    }

    /**
     * Fetches alerts after the stored id, stops on a non-zero response code or a null list, queues
     * each alert on its own, then saves the id of the last successful insert. Example: alerts 101,
     * 102, 103 where 103's insert fails set the id to 102, the file gets 102, and the next fetch
     * passes 102. The id follows iteration order, so if 101 fails and 102 succeeds the file gets
     * 102.
     */
    private void syncTransactions() {
        logToConsole("Entered process routine");
        try {

            logToConsole("Going to get stub");

            TrxnSmsList trxnAlerts = this.getTrxnSmsListFromRubikon();

            // A null response code also fails this check, since equalsIgnoreCase with one null
            // argument returns false.
            if (!StringUtils.equalsIgnoreCase(trxnAlerts.getResponseCode(), PRIDE_WS_SUCCESS_RETURN_CODE)) {
                logToConsole("Failed to fetch transactions from Rubikon: "+trxnAlerts.getResponseMsg());
                return;
            }

            if(trxnAlerts.getSmsList() == null) {
                logToConsole("Transaction list is empty, continue ");
                return;
            }

            for(Sms sms : trxnAlerts.getSmsList()) {
                try {
                    // Exceptions per alert are caught here so one bad record does not stop the
                    // rest of the batch or the ptid update.
                    this.queueThisPrideTransactionDetails(sms);
                } catch(final Exception e) {
                    e.printStackTrace(
                            getContext().getErrorStream());
                }
            }

            // Until an insert has succeeded since start-up currentPtid is null, and the file keeps
            // its last id.
            if (this.getCurrentPtid() != null) {
                updatePtidFile(this.getCurrentPtid());
            }

            // The count is the cache size, so it covers every record inserted since start-up, not
            // just this batch.
            logToConsole(""+getCurrentTransactionsCache().size()+" Transactions processed so far ");
        }
        catch (AxisFault e) {
            e.printStackTrace(getContext().getErrorStream());
        }
        catch (final Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }
    }

    /**
     * JAX-WS variant of syncTransactions with the same checks, per-record queuing and ptid update;
     * it calls the fetch directly rather than through a Future, and its per-record handler writes
     * no AML history.
     */
    private void syncTransactionsViaCxf() {
        logToConsole("Entered cxf proceess routine");
        try {

            logToConsole("Going to get stub");

            Integer timeout = Integer.parseInt(getContext().getSystemProperties().getProperty("RubikonFetchTimeout", "30"));

            com.rallenex.moonlight.alerts.priderubikoncxf.TrxnSmsList trxnAlerts;
            try {
                logToConsole("Calling txn fetch future");
                trxnAlerts = getTransactionsViaCxf();
            } catch (final Exception e) {
                e.printStackTrace(getContext().getErrorStream());
                // Wrapped as MoonlightException 444, which the outer catch below prints; the pass
                // ends without touching the ptid file.
                throw new MoonlightException(444, "Transaction fetch failed");
            }

            if (!StringUtils.equalsIgnoreCase(trxnAlerts.getResponseCode(), PRIDE_WS_SUCCESS_RETURN_CODE)) {
                logToConsole("Failed to fetch transactions from Rubikon: "+trxnAlerts.getResponseMsg());
                return;
            }

            if(trxnAlerts.getSmsList() == null) {
                logToConsole("Transaction list is empty, continue ");
                return;
            }

            for(com.rallenex.moonlight.alerts.priderubikoncxf.Sms sms : trxnAlerts.getSmsList()) {
                try {
                    this.queueThisPrideTransactionDetailsFromCxfSms(sms);
                } catch(final Exception e) {
                    e.printStackTrace(
                            getContext().getErrorStream());
                }
            }

            if (this.getCurrentPtid() != null) {
                updatePtidFile(this.getCurrentPtid());
            }

            logToConsole(""+getCurrentTransactionsCache().size()+" Transactions processed so far ");
        }

        catch (final Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }

    }


    /**
     * Reads the stored id, gets an Axis stub and fetches alerts after that id. The stamp is set
     * only on return, so a call that throws leaves the previous stamp in place and the detector's
     * gap keeps growing. No Future timeout is used here; the limit on a slow call is the stub's
     * read timeout.
     */
    private TrxnSmsList getTrxnSmsListFromRubikon() throws ServiceException, RemoteException {
        String lastMsgId = loadPtidFromFile();
        XChannel prideWS = getPrideRubikonStub();
        logToConsole("Stub gotten - Going to fetch txns from rubikon");
        TrxnSmsList trxnAlerts =
                prideWS.getTrxnAlerts(lastMsgId, getPrideWSUsername(), getPrideWSPassword());
        updateRubikonActiveDateToFile();
        logToConsole("Transactions obtained");
        logSoapRequestAndResponse((Stub)prideWS);
        return trxnAlerts;
    }

    /**
     * Builds a new JAX-WS service and port on every call and points the port at
     * PrideRubikonWSLocation via the endpoint address property. It does not stamp the response
     * time, so fetches through this path are invisible to the detector.
     */
    private com.rallenex.moonlight.alerts.priderubikoncxf.TrxnSmsList getTransactionsViaCxf() throws RemoteException {
        String lastMsgId = loadPtidFromFile();
        String prideRubikonWSLocation = getContext().getSystemProperties().getProperty("PrideRubikonWSLocation", "");
        XChannelService service = new XChannelService();

        com.rallenex.moonlight.alerts.priderubikoncxf.XChannel xChannelPort = service.getXChannelPort();
        BindingProvider xChannelProvider = (BindingProvider) xChannelPort;
        xChannelProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, prideRubikonWSLocation);

        com.rallenex.moonlight.alerts.priderubikoncxf.TrxnSmsList alerts = xChannelPort.getTrxnAlerts(lastMsgId, getPrideWSUsername(), getPrideWSPassword());

        return alerts;
    }

    public String getCurrentPtid() {
        return this.currentPtid;
    }


    /**
     * Skips an alert already in the cache, then runs auto-subscription, email update and optional
     * AML save inside an inner try, so their failure only logs and the transaction insert still
     * runs. The insert uses insert ignore, which in MySQL skips a row that clashes with a unique
     * key instead of failing. Only a reported success sets the current ptid and caches the key; a
     * failed insert leaves the alert uncached so it is processed again if fetched again.
     */
    private void queueThisPrideTransactionDetails(final Sms sms) {

        try {
            String cacheString = sms.getAccountNo()+sms.getTranAmount()+sms.getRecordID();
            if (getCurrentTransactionsCache().containsKey(cacheString)) {
                return;
            }
            String UpdateQuery = "";
            try {
                // StringUtils.split breaks the customer name on whitespace and the last word
                // becomes the alias, so A B C gives C. A null name gives null and an empty name
                // gives an empty array; both throw on the next line and fall into the inner catch,
                // skipping auto-subscription but not the insert.
                String[] split = StringUtils.split(sms.getCustName());
                final String alias = split[split.length - 1]; //get last name since string is split
                final String correctPhone = Utils.correctPhone(sms.getPhoneNo());
                String auto_sub_query = "CALL AccountAutoSub(" +
                        "'" + Utils.escapeLine(sms.getAccountNo()) + "', " +
                        "'" + Utils.escapeLine(sms.getCustName()) + "', " +
                        "'" + Utils.escapeLine(alias) + "', " +
                        "'" + (correctPhone == null ? null : Utils.escapeLine(correctPhone)) + "')";

                //update subscribers table
                if (correctPhone != null) {
                    logToConsole(" Auto Sub / Update in progress "+sms.getAccountNo()+"/"+sms.getCustName()+"/"+alias+"/"+correctPhone);
                    // Auto-subscription defaults to YES, so it runs unless ENABLEAUTOSUBSCRIPTION
                    // is set to something else.
                    if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEAUTOSUBSCRIPTION", "YES"))) {
                        executeDbUpdateNoResults(auto_sub_query);
                        //execute email update
                        String emailUpdater=null;
                        if (Utils.isValidEmailFormat(sms.getEmail())) {
                            emailUpdater = "UPDATE " + Subscription.TABLE_NAME + " SET "
                                    + Subscription.COL_EMAIL1 + " = '" + Utils.escapeLine(sms.getEmail()) + "', sendemail=1 "
                                    + " WHERE " + Subscription.COL_ACCOUNT + " = '" + Utils.escapeLine(sms.getAccountNo()) + "' AND "
                                    + Subscription.COL_EMAIL1 + " <> '" + Utils.escapeLine(sms.getEmail()) + "' ";

                            // Changes the stored email only where it differs from the incoming
                            // one, so an unchanged address matches no rows.
                            emailUpdater = "UPDATE " + Subscription.TABLE_NAME
                                    + " SET " + Subscription.COL_EMAIL1 + " = '" + Utils.escapeLine(sms.getEmail())+"' "
                                    + " WHERE " + Subscription.COL_ACCOUNT + " = '" + Utils.escapeLine(sms.getAccountNo()) + "' AND "
                                    + Subscription.COL_EMAIL1 + " <> '" + Utils.escapeLine(sms.getEmail()) + "' ";
                            if (executeDbUpdateNoResults(emailUpdater))
                                logToConsole(" Updated email for account "+sms.getAccountNo()+"/"+sms.getEmail());
                        }
                    }
                    else {
                        logToConsole("Auto subscription is not enabled...skipping AutoSub");
                    }
                }
                else {
                    logToConsole(" Auto Sub / Update skipped due to incorrect phone:"+sms.getPhoneNo());
                }

                //record the transaction for anti money laundering if that module is enabled
                if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEPRIDEAMLMODULE", "NO"))) {
                    // The AML record is written only on this path and only when
                    // ENABLEPRIDEAMLMODULE is YES; its MoonlightException is caught by the inner
                    // catch and logged as an auto subscription failure.
                    saveTransactionRecordToAmlRecords(sms);
                }
            } catch(final Exception e) {

                logToConsole(" ######### Auto subscription failed. "+e.getMessage());
            }

            // A missing balance after the transaction is stored as 0.
            String Balance = sms.getAcctBalAfterTran() == null ?  "0" : sms.getAcctBalAfterTran();
            // Only the exact upper-case type DR is negated by text prefix: DR with amount 250.00
            // gives -250.00; any other type keeps the amount as sent.
            String Amount = "DR".equals(sms.getTranType()) ? ("-" + sms.getTranAmount()) : sms.getTranAmount();
            // Column mapping: both atm and branch take the transaction point, transactionType
            // takes the channel, and transactionSign takes the currency; every value goes through
            // Utils.escapeLine before being put in quotes.
            UpdateQuery =
                    "insert ignore into currentTransactions " +
                            "  (account, txamount, balance, reference, instruction, atm, branch, transactionType, txtime, customerName, customerPhone, transactionSign) " +
                            " values ( " +
                            " '" + Utils.escapeLine(sms.getAccountNo()) + "' " +
                            ", '" + Utils.escapeLine(Amount) + "' " +
                            ", '" + Utils.escapeLine(Balance) + "' " +
                            ", '" + Utils.escapeLine(String.valueOf(sms.getRecordID())) + "' " +
                            ", '" + Utils.escapeLine(sms.getTranNaration()) + "' " +
                            ", '" + Utils.escapeLine(sms.getTranPoint()) + "' " +
                            ", '" + Utils.escapeLine(sms.getTranPoint()) + "' " +
                            ", '" + Utils.escapeLine(sms.getTranChannel()) + "' " +
                            ", '" + Utils.escapeLine(currentTxnDateFormat.format(Utils.getDateFromString(sms.getTranTime(), this.incomingDateTimeFormat))) + "' " +
                            ", '" + Utils.escapeLine(sms.getCustName()) + "' " +
                            ", '" + Utils.escapeLine(sms.getPhoneNo()) + "' " +
                            "," +
                            " '" + Utils.escapeLine(sms.getTranCurrency()) + "' " +
                            ") ";
                    logToConsole(" ######### Local insert::currentTransactions");
                    if (!"".equals(UpdateQuery)) {

                        // The ptid moves and the key is cached only when the insert call reports
                        // success.
                        if (executeDbUpdateNoResults(UpdateQuery)) {
                            //update the ptid
                            setCurrentPtid(String.valueOf(sms.getRecordID()));
                            getCurrentTransactionsCache().put(cacheString, cacheString);
                        }
                    }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            logToConsole("An error occured while importing a transaction. "+ex.getMessage());
            ex.printStackTrace(getContext().getErrorStream());
        }
    }

    /**
     * Same flow as queueThisPrideTransactionDetails for the JAX-WS Sms type, except that it has no
     * AML step.
     */
    private void queueThisPrideTransactionDetailsFromCxfSms(final com.rallenex.moonlight.alerts.priderubikoncxf.Sms sms) {

        try {
            String cacheString = sms.getAccountNo()+sms.getTranAmount()+sms.getRecordID();
            if (getCurrentTransactionsCache().containsKey(cacheString)) {
                return;
            }
            String UpdateQuery = "";
            try {
                String[] split = StringUtils.split(sms.getCustName());
                final String alias = split[split.length - 1]; //get last name since string is split
                final String correctPhone = Utils.correctPhone(sms.getPhoneNo());
                String auto_sub_query = "CALL AccountAutoSub(" +
                        "'" + Utils.escapeLine(sms.getAccountNo()) + "', " +
                        "'" + Utils.escapeLine(sms.getCustName()) + "', " +
                        "'" + Utils.escapeLine(alias) + "', " +
                        "'" + (correctPhone == null ? null : Utils.escapeLine(correctPhone)) + "')";

                //update subscribers table
                if (correctPhone != null) {
                    logToConsole(" Auto Sub / Update in progress "+sms.getAccountNo()+"/"+sms.getCustName()+"/"+alias+"/"+correctPhone);
                    if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEAUTOSUBSCRIPTION", "YES"))) {
                        executeDbUpdateNoResults(auto_sub_query);
                        //execute email update
                        String emailUpdater=null;
                        if (Utils.isValidEmailFormat(sms.getEmail())) {
                            emailUpdater = "UPDATE " + Subscription.TABLE_NAME + " SET "
                                    + Subscription.COL_EMAIL1 + " = '" + Utils.escapeLine(sms.getEmail()) + "', sendemail=1 "
                                    + " WHERE " + Subscription.COL_ACCOUNT + " = '" + Utils.escapeLine(sms.getAccountNo()) + "' AND "
                                    + Subscription.COL_EMAIL1 + " <> '" + Utils.escapeLine(sms.getEmail()) + "' ";

                            emailUpdater = "UPDATE " + Subscription.TABLE_NAME
                                    + " SET " + Subscription.COL_EMAIL1 + " = '" + Utils.escapeLine(sms.getEmail())+"' "
                                    + " WHERE " + Subscription.COL_ACCOUNT + " = '" + Utils.escapeLine(sms.getAccountNo()) + "' AND "
                                    + Subscription.COL_EMAIL1 + " <> '" + Utils.escapeLine(sms.getEmail()) + "' ";
                            if (executeDbUpdateNoResults(emailUpdater))
                                logToConsole(" Updated email for account "+sms.getAccountNo()+"/"+sms.getEmail());
                        }
                    }
                    else {
                        logToConsole("Auto subscription is not enabled...skipping AutoSub");
                    }
                }
                else {
                    logToConsole(" Auto Sub / Update skipped due to incorrect phone:"+sms.getPhoneNo());
                }
            } catch(final Exception e) {

                logToConsole(" ######### Auto subscription failed. "+e.getMessage());
            }

            String Balance = sms.getAcctBalAfterTran() == null ?  "0" : sms.getAcctBalAfterTran();
            String Amount = "DR".equals(sms.getTranType()) ? ("-" + sms.getTranAmount()) : sms.getTranAmount();
            UpdateQuery =
                    "insert ignore into currentTransactions " +
                            "  (account, txamount, balance, reference, instruction, atm, branch, transactionType, txtime, customerName, customerPhone, transactionSign) " +
                            " values ( " +
                            " '" + Utils.escapeLine(sms.getAccountNo()) + "' " +
                            ", '" + Utils.escapeLine(Amount) + "' " +
                            ", '" + Utils.escapeLine(Balance) + "' " +
                            ", '" + Utils.escapeLine(String.valueOf(sms.getRecordID())) + "' " +
                            ", '" + Utils.escapeLine(sms.getTranNaration()) + "' " +
                            ", '" + Utils.escapeLine(sms.getTranPoint()) + "' " +
                            ", '" + Utils.escapeLine(sms.getTranPoint()) + "' " +
                            ", '" + Utils.escapeLine(sms.getTranChannel()) + "' " +
                            ", '" + Utils.escapeLine(currentTxnDateFormat.format(Utils.getDateFromString(sms.getTranTime(), this.incomingDateTimeFormat))) + "' " +
                            ", '" + Utils.escapeLine(sms.getCustName()) + "' " +
                            ", '" + Utils.escapeLine(sms.getPhoneNo()) + "' " +
                            "," +
                            " '" + Utils.escapeLine(sms.getTranCurrency()) + "' " +
                            ") ";
            logToConsole(" ######### Local insert::currentTransactions");
            if (!"".equals(UpdateQuery)) {

                if (executeDbUpdateNoResults(UpdateQuery)) {
                    //update the ptid
                    setCurrentPtid(String.valueOf(sms.getRecordID()));
                    getCurrentTransactionsCache().put(cacheString, cacheString);
                }
            }
        }
        catch (final Exception ex) {
            logToConsole("An error occured while importing a transaction. "+ex.getMessage());
            ex.printStackTrace(getContext().getErrorStream());
        }
    }


    public void setCurrentPtid(String currentPtid) {
        this.currentPtid = currentPtid;
    }


    /**
     * Save transaction details to database
     * @param txn - transaction object
     * @throws MoonlightException our custom exception
     */
    private void saveTransactionRecordToAmlRecords(Sms txn) throws MoonlightException{
       // Opens a Hibernate session from the bridge's factory and saves one history record in its
       // own transaction. Any failure rolls back if the transaction had begun, and is rethrown as
       // MoonlightException; the session is closed in every case.
       Session session = getBridge().getAsf().openSession();
       Transaction transaction = null;
        try {
            transaction = session.beginTransaction();
            Entity_PrideAmlTxHistory historyRecord = new Entity_PrideAmlTxHistory();
            historyRecord.setDomicileBranch(txn.getDomicileBranch());
            historyRecord.setCustomerName(txn.getCustName());
            historyRecord.setDateAdded(Utils.getDateFromString(txn.getTranTime(), this.incomingDateTimeFormat));
            historyRecord.setAccount(txn.getAccountNo());
            // Account dates use the date-only format dd/MM/yyyy, unlike the transaction time.
            historyRecord.setAccountDateOpenDate(Utils.getDateFromString(txn.getAcctOpenDate(), this.incomingDateFormat));
            historyRecord.setLastActivationDate(Utils.getDateFromString(txn.getAcctDateOfLastActivationFromDormancy(), this.incomingDateFormat));
            // Double.valueOf throws on a null or non-numeric balance, which rolls back and fails
            // the whole AML save for this alert.
            historyRecord.setBalanceAfter(Double.valueOf(txn.getAcctBalAfterTran()));
            historyRecord.setLocation(txn.getTranPoint());
            historyRecord.setTransactionType(txn.getTranChannel());
            historyRecord.setAmlProcessed(0);
            String Amount = "DR".equals(txn.getTranType()) ? ("-" + txn.getTranAmount()) : txn.getTranAmount();
            // The amount gets the same DR sign rule as the local insert, so DR 250.00 is stored as
            // -250.0.
            historyRecord.setAmount(Double.valueOf(Amount));
            historyRecord.setAnnualIncome(txn.getAcctHolderIncome());
            historyRecord.setMemo(txn.getTranNaration());
            historyRecord.setBranchTxnDate(Utils.getDateFromString(txn.getSysProcDate(), this.incomingDateFormat));
            historyRecord.setTransactionTime(Utils.getDateFromString(txn.getTranTime(), this.incomingDateTimeFormat));
            historyRecord.setTransactionId(String.valueOf(txn.getTranId()));
            historyRecord.setCurrency(txn.getTranCurrency());
            historyRecord.setCustomerId(String.valueOf(txn.getCustomerId()));
            historyRecord.setCustomerPhone(txn.getPhoneNo());
            historyRecord.setCustomerEmail(txn.getEmail());

            session.save(historyRecord);
            transaction.commit();
        }
        catch (final Exception e) {
            if(null != transaction) {
                transaction.rollback();
            }
            e.printStackTrace();
            throw new MoonlightException("An error occurred while saving entity to storage");
        } finally {
            session.close();
        }
    }

    /**
     * Fetches an sms using the supplied transaction id
     */
  private Entity_Smsqueue getSmsByTransId(String transId){
      // Looks up one queued SMS by transactionId with a criteria query limited to one result. A
      // null result means either no match or a failure, which is printed; the session is closed in
      // both cases.
      Session session = null;
      try{
          session = getBridge().getAsf().openSession();
          Criteria  criteria = session.createCriteria(Entity_Smsqueue.class);
          criteria.add(Restrictions.eq("transactionId", transId));

          criteria.setMaxResults(1);
          List<Entity_Smsqueue> list = criteria.list();
          if(list.size() == 0){
              return null;
          }else {
              return list.get(0);
          }
      }
      catch (final Exception e) {
          e.printStackTrace(getContext().getErrorStream());
      } finally {
          if(null != session){
              session.close();
          }
      }

      return null;
  }

    /**
     * The locator and its endpoint are built once, on first use, so a later change to
     * PrideRubikonWSLocation is not picked up until restart. A port is taken from it on every call
     * and given the Axis read timeout RubikonReadTimeout, default 10000 ms.
     */
    private XChannel getPrideRubikonStub() throws ServiceException {

        if (serviceLocator == null) {
            String prideRubikonWSLocation =
                    getContext().getSystemProperties().getProperty("PrideRubikonWSLocation", "");
            logToConsole("Going to create Pride WS client for "+prideRubikonWSLocation);
            serviceLocator=new XChannelServiceLocator();
            serviceLocator.setXChannelPortEndpointAddress(prideRubikonWSLocation);
            logToConsole("Created Pride WS client for "+prideRubikonWSLocation);
        }
        XChannel xChannelPort = serviceLocator.getXChannelPort();
        ((Stub)xChannelPort).setTimeout(Integer.parseInt(getContext().getSystemProperties().getProperty("RubikonReadTimeout", "10000")));
        return xChannelPort;
    }

    private String getPrideWSUsername() {
          return  getContext().getSystemProperties().getProperty("PrideWSUsername", "");
    }

    private String getPrideWSPassword() {
        return  getContext().getSystemProperties().getProperty("PrideWSPassword", "");
    }


    /**
     * Logs the SOAP envelopes of the stub's last call only when LogSOAPRequests is exactly YES;
     * unlike the other flags this test is case-sensitive. Any failure while reading the messages
     * is printed and ignored.
     */
    protected void logSoapRequestAndResponse(Stub stub) {
        if (!"YES".equals(
                getContext().getSystemProperties().getProperty("LogSOAPRequests", "NO"))) {
            return;
        }

        try{
            logToConsole("=>Soap Request=>"+stub._getCall().getMessageContext().getRequestMessage().getSOAPPartAsString());
            logToConsole("=>Soap Response<="+stub._getCall().getMessageContext().getResponseMessage().getSOAPPartAsString());
        }catch (Exception e){
            e.printStackTrace(getContext().getErrorStream());
        }
    }

    public HashMap<String, String> getCurrentTransactionsCache() {
        return currentTransactionsCache;
    }

    /**
     * Replacing the map discards the record of which alerts were already inserted.
     */
    public void setCurrentTransactionsCache(HashMap<String, String> currentTransactionsCache) {
        this.currentTransactionsCache = currentTransactionsCache;
    }

    /**
     * Sleeps while no Rubikon call is due (a date or licence error, or outside the service hours),
     * with no response time set, so the hang detector doesn't count the wait; the time is stamped
     * again when the wait ends.
     */
    private void sleepWithoutRubikonCall(long millis) throws InterruptedException {
        // Clearing the stamp makes loadLastRubikonActiveDateFromFile return the current time, so
        // the detector's gap stays near 0 for the whole wait.
        setLastRubikonResponseTime(null);
        try {
            Thread.sleep(millis);
        } finally {
            // Re-stamped in finally, so even an interrupted wait leaves a fresh stamp rather than
            // null.
            updateRubikonActiveDateToFile();
        }
    }

    /**
     * Sets only the in-memory stamp to the current time; no file is written.
     */
    public void updateRubikonActiveDateToFile() {
        setLastRubikonResponseTime(new Date());
    }

    /**
     * Returns the in-memory stamp, or the current time while it is null, which the detector then
     * reads as no time elapsed.
     */
    public Date loadLastRubikonActiveDateFromFile(){

        if(getLastRubikonResponseTime() ==  null){
            return new Date();
        }else

        return  getLastRubikonResponseTime();

    }

    /**
     * Must be set before the detector can stop the services when the response gap exceeds its
     * threshold.
     */
    public void setServiceControl(ServiceControl serviceControl) {
        this.serviceControl = serviceControl;
    }

    public ServiceControl getServiceControl() {
        return serviceControl;
    }

    /**
     * Shared between the polling thread, pool tasks and the detector thread; null means a
     * deliberate wait.
     */
    public void setLastRubikonResponseTime(Date lastRubikonResponseTime) {
        this.lastRubikonResponseTime = lastRubikonResponseTime;
    }

    public Date getLastRubikonResponseTime() {
        return lastRubikonResponseTime;
    }
}
