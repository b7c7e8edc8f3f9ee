/*
 * Polls a remote alerts API for new transaction alerts, auto-subscribes each account holder, and
 * queues SMS messages. It also pushes accumulated charge points back to that API. The runnable
 * built in setServiceRules loops while the service is enabled. On each pass it checks the date and
 * license flags and an allowed hour window, calls syncTransactions, and inside a second window
 * calls syncCharges. syncTransactions reads the last row id from last.ptid, fetches a batch, hands
 * each alert to queueThisMcblTransactionDetails, and writes back the highest row id held in
 * currentPtid. An in-memory map skips alerts already handled while the process runs, and
 * sendToMcblApi turns connect or parse failures into responses coded 07 or 09.
 */
package com.rallenex.Moonlight.Services;

import com.alibaba.fastjson.JSON;
import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.MoonlightException;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.entities.Entity_Smsqueue;
import com.rallenex.Moonlight.helpers.HLB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;

import javax.sql.rowset.CachedRowSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class McblTransactionAlertService extends LocalService {
    /**
     * Highest numeric ROW_ID queued while this process runs. Only setCurrentPtid changes it, and
     * it is never reset, so it can only grow; syncTransactions writes it to last.ptid after each
     * batch.
     */
    private String currentPtid;
    /**
     * Holds today's date as yyyyMMdd, set by setCurrentRunDate and read by getCurrentRunDate.
     */
    private String currentDate;
    /**
     * Starts at construction time and is only read or replaced through its accessors in this
     * class.
     */
    private Date LastPollDate = new Date();
    /**
     * Dedup keys from queueThisMcblTransactionDetails. Nothing in this class removes entries, so
     * its size is the running total logged after each batch.
     */
    private HashMap<String, String> currentTransactionsCache = new HashMap<>();

    public McblTransactionAlertService(MoonlightContext m, HLB bridge) {
        super(m, bridge);
        try {
             // The service runs only when ENABLEMCBLMODULE equals YES in any case; the default NO
             // leaves it off, and an exception leaves shouldRunService at whatever it held before.
             this.shouldRunService = "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEMCBLMODULE", "NO"));
        } catch (Exception ignored) {
        }
    }

    public String loadPtidFromFile() {
        // "0" is returned when the file exists but holds no token, and also when reading fails.
        String ptid = "0";

        // Reads only the first whitespace-separated token of last.ptid from the working directory;
        // try-with-resources closes the Scanner on both paths.
        try (Scanner s = new Scanner(new File("last.ptid"))) {
            if (s.hasNext()) ptid = s.next();
            return ptid;
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            this.logToConsole("Could not read ptid file " + e.getMessage() + ". Assuming 0");
        }

        return ptid;
    }

    /**
     * Parses "from-to" hours from MoonlightEquinoxServiceTimeFrame. Any parse problem, such as a
     * value "7" with no second part, falls back to 7-20.
     */
    public boolean checkTimeInterval() {
        int from;
        int to;
        try {
            String fr = this.getContext().getSystemProperties().getProperty("MoonlightEquinoxServiceTimeFrame", "7-20");
            String[] split = fr.split("-");
            from = Integer.parseInt(split[0]);
            to = Integer.parseInt(split[1]);
        } catch (Exception e) {
            from = 7;
            to = 20;
            e.printStackTrace(this.getContext().getErrorStream());
        }

        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH");

        // HH yields the local hour 00-23, and the test is from <= hour < to. With 7-20, 19:59
        // passes and 20:00 fails. A range such as 22-6 passes at no hour.
        if ((Integer.parseInt(formatter.format(date)) >= from) && (Integer.parseInt(formatter.format(date)) < to)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule as checkTimeInterval, applied to MoonlightEquinoxChargesServiceTimeFrame. The
     * default 18-19 opens only from 18:00 to 18:59.
     */
    public boolean checkChargesTimeInterval() {
        int from;
        int to;
        try {
            String fr = this.getContext().getSystemProperties().getProperty("MoonlightEquinoxChargesServiceTimeFrame", "18-19");
            String[] split = fr.split("-");
            from = Integer.parseInt(split[0]);
            to = Integer.parseInt(split[1]);
        } catch (Exception e) {
            from = 18;
            to = 19;
            e.printStackTrace(this.getContext().getErrorStream());
        }

        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH");

        if ((Integer.parseInt(formatter.format(date)) >= from) && (Integer.parseInt(formatter.format(date)) < to)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the default time zone, so the stored day changes at local midnight.
     */
    public void setCurrentRunDate() {
        //Get current date
        Date date = new Date();
        //Converting date to yyyyMMdd
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

        this.setCurrentDate(formatter.format(date));
    }

    /**
     * Returns the date stored by the previous call and then refreshes it to today, so the first
     * call after midnight still returns yesterday. The very first call returns today.
     */
    public String getCurrentRunDate() {
        if (this.getCurrentDate() == null) {
            this.setCurrentRunDate();
            return this.getCurrentDate();
        } else {
            String Return = this.getCurrentDate();
            this.setCurrentRunDate();
            return Return;
        }
    }

    /**
     * Takes up to 2000 rows with positive chargePoints and reports each to the API. It returns
     * false only when the query yields null. Every row that fails stays positive and is retried on
     * a later pass.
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
            logToConsole("Going to get stub");
            logToConsole("Stub gotten");

            while (Result.next()) {
                try {
                    McblResponse response = updateAccountSmsCount(Result.getString("account"), Result.getInt("chargePoints"));
                    // Only code "00" counts as success. Locally made 07 and 09 responses, like any
                    // remote error, leave the row's points in place.
                    if (!StringUtils.equalsIgnoreCase(response.getResponseCode(), "00")) {
                        logToConsole("Failed to update charge count for " + Result.getString("account") + ": " + response.getResponseTxt());
                        continue;
                    }

                    this.logToConsole(" ######### Sent " + Result.getString("chargePoints") + " charge point(s) for account " + Result.getString("account"));
                    // Zeroing after a confirmed send removes the row from the chargePoints>0
                    // filter, so the same points are not sent twice.
                    this.executeDbUpdateNoResults("update equinoxChargeUpdate set chargePoints=0 where account = '" + Utils.escapeLine(Result.getString("account")) + "' LIMIT 1");
                } catch (Exception e) {
                    e.printStackTrace(this.getContext().getErrorStream());
                }
            }
        } catch (Exception e) {
            e.printStackTrace(this.getContext().getErrorStream());
        }
        return true;
    }

    /**
     * Sends the account and its point count, as a string, through the updateCustomerAlerts action.
     */
    private McblResponse updateAccountSmsCount(String account, int chargePoints) {
        final McblRequest request = this.getNewMcblRequest();
        request.setAcctNo(account);
        request.setMsgCount(String.valueOf(chargePoints));
        return this.sendToMcblApi("updateCustomerAlerts", request);
    }

    private void syncTransactions() {
        this.logToConsole("Entered process routine");
        try {
            final String lastMsgId = loadPtidFromFile();
            // A non-numeric McblFetchBatchSize throws here and is caught by the outer catch, so
            // the whole pass is skipped and the ptid file is left unchanged.
            final int mcblFetchBatchSize = Integer.parseInt(getProperty("McblFetchBatchSize", "500"));
            final McblRequest request = this.getNewMcblRequest();
            request.setMsg_id(lastMsgId);
            request.setMax_rows(String.valueOf(mcblFetchBatchSize));
            final McblResponse response = this.sendToMcblApi("getAlerts", request);
            // On any code other than 00 the method returns before the ptid file is touched, so the
            // same range is requested again next pass.
            if (!StringUtils.equalsIgnoreCase("00", response.getResponseCode())) {
                this.logToConsole("Failed to fetch transactions from Mcbl Rubikon: " + response.getResponseTxt());
                return;
            }

            // A missing alerts_list means a successful call with nothing to process.
            if (response.getAlerts_list() == null) return;

            for (McblSms mcblSms : response.getAlerts_list()) {
                try {
                    queueThisMcblTransactionDetails(mcblSms);
                } catch (Exception e) {
                    e.printStackTrace(getContext().getErrorStream());
                    // The later alerts wait for the next pass, so the ptid stays before this one.
                    break;
                }
            }

            // Writes only a digits-only id. Before any alert has been queued currentPtid is null
            // and the file keeps its old value.
            if (NumberUtils.isDigits(this.getCurrentPtid())) this.updatePtidFile(this.getCurrentPtid());
            this.logToConsole("" + this.getCurrentTransactionsCache().size() + " Transactions processed so far ");
        } catch (Exception e) {
            e.printStackTrace(this.getContext().getErrorStream());
        }
    }

    /**
     * Every API call starts from a fresh request that carries the McblVcode and McblVPassword
     * properties.
     */
    private McblRequest getNewMcblRequest() {
        McblRequest request = new McblRequest();
	    request.setvCode(this.getMcblVcode());
	    request.setvPwd(this.getMcblVPassword());
        return request;
    }

    private String getMcblVcode() {
        return getProperty("McblVcode");
    }

    private String getMcblVPassword() {
        return getProperty("McblVPassword");
    }

    private McblResponse sendToMcblApi(String action, McblRequest request) {
        String url = this.getProperty("McblBaseUrl");
        // Adds a slash only when missing: a base ending in "api" becomes "api/getAlerts" for the
        // getAlerts action, and "api/" gives the same result.
        if (!StringUtils.endsWith(url, "/")) url = url + "/";
        url = url + action;

        String payload = JSON.toJSONString(request);
        // Mask the password before writing the payload to the console
        logToConsole("Connecting to " + url + " to send " + StringUtils.replace(payload, request.getvPwd(), "****"));
        HashMap<String, String> headers = new HashMap<>();

        String networkResponse;

        try {
            networkResponse = sendHttpsPostRequestToAddress(url, payload, headers);
        } catch (MoonlightException e) {
            e.printStackTrace(this.getContext().getErrorStream());
            McblResponse errorResponse = new McblResponse();
            errorResponse.setResponseCode("07");
            errorResponse.setResponseTxt("Connect failed " + e.getMessage());
            return errorResponse;
        }

        try {
            // Malformed JSON becomes code 09, so callers always test getResponseCode instead of
            // catching.
            return JSON.parseObject(networkResponse, McblResponse.class);
        } catch (Exception e) {
            McblResponse errorResponse = new McblResponse();
            errorResponse.setResponseCode("09");
            errorResponse.setResponseTxt("Parse failed " + e.getMessage());
            return errorResponse;
        }
    }

    /**
     * Handles one alert. It auto-subscribes the account, then queues a chargeable or unchargeable
     * SMS. Only after both steps does it mark the alert as processed and raise currentPtid.
     */
    private void queueThisMcblTransactionDetails(McblSms sms) throws Exception {
        try {
            // The key joins account, trimmed name and row id with no separator. For example,
            // "1001", " A B " and "45" give "1001A B45".
            String CacheString = sms.getACCT_NO() + StringUtils.trim(sms.getCUSTOMER_NAME()) + StringUtils.trim(String.valueOf(sms.getROW_ID()));

            // A repeated alert returns here without touching the cache or currentPtid.
            if (getCurrentTransactionsCache().containsKey(CacheString)) return;

            // A null result marks the phone as unusable; both the auto-sub branch and the queue
            // branch test for it.
            String CorrectedPhone = Utils.correctPhone(sms.getPHONE_NO());

            try {
                // The alias is the first space-separated word of the name. A null name throws
                // here, but the inner catch only logs it and queuing continues.
                String alias = sms.getCUSTOMER_NAME().split(" ")[0];
                if (CorrectedPhone != null) {
                    String auto_sub_query = "CALL AccountAutoSub('" + Utils.escapeLine(sms.getACCT_NO()) + "', '" + Utils.escapeLine(sms.getCUSTOMER_NAME()) + "', '" + Utils.escapeLine(alias) + "', '" + Utils.escapeLine(CorrectedPhone) + "')";
                    this.logToConsole(" Auto Sub / Update in progress " + sms.getACCT_NO() + "/" + sms.getCUSTOMER_NAME() + "/" + alias + "/" + CorrectedPhone);

                    // Auto subscription defaults to on when ENABLEAUTOSUBSCRIPTION is absent.
                    if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEAUTOSUBSCRIPTION", "YES"))) {
                        this.logToConsole("1");
                        executeDbUpdateNoResults(auto_sub_query);
                        this.logToConsole("2");
                    } else this.logToConsole("Auto subscription is not enabled...skipping AutoSub");

                } else {
                    this.logToConsole(" Auto Sub / Update skipped due to incorrect phone:" + sms.getPHONE_NO());
                }
            } catch (Exception e) {
                // An auto-sub failure is logged and swallowed, so it never blocks the SMS queuing
                // below.
                this.logToConsole(" ######### Auto subscription failed. " + e.getMessage());
            }


            // Only CHARGEABLE "N", in any case, is unchargeable; null or any other value goes down
            // the chargeable path.
            if (CorrectedPhone == null) {
                this.logToConsole("Skipping Sms queue for invalid phone " + sms.getPHONE_NO());
            } else if (StringUtils.equalsIgnoreCase("N", sms.getCHARGEABLE())) {
                queueUnchargeable(CorrectedPhone, sms);
            } else {
                queueChargeable(CorrectedPhone, sms);
            }
            // Also reached for an invalid phone, so such alerts count as processed. An exception
            // before this line leaves the cache and ptid unchanged, and the rethrow makes
            // syncTransactions stop the batch.
            this.getCurrentTransactionsCache().put(CacheString, CacheString);
            this.setCurrentPtid(String.valueOf(sms.getROW_ID()));
        } catch (Exception ex) {
            this.logToConsole("An error occured while importing a transaction. " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Queues a billed SMS against the account's subscription. It increments monthlySmsCount and
     * calls addAccountCharge for that account.
     */
    private void queueChargeable(String correctedPhone, McblSms message) throws SQLException, MoonlightException {
        CachedRowSet dbResult = this.getDbResult("select * from subscriptions where account = '" + Utils.escapeLine(message.getACCT_NO()) + "' limit 1");
        // A missing subscription returns quietly, and the caller still marks the alert as
        // processed.
        if (dbResult.size() == 0) {
            this.logToConsole("CRITICAL: Subscription not found while processing message");
            return;
        }

        dbResult.next();
        // Sending stops once the count reaches the quota: with a count of 10 and a quota of 10, no
        // SMS is queued.
        if (dbResult.getInt("monthlySmsCount") >= dbResult.getInt("monthlySmsQuota")) {
            this.logToConsole("Account " + message.getACCT_NO() + " has no credits left for this month");
            return;
        }

        Entity_Smsqueue sms = new Entity_Smsqueue();
        sms.setMessageText(message.getSMS_MESSAGE());
        sms.setAddress1(correctedPhone);
        sms.setAddress2("");
        sms.setRemoteSyncStatus(0);
        sms.setCreationTime(new Date());
        sms.setDeliveryStatus("PENDING");
        sms.setStatus("PENDING");
        // The hash input includes the current time, phone and text, and the "CH-" prefix keeps it
        // apart from the "UNCH-" ids.
        sms.setMessageId(Utils.md5(new Date().toString() + sms.getCreationTime() + sms.getAddress1() + "CH-" + message.getSMS_MESSAGE() + sms.getId()));
        sms.setSubscriptionId(dbResult.getLong("id"));
        sms.setTransactionId("chargeable");
        this.saveEntity(sms);
        // Increments the count straight after saving, so the next alert for the same account sees
        // the new total in the quota check.
        this.executeDbUpdateNoResults("UPDATE subscriptions SET monthlySmsCount=monthlySmsCount+1,lastSmsDate=now() where id='" + dbResult.getString("id") + "' limit 1");
        this.executeDbUpdateNoResults("CALL addAccountCharge('" + Utils.escapeLine(message.getACCT_NO()) + "')");
    }

    /**
     * No subscription lookup or quota check is made here. The SMS is stored with subscription id
     * 0, and then the alert is reported back as sent.
     */
    private void queueUnchargeable(String phone, McblSms message) throws MoonlightException {
        Entity_Smsqueue sms = new Entity_Smsqueue();
        sms.setMessageText(message.getSMS_MESSAGE());
        sms.setAddress1(phone);
        sms.setAddress2("");
        sms.setRemoteSyncStatus(0);
        sms.setCreationTime(new Date());
        sms.setDeliveryStatus("PENDING");
        sms.setStatus("PENDING");
        sms.setMessageId(Utils.md5(new Date().toString() + sms.getCreationTime() + sms.getAddress1() + "UNCH-" + message.getSMS_MESSAGE() + sms.getId()));
        sms.setSubscriptionId(Long.valueOf("0"));
        sms.setTransactionId("unchargeable");

        this.saveEntity(sms);
        this.flagProcessedUnchargeableMessage(message);
    }

    /**
     * Reports the row id with status "S" via updateBankAlerts. The response is not inspected, and
     * any exception is only printed, so the queued SMS stays queued whatever the outcome.
     */
    private void flagProcessedUnchargeableMessage(McblSms message) {
        try {
            McblRequest request = this.getNewMcblRequest();
            request.setMsg_id(message.getROW_ID());
            request.setStatus("S");
            this.sendToMcblApi("updateBankAlerts", request);
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }
    }

	/**
	 * Overwrites last.ptid with the bare id and no newline, which is the form loadPtidFromFile
	 * reads back. A write failure propagates to syncTransactions' outer catch.
	 */
	public void updatePtidFile(String ptid) throws Exception {
        PrintStream FileStream = new PrintStream(new FileOutputStream("last.ptid"));
        FileStream.print(ptid);
        FileStream.close();
    }

    public String getCurrentPtid() {
        return currentPtid;
    }

    /**
     * Accepts only digit strings. The first value is taken, and afterwards only larger ones
     * replace it: from "120", an input of "99" is ignored and "130" is kept.
     */
    public void setCurrentPtid(String currentPtid) {
        if (currentPtid == null) return;
        if (!NumberUtils.isDigits(currentPtid)) return;

        if (this.currentPtid == null) this.currentPtid = currentPtid;

        // More digits than a long can hold make Long.valueOf throw NumberFormatException.
        if (Long.valueOf(currentPtid) > Long.valueOf(this.currentPtid)) this.currentPtid = currentPtid;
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

    @Override
    public void setServiceRules() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getContext().getOutputStream().println(Utils.currentDate() + " ### MCBL Rubikon integration service is now starting.");
                while (isServiceEnabled()) {
                    try {
                        // A date or license error pauses 7 seconds and retries without syncing
                        // anything.
                        if (getContext().getSystemProperties().isDateError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check system date!!");
                            Thread.sleep(7000);
                            continue;
                        }

                        if (getContext().getSystemProperties().isLicenseError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check or update License!!");
                            Thread.sleep(7000);
                            continue;
                        }

                        if (!checkTimeInterval()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "####### Current times is black listed, sleep for 30 minutes");
                            // 1800000 ms is 30 minutes, and the hour is rechecked only after this
                            // sleep, so syncing can begin up to 30 minutes after the window opens.
                            Thread.sleep(1800000);
                            continue;
                        }

                        syncTransactions();

                        // Checked after every transaction pass, so inside an 18-19 window
                        // syncCharges runs on each loop iteration; rows already zeroed drop out of
                        // its query.
                        if (checkChargesTimeInterval()) {
                            getContext().getOutputStream().println(Utils.currentDate() + " ### Updating charges into equinox.");
                            syncCharges();
                        }

                        // SybaseIdleTime is in milliseconds and defaults to 5000. A non-numeric
                        // value throws and ends in the 7-second pause below.
                        Thread.sleep(Integer.parseInt(getContext().getSystemProperties().getProperty("SybaseIdleTime", "5000")));
                    } catch (Exception ex) {
                        // Any exception from the body, including an interrupted sleep, is printed
                        // and followed by a 7-second pause. The loop then continues while the
                        // service is enabled.
                        ex.printStackTrace(getContext().getErrorStream());
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }

                getContext().getOutputStream().println(Utils.currentDate() + " ### MCBL Rubikon Integration service is now exiting.");
            }
        };

        this.setServiceRunnable(runnable);
    }

    /**
     * fastjson fills this from the API reply by property name. Code "00" means success, and
     * sendToMcblApi makes codes 07 and 09 locally.
     */
    public static class McblResponse {
        private String responseTxt;
        private String responseCode;
        private ArrayList<McblSms> alerts_list;

        public String getResponseTxt() {
            return responseTxt;
        }

        public void setResponseTxt(String responseTxt) {
            this.responseTxt = responseTxt;
        }

        public String getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public ArrayList<McblSms> getAlerts_list() {
            return alerts_list;
        }

        public void setAlerts_list(ArrayList<McblSms> alerts_list) {
            this.alerts_list = alerts_list;
        }
    }

    /**
     * One alert row from getAlerts. ROW_ID is the string used for the ptid and the dedup key, and
     * SENDER is not read in this class.
     */
    public static class McblSms {
        private String ROW_ID;
        private String ACCT_NO;
        private String PHONE_NO;
        private String SMS_MESSAGE;
        private String CHARGEABLE;
        private String CUSTOMER_NAME;
        private String SENDER;

        public String getROW_ID() {
            return ROW_ID;
        }

        public void setROW_ID(String ROW_ID) {
            this.ROW_ID = ROW_ID;
        }

        public String getACCT_NO() {
            return ACCT_NO;
        }

        public void setACCT_NO(String ACCT_NO) {
            this.ACCT_NO = ACCT_NO;
        }

        public String getPHONE_NO() {
            return PHONE_NO;
        }

        public void setPHONE_NO(String PHONE_NO) {
            this.PHONE_NO = PHONE_NO;
        }

        public String getSMS_MESSAGE() {
            return SMS_MESSAGE;
        }

        public void setSMS_MESSAGE(String SMS_MESSAGE) {
            this.SMS_MESSAGE = SMS_MESSAGE;
        }

        public String getCHARGEABLE() {
            return CHARGEABLE;
        }

        public void setCHARGEABLE(String CHARGEABLE) {
            this.CHARGEABLE = CHARGEABLE;
        }

        public String getCUSTOMER_NAME() {
            return CUSTOMER_NAME;
        }

        public void setCUSTOMER_NAME(String CUSTOMER_NAME) {
            this.CUSTOMER_NAME = CUSTOMER_NAME;
        }

        public String getSENDER() {
            return SENDER;
        }

        public void setSENDER(String SENDER) {
            this.SENDER = SENDER;
        }
    }

    /**
     * One body type serves every action. getAlerts sets msg_id and max_rows, updateCustomerAlerts
     * sets acctNo and msgCount, and updateBankAlerts sets msg_id and status.
     */
    public static class McblRequest {
        private String vPwd;
        private String msg_id;
        private String max_rows;
	    private String acctNo;
	    private String msgId;
	    private String status;
	    private String vCode;
	    private String msgCount;

	    public String getvCode() {
		    return vCode;
	    }

	    public void setvCode(String vCode) {
		    this.vCode = vCode;
	    }

	    public String getvPwd() {
            return vPwd;
        }

	    public void setvPwd(String vPwd) {
            this.vPwd = vPwd;
        }

        public String getMsg_id() {
            return msg_id;
        }

	    public void setMsg_id(String msg_id) {
            this.msg_id = msg_id;
        }

        public String getMax_rows() {
            return max_rows;
        }

	    public void setMax_rows(String max_rows) {
            this.max_rows = max_rows;
        }

	    public String getAcctNo() {
		    return acctNo;
	    }

	    public void setAcctNo(String acctNo) {
		    this.acctNo = acctNo;
	    }

	    public String getMsgId() {
			return msgId;
	    }

	    public void setMsgId(String msgId) {
		    this.msgId = msgId;
	    }

	    public String getStatus() {
			return status;
	    }

	    public void setStatus(String status) {
		    this.status = status;
	    }

	    public void setMsgCount(String msgCount) {
		    this.msgCount = msgCount;
	    }

	    public String getMsgCount() {
			return msgCount;
	    }
    }
}
