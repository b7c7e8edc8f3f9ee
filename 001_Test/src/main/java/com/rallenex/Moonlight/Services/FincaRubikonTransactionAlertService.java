/*
 * Polls a remote XChannel SOAP service for account transaction alerts and loan alerts.
 * Transactions are stored in the currentTransactions table, optionally auto-subscribing the
 * account holder, and loan alerts are queued as pending SMS entities. Pending charge counts from
 * equinoxChargeUpdate are pushed back to the service. A single worker loop built in
 * setServiceRules runs these three syncs in order on each pass, gated by date and licence errors
 * and by hour windows read from system properties. Read positions persist between runs as plain
 * numbers in the files last.ptid and last.loans.id, while an in-memory cache skips transactions
 * already inserted by this process. Each returned remote call stamps lastRubikonResponseTime, and
 * the inner RubikonHangDetectorService, started and stopped alongside the worker, stops all
 * services and exits the JVM once that stamp grows older than a configured threshold.
 */
package com.rallenex.Moonlight.Services;

import Control.ServiceControl;

import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.MoonlightException;
import com.rallenex.Moonlight.Core.Service;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.entities.Entity_Smsqueue;
import com.rallenex.Moonlight.helpers.HLB;
import com.rallenex.moonlight.alerts.fincarubikon.LoanSmsList;
import com.rallenex.moonlight.alerts.fincarubikon.Message;
import com.rallenex.moonlight.alerts.fincarubikon.Sms;
import com.rallenex.moonlight.alerts.fincarubikon.TrxnSmsList;
import com.rallenex.moonlight.alerts.fincarubikon.Update;
import com.rallenex.moonlight.alerts.fincarubikon.XChannel;
import com.rallenex.moonlight.alerts.fincarubikon.XChannelServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.sql.rowset.CachedRowSet;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Runs as a LocalService whose worker thread is the runnable installed in setServiceRules; the
 * worker thread writes lastRubikonResponseTime and the inner hang detector's thread reads it.
 */
public class FincaRubikonTransactionAlertService extends LocalService {

    private static final String FINCA_WS_SUCCESS_RETURN_CODE = "0";
    /**
     * The last transaction id imported, saved to last.ptid; loan alerts keep their own id in
     * last.loans.id.
     */
    private String currentPtid;
    /**
     * Last run date as yyyyMMdd text, written by setCurrentRunDate and handed back one call late
     * by getCurrentRunDate.
     */
    private String currentDate;
    private Date LastPollDate = new Date();
    /**
     * Keys of transactions inserted during this process lifetime, built in
     * queueThisFincaTransactionDetails; it lives only in memory, so a restart empties it and the
     * ptid file cursor alone decides where fetching resumes.
     */
    private HashMap<String, String> currentTransactionsCache = new HashMap<String, String>();
    private BirthdayAlertsService birthdayAlertsService;
    /**
     * Created on the first getFincaStub call and then reused, so a later change to FincaWSLocation
     * has no effect on this instance.
     */
    private XChannelServiceLocator serviceLocator;
    String incomingDateFormat = "dd/MM/yyyy";
    String incomingDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * Parsed transaction times are written with this pattern; 0 is not a pattern letter, so
     * SimpleDateFormat emits it as a literal and the text ends in seconds followed by .0.
     */
    public static SimpleDateFormat currentTxnDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");
    /**
     * Null means no remote call is due (set by sleepWithoutRubikonCall); otherwise it holds the
     * time the last remote call returned. The hang detector reads it through
     * loadLastRubikonActiveDateFromFile.
     */
    private Date lastRubikonResponseTime;
    /**
     * Must be set before the hang detector fires, because checkRubikonHang calls stopServices on
     * it.
     */
    private ServiceControl serviceControl;
    /**
     * Built in setServiceRules; start and stop dereference it, so setServiceRules must have run
     * before either is called.
     */
    private RubikonHangDetectorService rubikonHangDetectorService;

    public FincaRubikonTransactionAlertService(MoonlightContext m, HLB bridge) {
        super(m, bridge);
        try {
            // The module is off unless ENABLEFINCARUBIKONMODULE is YES in any letter case; if
            // reading the properties throws, shouldRunService keeps whatever value the base class
            // gave it.
            shouldRunService = "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEFINCARUBIKONMODULE", "NO"));
        } catch (Exception e) {
        }
    }

    /**
     * Reads the first whitespace-separated token of the cursor file, using last.ptid when filename
     * is null. An empty file and a missing or unreadable file both yield 0, the latter after
     * logging, so a first run asks for records after id 0. The path is relative, so it resolves
     * against the process working directory.
     */
    public String loadPtidFromFile(String filename) {
        String ptid = "0";
        if (filename == null) filename = "last.ptid";

        try {
            Scanner s = new Scanner(new File(filename));
            if (s.hasNext()) {
                ptid = s.next();
            }
            return ptid;
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            logToConsole("Could not read ptid file " + e.getMessage() + ". Assuming 0");
            return ptid;

        }

    }

    /**
     * True while the current local hour lies in [from, to), taken from
     * MoonlightEquinoxServiceTimeFrame. With the default 7-20 the service runs from 07:00 through
     * 19:59 and stops at hour 20. A malformed value such as 7, with no second part, throws inside
     * the try and falls back to 7-20. The window cannot wrap midnight: 22-6 never matches.
     */
    public boolean checkTimeInterval() {
        int from;
        int to;
        try {
            String fr = getContext().getSystemProperties().getProperty("MoonlightEquinoxServiceTimeFrame", "7-20");
            String[] split = fr.split("-");
            from = Integer.parseInt(split[0]);
            to = Integer.parseInt(split[1]);
        } catch (Exception e) {
            from = 7;
            to = 20;
            e.printStackTrace(getContext().getErrorStream());

        }

        //Check time
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH");
        if (((Integer.parseInt(formatter.format(date)) >= from)) && (Integer.parseInt(formatter.format(date)) < to)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same hour test as checkTimeInterval, but for MoonlightEquinoxChargesServiceTimeFrame; the
     * default 18-19 allows charge syncing only during hour 18, and parse failures fall back to
     * that default.
     */
    public boolean checkChargesTimeInterval() {
        int from;
        int to;
        try {
            String fr = getContext().getSystemProperties().getProperty("MoonlightEquinoxChargesServiceTimeFrame",
                    "18-19");
            String[] split = fr.split("-");
            from = Integer.parseInt(split[0]);
            to = Integer.parseInt(split[1]);
        } catch (Exception e) {
            from = 18;
            to = 19;
            e.printStackTrace(getContext().getErrorStream());

        }

        //Check time
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH");
        if (((Integer.parseInt(formatter.format(date)) >= from)) && (Integer.parseInt(formatter.format(date)) < to)) {
            return true;
        } else {
            return false;
        }
    }

    public void setCurrentRunDate() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        setCurrentDate(formatter.format(date));
    }

    /**
     * Returns the date stored by the previous call and then refreshes it to today, so each call
     * reports the run date as of the call before; the first call, with nothing stored, stores and
     * returns today's date.
     */
    public String getCurrentRunDate() {
        if (getCurrentDate() == null) {
            setCurrentRunDate();
            return getCurrentDate();
        } else {
            String Return = getCurrentDate();
            setCurrentRunDate();
            return Return;
        }
    }

    /**
     * Pushes each account's pending charge points through the remote updateMessageCount call,
     * reading at most 2000 rows per pass. It returns false only when the query yields no result
     * set; an empty set returns true at once, and passes with per-row failures still end in true.
     */
    @SuppressWarnings("unchecked")
    public boolean syncCharges() throws SQLException {
        CachedRowSet Result = getDbResult(
                "select * from equinoxChargeUpdate where chargePoints>0 limit 2000");
        if (Result == null) {
            logToConsole(" ######### Failed to get resultset..");
            return false;
        } else {
            if (Result.size() == 0) {
                logToConsole(" ######### No Charges to update");
                return true;
            }
        }

        try {
            logToConsole("Going to get stub");
            XChannel fincaStub = getFincaStub();
            logToConsole("Stub gotten");

            // Each row is handled in its own try, so one failing account does not stop the rest; a
            // non-success error code leaves chargePoints untouched, and the row is selected and
            // sent again on a later pass.
            while (Result.next()) {
                try {
                    Update update = fincaStub.updateMessageCount(Result.getString("account"),
                            Result.getInt("chargePoints"), getFincaWSUsername(), getFincaWSPassword());
                    logSoapRequestAndResponse((Stub) fincaStub);
                    // Stamped only once the call has returned, so a call that blocks lets the
                    // stamp age until the hang detector reacts.
                    updateRubikonActiveDateToFile();

                    // The service signals success with error code 0, compared ignoring case.
                    if (!StringUtils.equalsIgnoreCase(update.getErrorCode(), FINCA_WS_SUCCESS_RETURN_CODE)) {
                        logToConsole("Failed to update charge count for " + Result.getString("account")
                                + ": " + update.getErrorDesc());
                        continue;
                    }
                    logToConsole(
                            " ######### Sent " + Result.getString("chargePoints")
                                    + " charge point(s) for account "
                                    + Result.getString("account"));

                    // Zeroing the row drops it out of the chargePoints>0 selection; the account is
                    // escaped before being put into the SQL text.
                    executeDbUpdateNoResults("update equinoxChargeUpdate set chargePoints=0 where account = '"
                            + Utils.escapeLine(Result.getString("account")) + "' LIMIT 1");
                } catch (Exception e) {
                    e.printStackTrace(getContext().getErrorStream());
                }
            }
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }

        return true;
    }

    /**
     * Creates the locator lazily on first use with the endpoint from FincaWSLocation (empty when
     * unset), then asks it for a port on every call.
     */
    private XChannel getFincaStub() throws ServiceException {
        if (serviceLocator == null) {
            String fincaWSLocation = getContext().getSystemProperties().getProperty("FincaWSLocation", "");
            logToConsole("Going to create Finca WS client for " + fincaWSLocation);
            serviceLocator = new XChannelServiceLocator();
            serviceLocator.setXChannelPortEndpointAddress(fincaWSLocation);
            logToConsole("Created Finca WS client for " + fincaWSLocation);
        }

        return serviceLocator.getXChannelPort();
    }

    /**
     * Credentials are read from system properties on each call, defaulting to empty strings.
     */
    private String getFincaWSUsername() {
        return getContext().getSystemProperties().getProperty("FincaWSUsername", "");
    }

    private String getFincaWSPassword() {
        return getContext().getSystemProperties().getProperty("FincaWSPassword", "");
    }

    /**
     * Fetches transaction alerts after the id stored in last.ptid, queues each one, then writes
     * currentPtid back. On a non-success response code or a null list it returns before touching
     * the file. Every failure is caught and logged here, so the worker loop always moves on to
     * loan syncing.
     */
    @SuppressWarnings("unchecked")
    private void syncTransactions() {
        logToConsole("Entered process routine");

        try {
            logToConsole("Going to get stub");
            XChannel fincaStub = getFincaStub();
            logToConsole("Stub gotten");

            String lastMsgId = loadPtidFromFile(null);
            TrxnSmsList trxnAlerts = fincaStub.getTrxnAlerts(lastMsgId, getFincaWSUsername(), getFincaWSPassword());
            updateRubikonActiveDateToFile();
            logSoapRequestAndResponse((Stub) fincaStub);

            if (!StringUtils.equalsIgnoreCase(trxnAlerts.getResponseCode(), FINCA_WS_SUCCESS_RETURN_CODE)) {
                logToConsole("Failed to fetch transactions from Rubikon: " + trxnAlerts.getResponseMsg());
                return;
            }

            if (trxnAlerts.getSmsList() == null) return;
            // Each alert is queued independently; queueThisFincaTransactionDetails advances
            // currentPtid only for rows it inserted, so the stored cursor is the record id of the
            // last successful insert in list order.
            for (Sms sms : trxnAlerts.getSmsList()) {
                try {
                    queueThisFincaTransactionDetails(sms);
                } catch (Exception e) {
                    e.printStackTrace(getContext().getErrorStream());
                }
            }

            // updatePtidFile writes nothing while currentPtid is still null or not numeric, as
            // before any insert has succeeded in this process.
            updatePtidFile(null, getCurrentPtid());
            logToConsole("" + getCurrentTransactionsCache().size() + " Transactions processed so far ");
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }
    }

    /**
     * Fetches up to 1000 loan alerts after the id in last.loans.id, turns each into a pending SMS
     * queue entry, flags it on the remote side with status S, and then stores the record id of the
     * last message handled. A non-numeric cursor file makes Integer.valueOf throw, and the outer
     * catch skips the whole loan pass.
     */
    @SuppressWarnings("unchecked")
    private void sycnLoanTransactions() {
        logToConsole("Entered process routine");

        try {
            logToConsole("Going to get stub");
            XChannel fincaStub = getFincaStub();
            logToConsole("Stub gotten");

            String lastMsgId = loadPtidFromFile("last.loans.id");

            LoanSmsList trxnAlerts = fincaStub.getLoanAlerts(Integer.valueOf(lastMsgId), 1000,
                    getFincaWSUsername(), getFincaWSPassword());
            updateRubikonActiveDateToFile();
            logSoapRequestAndResponse((Stub) fincaStub);

            if (!StringUtils.equalsIgnoreCase(trxnAlerts.getResponseCode(), FINCA_WS_SUCCESS_RETURN_CODE)) {
                logToConsole("Failed to fetch transactions from Rubikon: " + trxnAlerts.getResponseMsg());
                return;
            }

            if (trxnAlerts.getEntry() == null) {
                logToConsole("Fetch loan transactions from Rubikon returned nothing");
                return;
            }

            // Loan alerts keep their own cursor, apart from the transaction one.
            String lastLoanId = null;
            for (Message message : trxnAlerts.getEntry()) {

                // The phone is trimmed before correction; a null from correctPhone rejects the
                // number, and the message is then neither queued, flagged nor counted toward
                // lastLoanId.
                String correctPhone = Utils.correctPhone(StringUtils.trim(message.getPhoneNo()));
                if (correctPhone == null) {
                    logToConsole("Skipping Sms queue for invalid phone " + message.getPhoneNo());
                    continue;
                }

                // Queue this into the sms queue and flag the message processed
                Entity_Smsqueue sms = new Entity_Smsqueue();
                sms.setMessageText(message.getTranNaration());
                sms.setAddress1(correctPhone);
                sms.setAddress2("");
                sms.setRemoteSyncStatus(0);
                sms.setCreationTime(new Date());
                sms.setDeliveryStatus("PENDING");
                sms.setStatus("PENDING");
                // The message id is an MD5 over the creation time, phone, a fixed E2SMS- marker,
                // the text and the entity id as they stand before saving.
                sms.setMessageId(Utils.md5(
                        sms.getCreationTime() + sms.getAddress1() + "E2SMS-" + message.getTranNaration() + sms.getId()));
                sms.setSubscriptionId(Long.valueOf("0"));
                // loanRepayment tags queue entries that came from this loan feed.
                sms.setTransactionId("loanRepayment");

                // Saving the sms to queue
                try {
                    // The remote flag is sent only after a successful save, so an alert whose save
                    // throws stays unflagged on the service.
                    saveEntity(sms);
                    flagProcessedLoanMessage(message);
                } catch (MoonlightException e) {
                    e.printStackTrace(getContext().getErrorStream());
                }

                // Set for every message with a valid phone, after the save attempt, so the cursor
                // ends at the last such message in list order.
                lastLoanId = String.valueOf(message.getRecordID());
            }

            // If every message was skipped, lastLoanId stays null and the file keeps its previous
            // value.
            updatePtidFile("last.loans.id", lastLoanId);
            logToConsole("" + getCurrentTransactionsCache().size() + " Transactions processed so far ");
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }
    }

    /**
     * Marks one loan alert with status S on the remote service; any failure is logged and
     * swallowed, so the caller's loop continues with the next message.
     */
    private void flagProcessedLoanMessage(Message message) {
        try {
            logToConsole("Going to get stub");
            XChannel fincaStub = getFincaStub();

            fincaStub.updateMessageStatus(message.getRecordID(), "S", getFincaWSUsername(), getFincaWSPassword());
            updateRubikonActiveDateToFile();
            logSoapRequestAndResponse((Stub) fincaStub);
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }

    }

    /**
     * Inserts one transaction alert into currentTransactions, first running the AccountAutoSub
     * procedure for the holder when the phone is valid and ENABLEAUTOSUBSCRIPTION is YES, its
     * default. Any exception is logged and the alert is dropped without moving the cursor or the
     * cache.
     */
    @SuppressWarnings("unchecked")
    private void queueThisFincaTransactionDetails(Sms sms) {

        try {
            // The key joins the account number, trimmed amount and trimmed record id with no
            // separator; for account A1, amount ' 50 ' and record 7 it is A1507. A key already
            // cached means the alert was inserted earlier in this process.
            String CacheString = sms.getAccountNo() + StringUtils.trim(sms.getTranAmount()) + StringUtils.trim(String.valueOf(sms.getRecordID()));
            if (getCurrentTransactionsCache().containsKey(CacheString)) {
                return;
            }

            // We need to perform auto subscriptions (if applicable)
            String UpdateQuery = "";
            try {
                // The alias is the customer name up to its first space. The inner catch only logs,
                // so an auto-subscription failure, such as a null name, never prevents the insert
                // from being attempted.
                String alias = sms.getCustName().split(" ")[0];
                String CorrectedPhone = Utils.correctPhone(sms.getPhoneNo());

                if (CorrectedPhone != null) {
                    String auto_sub_query = "CALL AccountAutoSub('" + Utils.escapeLine(sms.getAccountNo())
                            + "', '" + Utils.escapeLine(sms.getCustName()) + "', '"
                            + Utils.escapeLine(alias) +
                            "', '" + Utils.escapeLine(CorrectedPhone) + "')";
                    logToConsole(" Auto Sub / Update in progress " + sms.getAccountNo() + "/" + sms.getCustName()
                            + "/" + alias + "/" + CorrectedPhone);
                    if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEAUTOSUBSCRIPTION", "YES"))) {
                        executeDbUpdateNoResults(auto_sub_query);
                    } else {
                        logToConsole("Auto subscription is not enabled...skipping AutoSub");
                    }

                } else {
                    logToConsole(" Auto Sub / Update skipped due to incorrect phone:" + sms.getPhoneNo());
                }

            } catch (Exception e) {

                logToConsole(" ######### Auto subscription failed. " + e.getMessage());
            }

            // A missing balance is stored as 0; debits (tranType DR) get a leading minus, so an
            // amount of 250.00 of type DR is stored as -250.00, while any other type keeps the
            // amount as received.
            String Balance = sms.getAcctBalAfterTran() == null ? "0" : sms.getAcctBalAfterTran();
            String Amount = "DR".equals(sms.getTranType()) ? "-" + sms.getTranAmount() : sms.getTranAmount();

            // tranPoint fills both the atm and branch columns, and the time is parsed with
            // incomingDateTimeFormat and reformatted with currentTxnDateFormat.
            UpdateQuery = "insert ignore into currentTransactions " +
                    "  (account, txamount, balance, reference, instruction, atm, branch, transactionType, txtime, customerName, customerPhone) "
                    +
                    " values ( " +
                    " '" + Utils.escapeLine(sms.getAccountNo()) + "' "
                    + ", '" + Utils.escapeLine(Amount) + "' "
                    + ", '" + Utils.escapeLine(Balance) + "' "
                    + ", '" + Utils.escapeLine(String.valueOf(sms.getRecordID())) + "' "
                    + ", '" + Utils.escapeLine(sms.getTranNaration()) + "' "
                    + ", '" + Utils.escapeLine(sms.getTranPoint()) + "' "
                    + ", '" + Utils.escapeLine(sms.getTranPoint()) + "' "
                    + ", '" + Utils.escapeLine(sms.getTranType()) + "' "
                    + ", '" + Utils.escapeLine(currentTxnDateFormat.format(
                            Utils.getDateFromString(sms.getTranTime(), incomingDateTimeFormat))) + "' "
                    + ", '" + Utils.escapeLine(sms.getCustName()) + "' "
                    + ", '" + Utils.escapeLine(sms.getPhoneNo()) + "' "
                    + " ) ";

            logToConsole(" ######### Local insert::currentTransactions");

            // Now we commit the sql, if any
            if (!"".equals(UpdateQuery)) {
                // The cursor and the cache move only when executeDbUpdateNoResults returns true.
                if (executeDbUpdateNoResults(UpdateQuery)) {
                    setCurrentPtid(String.valueOf(sms.getRecordID()));
                    getCurrentTransactionsCache().put(CacheString, CacheString);
                }
            }
        } catch (Exception ex) {
            logToConsole("An error occured while importing a transaction. " + ex.getMessage());
            ex.printStackTrace(getContext().getErrorStream());
        }
    }

    /**
     * Overwrites the cursor file (last.ptid when filename is null) with ptid alone. A null or
     * non-numeric ptid returns without writing, which keeps the previous cursor; I/O errors
     * propagate to the caller.
     */
    public void updatePtidFile(String filename, String ptid) throws Exception {
        if (!NumberUtils.isNumber(ptid)) return;

        if (filename == null) filename = "last.ptid";
        //Update last id processed
        PrintStream FileStream = new PrintStream(new FileOutputStream(filename));
        FileStream.print(ptid);
        FileStream.close();

    }

    public String getCurrentPtid() {
        return currentPtid;
    }

    public void setCurrentPtid(String currentPtid) {
        this.currentPtid = currentPtid;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public Date getLastPollDate() {
        return LastPollDate;
    }

    public void setLastPollDate(Date LastPollDate) {
        this.LastPollDate = LastPollDate;
    }

    public HashMap<String, String> getCurrentTransactionsCache() {
        return currentTransactionsCache;
    }

    public void setCurrentTransactionsCache(HashMap<String, String> currentTransactionsCache) {
        this.currentTransactionsCache = currentTransactionsCache;
    }

    public BirthdayAlertsService getBirthdayAlertsService() {
        return birthdayAlertsService;
    }

    public void setBirthdayAlertsService(BirthdayAlertsService birthdayAlertsService) {
        this.birthdayAlertsService = birthdayAlertsService;
    }

    /**
     * Stamps the response time once so the detector measures from now, then installs the worker
     * loop and creates the hang detector.
     */
    @Override
    public void setServiceRules() {
        updateRubikonActiveDateToFile();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                getContext().getOutputStream()
                        .println(Utils.currentDate()
                                + " ### Finca Rubikon integration service is now starting.");
                // Each pass runs the date and licence checks, then the hour window, transaction
                // sync, loan sync, charge sync inside its own window, and finally an idle sleep.
                // isServiceEnabled is checked only between passes.
                while (isServiceEnabled()) {

                    try {
                        // Check the system date
                        if (getContext().getSystemProperties().isDateError()) {
                            getContext().getOutputStream()
                                    .println(Utils.currentDate()
                                            + "Module Error: Check system date!!");
                            // Waits through sleepWithoutRubikonCall so the detector does not count
                            // a 7000 ms pause as a hang.
                            sleepWithoutRubikonCall(7000);
                            continue;
                        }

                        if (getContext().getSystemProperties().isLicenseError()) {
                            getContext().getOutputStream()
                                    .println(Utils.currentDate()
                                            + "Module Error: Check or update License!!");
                            sleepWithoutRubikonCall(7000);
                            continue;

                        }

                        // Check time interval
                        if (!checkTimeInterval()) {

                            getContext().getOutputStream()
                                    .println(Utils.currentDate()
                                            + "####### Current times is black listed, sleep for 30 minutes");
                            // A 1,800,000 ms wait would far exceed the default 60000 ms hang
                            // threshold, which is why the response time is cleared for its length.
                            sleepWithoutRubikonCall(1800000);
                            continue;

                        }

                        // Each sync has its own catch, so a failure in one does not skip the
                        // other.
                        try {
                            syncTransactions();
                        } catch (Exception e) {
                            e.printStackTrace(getContext().getErrorStream());
                        }

                        try {
                            sycnLoanTransactions();
                        } catch (Exception e) {
                            e.printStackTrace(getContext().getErrorStream());
                        }

                        // Do we need to update Charges on Equinox
                        if (checkChargesTimeInterval()) {
                            getContext().getOutputStream()
                                    .println(Utils.currentDate() + " ### Updating charges into equinox.");
                            // A SQLException from syncCharges skips the idle sleep and falls into
                            // the outer catch's 7000 ms back-off.
                            syncCharges();
                        }

                        // idle between polls (SybaseIdleTime, 5 seconds by default)
                        Thread.sleep(Integer.parseInt(getContext().getSystemProperties()
                                .getProperty("SybaseIdleTime", "5000")));

                    } catch (Exception ex) {
                        // Any failure that reaches this catch, including a non-numeric
                        // SybaseIdleTime, waits 7000 ms before the next pass; an interrupt during
                        // that wait is ignored.
                        ex.printStackTrace(getContext().getErrorStream());
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                getContext().getOutputStream()
                        .println(Utils.currentDate()
                                + " ### Finca Rubikon Integration service is now exiting.");
            }
        };

        setServiceRunnable(runnable);

        // The hang detector runs beside the worker from start(), and stop() shuts it down after
        // the base service.
        rubikonHangDetectorService = new RubikonHangDetectorService(getContext());

    }

    /**
     * Logs the SOAP envelopes of the stub's last call only when LogSOAPRequests is exactly YES,
     * matched with case; logging failures are printed and not rethrown.
     */
    protected void logSoapRequestAndResponse(Stub stub) {
        if (!"YES".equals(getContext().getSystemProperties().getProperty("LogSOAPRequests", "NO")))
            return;
        try {
            logToConsole("=>Soap Request=>" + stub._getCall().getMessageContext().getRequestMessage().getSOAPPartAsString());
            logToConsole("=>Soap Response<=" + stub._getCall().getMessageContext().getResponseMessage().getSOAPPartAsString());
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }
    }

    @Override
    public void start() {
        super.start();
        rubikonHangDetectorService.start();
    }

    @Override
    public void stop() {
        super.stop();
        rubikonHangDetectorService.stop();
    }

    /**
     * Sleeps while no Rubikon call is due (a date or licence error, or outside the service hours),
     * with no response time set, so the hang detector doesn't count the wait; the time is stamped
     * again when the wait ends.
     */
    private void sleepWithoutRubikonCall(long millis) throws InterruptedException {
        // Clearing the stamp makes loadLastRubikonActiveDateFromFile return the current time, so
        // the measured gap stays near zero throughout the wait.
        setLastRubikonResponseTime(null);
        try {
            Thread.sleep(millis);
        } finally {
            // The finally block stamps again even when the sleep is interrupted, and the
            // InterruptedException still reaches the caller.
            updateRubikonActiveDateToFile();
        }
    }

    /**
     * Records the current time in memory as the latest remote response; called after each remote
     * call returns, at setup and when a wait ends.
     */
    public void updateRubikonActiveDateToFile() {
        setLastRubikonResponseTime(new Date()) ;
    }

    public Date loadLastRubikonActiveDateFromFile() {
            // A null stamp reads as now, so time spent with no call due always measures as a zero
            // gap.
            if (getLastRubikonResponseTime() == null) return new Date();
            return getLastRubikonResponseTime();

    }

    public void setLastRubikonResponseTime(Date lastRubikonResponseTime) {
        this.lastRubikonResponseTime = lastRubikonResponseTime;
    }

    public Date getLastRubikonResponseTime() {
        return lastRubikonResponseTime;
    }

    public ServiceControl getServiceControl() {
        return serviceControl;
    }

    public void setServiceControl(ServiceControl serviceControl) {
        this.serviceControl = serviceControl;
    }


    /**
     * A non-static inner service, so it can read the outer instance's stamp and reach its
     * ServiceControl; it is enabled by the same ENABLEFINCARUBIKONMODULE property as the outer
     * service.
     */
    public class RubikonHangDetectorService extends Service {
        public RubikonHangDetectorService(MoonlightContext m) {
            super(m);
            shouldRunService = "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEFINCARUBIKONMODULE", "NO"));
        }

        @Override
        public void setServiceRules() {
            Runnable detectorRunnable = new Runnable() {
                @Override
                public void run() {
                    getContext().getOutputStream()
                            .println(Utils.currentDate() + " ### Finca inactivity detector service service is now starting.");

                    // A failing check, for example when no ServiceControl has been set, is logged
                    // and retried after 7000 ms.
                    while (isServiceEnabled()) {

                        try {
                            checkRubikonHang();

                            // wait FincaRubikonInactivityDetectorInterval (10 seconds by default)
                            Thread.sleep(Integer.parseInt(getContext().getSystemProperties()
                                    .getProperty("FincaRubikonInactivityDetectorInterval", "10000")));

                        } catch (Exception ex) {
                            ex.printStackTrace(getContext().getErrorStream());
                            try {
                                Thread.sleep(7000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    getContext().getOutputStream()
                            .println(Utils.currentDate() + " ### Finca inactivity detector  service is now exiting.");
                }
            };

            setServiceRunnable(detectorRunnable);
        }

        @Override
        public void stop() {
            super.stop();
            logToConsole("Inactivity service stopped");
        }

        /**
         * Compares the age of the last stamp with RubikonRestartThreshhold, 60000 ms by default.
         * With a stamp taken 75000 ms ago, 75000 > 60000, so every service is stopped, the
         * detector waits 5000 ms, stops itself and ends the JVM with exit status 100. With a null
         * stamp the age is about 0 and nothing happens.
         */
        private void checkRubikonHang() {
            // A non-numeric threshold throws NumberFormatException into the run loop's 7000 ms
            // back-off.
            Integer rubikonRestartThreshhold = Integer.valueOf(getProperty("RubikonRestartThreshhold", "60000"));

            Date lastResponse = FincaRubikonTransactionAlertService.this.loadLastRubikonActiveDateFromFile();
            long millisSinceLastResponseFromRubikon = Utils.getDateDiff(lastResponse, new Date(), TimeUnit.MILLISECONDS);

            logToConsole("Rubikon last responded at " + lastResponse + ", " + millisSinceLastResponseFromRubikon + " ms ago ");

            if (millisSinceLastResponseFromRubikon > rubikonRestartThreshhold.intValue()) {
                logToConsole("Rubikon hasn't responded since " + rubikonRestartThreshhold + " ms ago, shutdown and restart operations");
                FincaRubikonTransactionAlertService.this.getServiceControl().stopServices();

                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                stop();
                // System.exit ends the whole process, not just this service.
                System.exit(100);
            }
        }
    }
}
