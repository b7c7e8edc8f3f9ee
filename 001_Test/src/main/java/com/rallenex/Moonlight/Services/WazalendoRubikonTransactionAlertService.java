/*
 * Polls a remote SOAP alert service for new transaction alerts and turns each one into a pending
 * SMS row, subscribing the account along the way. It also pushes the charge points that build up
 * locally back to that service. Progress across restarts lives in the file last.ptid, which holds
 * the highest record id queued so far. Within one process run, an in-memory key cache stops the
 * same alert from being queued twice. setServiceRules builds the background loop, which checks
 * date and license state, waits outside the allowed hours, then calls syncTransactions and, inside
 * the charge window, syncCharges.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.MoonlightException;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.entities.Entity_Smsqueue;
import com.rallenex.Moonlight.helpers.HLB;
import com.rallenex.moonlight.alerts.wazaalerts.AlertList;
import com.rallenex.moonlight.alerts.wazaalerts.Message;
import com.rallenex.moonlight.alerts.wazaalerts.Update;
import com.rallenex.moonlight.alerts.wazaalerts.XChannel;
import com.rallenex.moonlight.alerts.wazaalerts.XChannelServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import javax.sql.rowset.CachedRowSet;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class WazalendoRubikonTransactionAlertService extends LocalService {

    /**
     * Return codes from the remote service are compared to this value ignoring case. Any other
     * code counts as failure, and the whole batch (alerts) or that one row (charges) is skipped.
     */
    private static final String WAZA_WS_SUCCESS_RETURN_CODE = "0";
    /**
     * Holds the highest numeric record id queued in this process. It is null until the first alert
     * is queued and only grows, through setCurrentPtid. syncTransactions writes it to last.ptid
     * after every pass.
     */
    private String currentPtid;
    private String currentDate;
    private Date LastPollDate = new Date();
    /**
     * Maps each queued alert's key to itself. The key is the account number, the trimmed client
     * name and the record id joined with no separator. Nothing here clears the map, so it grows
     * for the life of the service.
     */
    private HashMap<String, String> currentTransactionsCache = new HashMap<String, String>();
    private BirthdayAlertsService birthdayAlertsService;
    private XChannelServiceLocator serviceLocator;
    String incomingDateFormat = "dd/MM/yyyy";
    String incomingDateTimeFormat = "yyyy-MM-dd HH:mm:ss";

    public static SimpleDateFormat currentTxnDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");

    public WazalendoRubikonTransactionAlertService(MoonlightContext m, HLB bridge) {
        super(m, bridge);
        try {
            // The module runs only when ENABLEWAZALENDORUBIKONMODULE is YES in any letter case,
            // and the default is NO. If reading the property throws, shouldRunService keeps the
            // value the superclass gave it.
            shouldRunService = "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEWAZALENDORUBIKONMODULE", "NO"));
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns the first whitespace-separated token of last.ptid in the working directory. If the
     * file is missing, unreadable or empty, it returns "0", so fetching starts from record 0. The
     * token is not checked to be numeric; syncTransactions parses it, and a bad value makes that
     * whole pass fail.
     */
    public String loadPtidFromFile() {
        String ptid = "0";
        try (Scanner s = new Scanner(new File("last.ptid"))) {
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
     * The property is read as "from-to" in whole hours, with from included and to excluded. With
     * "7-20", 06:59 gives false, 07:00 gives true and 20:00 gives false. A value that is missing
     * its dash or is not numeric falls back to 7 and 20. A range such as 22-6 matches no hour.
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
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH");
        if ((Integer.parseInt(formatter.format(date)) >= from && Integer.parseInt(formatter.format(date)) < to)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same rule as checkTimeInterval, with its own property. The default 18-19 allows
     * only the hour from 18:00 to 18:59.
     */
    public boolean checkChargesTimeInterval() {
        int from;
        int to;
        try {
            String fr = getContext().getSystemProperties().getProperty("MoonlightEquinoxChargesServiceTimeFrame", "18-19");
            String[] split = fr.split("-");
            from = Integer.parseInt(split[0]);
            to = Integer.parseInt(split[1]);
        } catch (Exception e) {
            from = 18;
            to = 19;
            e.printStackTrace(getContext().getErrorStream());
        }
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH");
        if ((Integer.parseInt(formatter.format(date)) >= from && Integer.parseInt(formatter.format(date)) < to)) {
            return true;
        }
        return false;
    }

    public void setCurrentRunDate() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        this.setCurrentDate(formatter.format(date));
    }

    /**
     * Returns the yyyyMMdd date stored by the previous call, then stores today's date. A caller
     * can therefore tell whether the day changed since the last call. On the first call there is
     * no stored date, so today is stored and returned.
     */
    public String getCurrentRunDate() {
        String Return;

        if (this.getCurrentDate() == null) {
            this.setCurrentRunDate();
            return this.getCurrentDate();
        }
        Return = this.getCurrentDate();
        this.setCurrentRunDate();

        return Return;
    }

    /**
     * Sends up to 2000 rows with positive chargePoints to updateChargeableMsgCount, one call per
     * account. It returns false only when the query gives null. It returns true in every other
     * case, even when some rows fail.
     */
    public boolean syncCharges() throws SQLException {
        CachedRowSet Result = getDbResult("select * from equinoxChargeUpdate where chargePoints>0 limit 2000");
        if (Result == null) {
            logToConsole(" ######### Failed to get resultset..");
            return false;
        }
        if (Result.size() == 0) {
            logToConsole(" ######### No Charges to update");
            return true;
        }

        try {
            Stub wazaStub;
            Update update;

            logToConsole("Going to get stub");
            wazaStub = (Stub) getWazaStub();
            logToConsole("Stub gotten");
            // Each row has its own try, so one failing account does not stop the rest. A row that
            // fails keeps its points and is sent again in a later charge window.
            while (Result.next()) {
                try {
                    update = ((XChannel) wazaStub).updateChargeableMsgCount(Result.getString("account"), Result.getInt("chargePoints"), getWazaWSUsername(), getWazaWSPassword());
                    logSoapRequestAndResponse(wazaStub);
                    if (!StringUtils.equalsIgnoreCase(update.getErrorCode(), WAZA_WS_SUCCESS_RETURN_CODE)) {
                        logToConsole("Failed to update charge count for " + Result.getString("account") + ": " + update.getErrorDesc());
                        continue;
                    }
                    logToConsole(" ######### Sent " + Result.getString("chargePoints") + " charge point(s) for account " + Result.getString("account"));
                    // Points are zeroed only after the remote side reports success. This keeps
                    // them from being lost when a call fails.
                    executeDbUpdateNoResults("update equinoxChargeUpdate set chargePoints=0 where account = '" + escapeSql(Result.getString("account")) + "' LIMIT 1");
                } catch (Exception e) {
                    e.printStackTrace(getContext().getErrorStream());
                }
            }
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }
        return true;
    }

    // escapes backslashes and single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Backslashes are doubled first, so the backslash later added before each quote is not
        // doubled again. For example, it's becomes it\'s and a\b becomes a\\b. A null input comes
        // back as null.
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "\\'");
    }

    /**
     * The locator is built once, with the WazaWSLocation endpoint (empty by default), and cached
     * in serviceLocator. Every call then asks it for a port.
     */
    private XChannel getWazaStub() throws ServiceException {
        if (serviceLocator == null) {
            String wazaWSLocation = getContext().getSystemProperties().getProperty("WazaWSLocation", "");
            logToConsole("Going to create Waza WS client for " + wazaWSLocation);
            serviceLocator = new XChannelServiceLocator();
            serviceLocator.setXChannelPortEndpointAddress(wazaWSLocation);
            logToConsole("Created Waza WS client for " + wazaWSLocation);
        }
        return serviceLocator.getXChannelPort();
    }

    private String getWazaWSUsername() {
        return getContext().getSystemProperties().getProperty("WazaWSUsername", "");
    }

    private String getWazaWSPassword() {
        return getContext().getSystemProperties().getProperty("WazaWSPassword", "");
    }


    /**
     * Fetches alerts that follow the record id in last.ptid and queues them in order. It then
     * stores the highest id reached. Any exception is logged and ends the pass, and the loop
     * retries on its next turn.
     */
    private void syncTransactions() {
        logToConsole("Entered process routine");
        Stub wazaStub;
        try {
            logToConsole("Going to get stub");
            wazaStub = (Stub) getWazaStub();
            logToConsole("Stub gotten");

            String lastMsgId = loadPtidFromFile();
            // WazaFetchBatchSize, default 500, caps how many alerts one call returns. A
            // non-numeric value throws and ends the pass.
            int wazaFetchBatchSize = Integer.parseInt(getProperty("WazaFetchBatchSize", "500"));
            AlertList trxnAlerts = ((XChannel) wazaStub).getAlerts(Integer.parseInt(lastMsgId), wazaFetchBatchSize, getWazaWSUsername(), getWazaWSPassword());
            logSoapRequestAndResponse(wazaStub);

            if (!StringUtils.equalsIgnoreCase(trxnAlerts.getResponseCode(), WAZA_WS_SUCCESS_RETURN_CODE)) {
                logToConsole("Failed to fetch transactions from Rubikon: " + trxnAlerts.getResponseMsg());
                return;
            }
            if (trxnAlerts.getMessages() == null) {
                return;
            }
            // If an alert fails to queue, the loop breaks. currentPtid then stays at the last
            // alert that was queued, so the next pass fetches the failed alert again.
            for (Message message : trxnAlerts.getMessages()) {
                try {
                    queueThisWazaTransactionDetails(message);
                } catch (Exception e) {
                    e.printStackTrace(getContext().getErrorStream());
                    // The later alerts wait for the next pass, so the ptid stays before this one.
                    break;
                }
            }
            // Writes only when at least one alert has been queued in this process, because
            // isDigits is false for null. A pass with no new alerts rewrites the same id as
            // before.
            if (NumberUtils.isDigits(getCurrentPtid())) {
                updatePtidFile(getCurrentPtid());
            }
            logToConsole("" + getCurrentTransactionsCache().size() + " Transactions processed so far ");
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }
    }


    private void queueThisWazaTransactionDetails(Message sms) throws Exception {
        try {


            // This key lets an alert fetched again (for example after a break) be recognised and
            // skipped.
            String CacheString = sms.getAccountNo() + StringUtils.trim(sms.getClient_name()) + StringUtils.trim(String.valueOf(sms.getRecordID()));

            // A duplicate returns before currentPtid is touched. The key was already recorded when
            // that alert was first queued.
            if (getCurrentTransactionsCache().containsKey(CacheString)) {
                return;
            }

            String CorrectedPhone = Utils.correctPhone(sms.getPhoneNo());

            try {

                // The alias is the first space-separated word of the client name. A null name
                // throws here, and the catch below only logs it.
                String alias = sms.getClient_name().split(" ")[0]; //used for auto sub updates

                // The call is built before the phone is checked, but it only runs when the
                // corrected phone is not null.
                String auto_sub_query = "CALL AccountAutoSub('" + Utils.escapeLine(sms.getAccountNo()) + "', '" + Utils.escapeLine(sms.getClient_name())
                        + "', '" + Utils.escapeLine(alias) + "', '" + escapeSql(CorrectedPhone) + "')";

                if (CorrectedPhone != null) {
                    logToConsole(" Auto Sub / Update in progress " + sms.getAccountNo() + "/" + sms.getClient_name() + "/" + alias + "/" + CorrectedPhone);

                    // Auto-subscription is on unless ENABLEAUTOSUBSCRIPTION is set to something
                    // other than YES.
                    if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEAUTOSUBSCRIPTION", "YES"))) {
                        logToConsole("1");
                        executeDbUpdateNoResults(auto_sub_query);
                        logToConsole("2");
                    } else {
                        logToConsole("Auto subscription is not enabled...skipping AutoSub");
                    }
                } else {
                    logToConsole(" Auto Sub / Update skipped due to incorrect phone:" + sms.getPhoneNo());
                }

            } catch (Exception e) {

                logToConsole(" ######### Auto subscription failed. " + e.getMessage());

            }

            // An invalid phone still reaches the caching and ptid steps below. That alert is
            // therefore marked done and never retried.
            if (CorrectedPhone == null) {
                logToConsole("Skipping Sms queue for invalid phone " + sms.getPhoneNo());
            } else if (StringUtils.equalsIgnoreCase("N", sms.getChargeable())) {
                //send this transaction's details to the unchargeable queue
                queueUnchargeable(CorrectedPhone, sms);
            } else {
                //is chargeable
                queueChargeable(CorrectedPhone, sms);
            }

            // The key and ptid are recorded only after queuing returns normally. If queuing
            // throws, the exception goes to syncTransactions, which stops the batch at this alert.
            getCurrentTransactionsCache().put(CacheString, CacheString);

            setCurrentPtid(String.valueOf(sms.getRecordID()));
        } catch (Exception ex) {
            logToConsole("An error occured while importing a transaction. " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Needs a row in subscriptions for the account. If there is none, or the month's quota is used
     * up, the alert is dropped without error, so the caller still caches it. For example, count
     * 100 against quota 100 means no SMS is queued.
     */
    private void queueChargeable(String correctedPhone, Message message) throws SQLException, MoonlightException {
        CachedRowSet dbResult = getDbResult("select * from subscriptions where account = '" + escapeSql(message.getAccountNo()) + "' limit 1");
        if (dbResult.size() == 0) {
            logToConsole("CRITICAL: Subscription not found while processing message");
            return;
        }
        dbResult.next();
        if (dbResult.getInt("monthlySmsCount") >= dbResult.getInt("monthlySmsQuota")) {
            logToConsole("Account " + message.getAccountNo() + " has no credits left for this month");
            return;
        }
        //otherwise record in normal sms queue table as is
        Entity_Smsqueue sms = new Entity_Smsqueue();
        sms.setMessageText(message.getMessageTxt());
        sms.setAddress1(correctedPhone);
        sms.setAddress2("");
        sms.setRemoteSyncStatus(0);
        sms.setCreationTime(new Date());
        sms.setDeliveryStatus("PENDING");
        sms.setStatus("PENDING");
        // The CH- and UNCH- markers give chargeable and unchargeable messages with the same text
        // and phone different hash inputs.
        sms.setMessageId(Utils.md5(new Date().toString() + sms.getCreationTime() + sms.getAddress1() + "CH-" + message.getMessageTxt() + sms.getId()));
        sms.setSubscriptionId(dbResult.getLong("id"));
        sms.setTransactionId("chargeable");

        saveEntity(sms);

        // After the SMS is saved, the monthly count is raised by one and addAccountCharge adds
        // charge points. syncCharges later sends those points during the charge window.
        executeDbUpdateNoResults("UPDATE subscriptions SET monthlySmsCount=monthlySmsCount+1,lastSmsDate=now() where id='" + dbResult.getString("id") + "' limit 1");

        //and add charge points
        executeDbUpdateNoResults("CALL addAccountCharge('" + escapeSql(message.getAccountNo()) + "')");
    }

    /**
     * Unchargeable alerts skip the subscription and quota checks and are saved with subscription
     * id 0. Each one is then reported back to the remote service as processed.
     */
    private void queueUnchargeable(String phone, Message message) throws MoonlightException {
        Entity_Smsqueue sms = new Entity_Smsqueue();
        sms.setMessageText(message.getMessageTxt());
        sms.setAddress1(phone);
        sms.setAddress2("");
        sms.setRemoteSyncStatus(0);
        sms.setCreationTime(new Date());
        sms.setDeliveryStatus("PENDING");
        sms.setStatus("PENDING");
        sms.setMessageId(Utils.md5(new Date().toString() + sms.getCreationTime() + sms.getAddress1() + "UNCH-" + message.getMessageTxt() + sms.getId()));
        sms.setSubscriptionId(Long.valueOf("0"));
        sms.setTransactionId("unchargeable");

        saveEntity(sms);
        // This runs only after saveEntity returns, so the remote side is flagged only for rows
        // actually queued.
        flagProcessedUnchargeableMessage(message);
    }

    /**
     * Sends status "S" for the alert's record id. A failure is only logged; the queued SMS stays
     * and the alert is not retried.
     */
    private void flagProcessedUnchargeableMessage(Message message) {
        try {
            logToConsole("Going to get stub");
            Stub wazaStub = (Stub) getWazaStub();
            ((XChannel) wazaStub).updateUnchargeableMsgStatus(message.getRecordID(), "S", getWazaWSUsername(), getWazaWSPassword());
            logSoapRequestAndResponse(wazaStub);
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }
    }


    /**
     * Opens a Hibernate session and looks up the first entity whose property equals the value. It
     * returns null when nothing matches or when any exception occurs. The finally block closes the
     * session on every path.
     */
    public <T> T getOneEntityByField(Class<T> T, String field, Object value) {
        Session session = this.getBridge().getAsf().openSession();
        try {
            Criteria criteria = session.createCriteria(T);
            criteria.add(Restrictions.eq(field, value));
            criteria.setMaxResults(1);

            List<T> list = criteria.list();
            if (list.size() == 0) {
                return null;
            }
            return list.get(0);
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            return null;
        } finally {
            session.close();
        }
    }

    /**
     * Replaces the whole content of last.ptid with the given text. A write error goes up to the
     * caller's catch in syncTransactions.
     */
    public void updatePtidFile(String ptid) throws Exception {
        PrintStream FileStream;

        FileStream = new PrintStream(new FileOutputStream("last.ptid"));
        FileStream.print(ptid);
        FileStream.close();
    }

    public String getCurrentPtid() {
        return currentPtid;
    }

    /**
     * Ignores null and non-digit values and otherwise keeps the larger number. With a current
     * value of 120, passing 118 keeps 120 and passing 125 stores 125. The very first valid value
     * is stored, then compared against itself.
     */
    public void setCurrentPtid(String currentPtid) {
        if (currentPtid == null) {
            return;
        }
        if (!NumberUtils.isDigits(currentPtid)) {
            return;
        }

        if (this.currentPtid == null) {
            this.currentPtid = currentPtid;
        }

        if (Long.valueOf(currentPtid) > Long.valueOf(this.currentPtid)) {
            this.currentPtid = currentPtid;
        }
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

    @Override
    public void setServiceRules() {
        // Runs until isServiceEnabled turns false, then prints an exit line.
        Runnable runnable = new Runnable() {
            public void run() {

                getContext().getOutputStream().println(Utils.currentDate() + " ### Wazalendo Rubikon integration service is now starting.");


                while (isServiceEnabled()) {

                    try {

                        // A date or license error pauses the loop for 7 seconds and checks again.
                        // No alerts are fetched while either error holds.
                        if (getContext().getSystemProperties().isDateError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check system date!!");
                            Thread.sleep(7 * 1000);
                            continue;
                        }

                        if (getContext().getSystemProperties().isLicenseError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check or update License!!");
                            Thread.sleep(7 * 1000);
                            continue;
                        }

                        // Outside the hours set by checkTimeInterval, the loop sleeps 30 minutes
                        // at a time. Work can therefore start up to 30 minutes after the window
                        // opens.
                        if (checkTimeInterval() == false) {
                            getContext().getOutputStream().println(Utils.currentDate() + "####### Current times is black listed, sleep for 30 minutes");
                            Thread.sleep(1000 * 30 * 60);
                            continue;
                        }

                        syncTransactions();

                        // Charges are synced after alerts, in the same turn, only during the
                        // charge window. That window must also sit inside the main window, because
                        // this point is only reached in allowed hours.
                        if (checkChargesTimeInterval() == true) {
                            getContext().getOutputStream().println(Utils.currentDate() + " ### Updating charges into equinox.");
                            syncCharges();
                        }

                        // SybaseIdleTime, in milliseconds with a default of 5000, is the pause
                        // between turns. A non-numeric value throws and takes the 7-second path
                        // below.
                        Thread.sleep(Integer.parseInt(getContext().getSystemProperties().getProperty("SybaseIdleTime", "5000")));

                    } catch (Exception ex) {
                        ex.printStackTrace(getContext().getErrorStream());
                        try {
                            Thread.sleep(1 * 7 * 1000);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
                getContext().getOutputStream().println(Utils.currentDate() + " ### Wazalendo Rubikon Integration service is now exiting.");
            }

        };
        this.setServiceRunnable(runnable);
    }

    /**
     * Logs only when LogSOAPRequests is exactly "YES" (case-sensitive, unlike the other flags
     * here). It prints the request and response of the last call made through this stub.
     */
    protected void logSoapRequestAndResponse(Stub stub) {
        if (!"YES".equals(getContext().getSystemProperties().getProperty("LogSOAPRequests", "NO"))) {
            return;
        }
        try {
            logToConsole("=>Soap Request=>" + stub._getCall().getMessageContext().getRequestMessage().getSOAPPartAsString());
            logToConsole("=>Soap Response<=" + stub._getCall().getMessageContext().getResponseMessage().getSOAPPartAsString());
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }
    }

}
