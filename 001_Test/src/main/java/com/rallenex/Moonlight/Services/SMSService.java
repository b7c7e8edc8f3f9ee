/*
 * Sends queued SMS rows from the smsQueue table to an HTTP gateway, one pooled job per message,
 * driven by a background polling loop. setServiceRules installs a runnable that, while the service
 * is enabled and no date or license error is flagged, calls processMessages and then sleeps 5
 * seconds, or 7 after a flag or an error. processMessages reads up to thisSessionLimit PENDING
 * rows, optionally drops recipients missing from a white list, throttles on the shared running-job
 * counter and passes each row to spawnHttpThread. Each job moves its row to SENDING and then to
 * SENT, back to PENDING with a higher retryCount, or to FAILED. checkSmsLimit, when called, reads
 * the stored counters and resets thisSessionLimit to the remaining allowance.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SMS;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.helpers.HLB;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.sql.rowset.CachedRowSet;

/**
 * The polling thread and the pooled sender jobs share this instance; only the job counter is
 * guarded, through its synchronized accessors.
 */
@SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
public class SMSService extends LocalService {

    //<editor-fold defaultstate="collapsed" desc="INSTANCE VARIABLES">
    Integer smsCount;
    /**
     * Set only by checkSmsLimit, from the decrypted smsCount column.
     */
    Integer smsSentSoFar;
    /**
     * Used as the LIMIT of the pending-row query; it starts at 10000 and checkSmsLimit replaces it
     * with limit minus sent, e.g. 5000 - 4200 = 800.
     */
    Integer thisSessionLimit;

   

    // <editor-fold defaultstate="collapsed" desc="Throttling Private Variables">
    private Integer smsThreadsRunning = 0;
    /**
     * Used as a set: each key maps to itself and holds a phone in the form Utils.correctPhone
     * returns; it stays null until loadWhiteListedPhones runs.
     */
    HashMap<String, String> whiteListedPhones;

    // </editor-fold>
    public SMSService(MoonlightContext m, HLB bridge) {
        super(m, bridge);
        thisSessionLimit = 10000;
        // With no context, or no system properties, the service is left disabled and the
        // constructor stops here.
        if (m == null) {
            this.setServiceEnabled(false);
            return;
        }
        if (m.getSystemProperties() == null) {
            this.setServiceEnabled(false);
            return;
        }
        // Otherwise the enabled state follows the sendSms property.
        this.setServiceEnabled(m.getSystemProperties().isSendSms());
    }
    
    
    
    
    /**
     * Rebuilds the map from the pipe-separated WHITE_LISTED_RECIPIENTS setting; clearing it first
     * means entries removed from the setting stop matching on the next reload.
     */
    public void loadWhiteListedPhones(){
        if(whiteListedPhones==null)
            whiteListedPhones = new HashMap<String,String>();
        whiteListedPhones.clear();
        
        String whiteListedSetting = getContext().getSystemProperties().getProperty("WHITE_LISTED_RECIPIENTS", "");
        // split takes a regex, so the pipe is escaped; " 0772000000|0701000000 " gives two
        // entries, each trimmed and then normalised by correctPhone.
        String [] split = whiteListedSetting.split("\\|");
        for(String s:split){
            s = Utils.correctPhone(s.trim());
            // Entries that correctPhone turns into null are left out of the map.
            if(s==null)
                continue;
            whiteListedPhones.put(s, s);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="THREADED METHODS">
    public void spawnHttpThread(final SMS sms) {

        Runnable smsSenderRunnable = new Runnable() {
            @Override
            public void run() {

                // The counter rises only once the job actually runs, so jobs still waiting in the
                // pool are not counted by the throttle.
                SMSService.this.increaseSmsThreadsRunning();
                String url = getContext().getSystemProperties().getProperty("smsServerurl");

                String PostResponseText = null;


                //mark the message as being sent
                if (!executeDbUpdateNoResults("UPDATE smsQueue SET status='SENDING',dispatchTime=now() where id=" + sms.getId() + " " +
                        " LIMIT 1")) {
                    // If the row can't be marked SENDING, nothing is sent, the row keeps its
                    // status and the counter is restored before returning.
                    logToConsole("Failed to enter send mode: ");
                    SMSService.this.decreaseSmsThreadsRunning();
                    return;
                }
                
                try {
                    //lets prepend the phone with the correct country code
                    String address = sms.getAddress1();
                    // Replaces the first character of the stored address with the country code, e.g.
                    // 0772000000 becomes 256772000000 with the default. The address must therefore
                    // hold at least one character; a row with an empty one is marked FAILED.
                    address = getContext().getSystemProperties().getProperty("DEFAULT_SMS_COUNTRY_CODE","256") + address.substring(1);
                    // The prefix is added to the SMS object itself, before encoding, so the SENT
                    // log line below shows the prefixed text.
                    sms.setText(getContext().getSystemProperties().getProperty("SMS_PREPEND_TEXT","") + sms.getText());
                    String msg;

                    try {
                        // Encoded as UTF-8 form data so spaces, ampersands and newlines can travel
                        // in the query string.
                        msg = URLEncoder.encode(sms.getText(), "UTF-8");
                    } catch (Exception ex) {
                        ex.printStackTrace(getContext().getErrorStream());
                        logToConsole("Failed to encode URI data: " + ex.getMessage());

                        // An encoding failure counts as a temporary one: the row returns to
                        // PENDING with retryCount raised, so a later round picks it up again.
                        executeDbUpdateNoResults("UPDATE smsQueue SET `status`='PENDING', `retryCount`=`retryCount`+1, `deliveryStatus`='TEMP FAIL-" +
                                Utils.escapeLine(ex.getMessage()) + "', deliveryTime=now() where id=" + sms.getId() +
                                "  LIMIT 1");
                        SMSService.this.decreaseSmsThreadsRunning();
                        return;
                    }

                    //Build our url string
                    url += "&" + getContext().getSystemProperties().getProperty("addressVariable") + "=" + address +
                            "&" + getContext().getSystemProperties().getProperty("messageVariable") + "=" + msg;

                    //check if we are to do delivery reporting
                    if ("YES".equals(getContext().getSystemProperties().getProperty("DELIVERYREPORTPROCESSING", "NO"))) {
                        // Matched case-sensitively here. Any exception in this block, including a
                        // DELIVERYREPORTSERVICE value that java.net.URL can't parse, is printed
                        // and the message goes out without the delivery-report parameters.
                        try {
                            //add MsgId and dlrReport
                            String dlrString = getContext().getSystemProperties().getProperty("DELIVERYREPORTSERVICE") +
                                    "&messageId=" + sms.getMessageId();

                            //validates the delivery report service URL
                            new URL(getContext().getSystemProperties().getProperty("DELIVERYREPORTSERVICE"));
                            // The whole report URL, with its messageId, is encoded so that its own
                            // ampersands stay inside the single dlr-url parameter.
                            url += "&dlr-mask=15&dlr-url=" + URLEncoder.encode(dlrString, "UTF-8");
                        } catch (Exception ex) {
                            ex.printStackTrace(getContext().getErrorStream());

                        }

                    }
                    // The send counts as successful only when the response text contains
                    // "delivery"; any other reply goes to the retry rule.
                    try {

                        //Send data to URL
                        PostResponseText = Utils.sendHttpGetRequest(getContext(), url).getReturnMessage();


                        //GOT HERE, CHECK IF THERE WAS A SERVER HICCUP
                        if (PostResponseText.contains("delivery")) {

                            //log sent message
                            executeDbUpdateNoResults("UPDATE smsQueue SET status='SENT', deliveryStatus='" +
                                    Utils.escapeLine(PostResponseText) + "', deliveryTime=now() WHERE id=" + sms.getId() + " " +
                                    " LIMIT 1");

                            //everything went on OK
                            logToConsole("SENT [" + address + "]=>" + sms.getText().replaceAll("\n", " "));

                        } else {

                            // Both values are strings parsed here: retryCount 3 against a limit of
                            // 3 marks the row FAILED, 2 puts it back to PENDING with retryCount 3.
                            // A non-numeric value throws again in the handler below and ends in
                            // the outer FAILED branch.
                            if (Integer.parseInt(sms.getRetryCount())>=Integer.parseInt(getContext().getSystemProperties().getSmsRetries())) {
                                //if we have exceeded the retries, we update status accordingly
                                executeDbUpdateNoResults("UPDATE smsQueue SET status='FAILED', deliveryStatus='" +
                                        Utils.escapeLine(PostResponseText) + "', deliveryTime=now() WHERE id=" + sms.getId() + " " +
                                        " LIMIT 1");
                                logToConsole("Message abandoned due to exceeding retry count");
                            
                            } else {
                                //otherwise, we update the retry count plus one
                                executeDbUpdateNoResults("UPDATE smsQueue SET `status`='PENDING', `retryCount`=`retryCount`+1, `deliveryStatus`='TO " +
                                        "BE RETRIED', deliveryTime=now() where id=" + sms.getId() +
                                        "  LIMIT 1");
                                logToConsole("Temp failure " + PostResponseText);
                            }
                        }

                    } catch (Exception ex) {


                        // A read timeout after the request was written is taken as delivered, so
                        // the row is marked SENT rather than retried.
                        if (ex.getMessage() != null && ex.getMessage().contains("Read timed out")) {

                            logToConsole("Read timed out while sending; Assuming sent");
                            executeDbUpdateNoResults("UPDATE smsQueue SET status='SENT', deliveryStatus='SENT', deliveryTime=now() WHERE id=" + sms.getId() + " " +
                                    " LIMIT 1");

                        } else {

                            ex.printStackTrace(getContext().getErrorStream());


                            // Every other send error follows the same retry rule as an
                            // unrecognised reply.
                            if (Integer.parseInt(sms.getRetryCount())>=Integer.parseInt(getContext().getSystemProperties().getSmsRetries())) {
                                //if we have exceeded the retries, we update status accordingly
                                executeDbUpdateNoResults("UPDATE smsQueue SET status='FAILED', deliveryStatus='" +
                                        Utils.escapeLine(PostResponseText) + "', deliveryTime=now() WHERE id=" + sms.getId() + " " +
                                        " LIMIT 1");
                            } else {
                                //otherwise, we update the retry count plus one
                                executeDbUpdateNoResults("UPDATE smsQueue SET `status`='PENDING', `retryCount`=`retryCount`+1, `deliveryStatus`='TO " +
                                        "BE RETRIED', deliveryTime=now() where id=" + sms.getId() +
                                        "  LIMIT 1");
                            }
                        }
                    }
                } catch (RuntimeException ex) {
                    // A row that can't be sent at all, e.g. one with an empty address, is marked
                    // FAILED, so it doesn't stay SENDING; the counter is lowered below.
                    ex.printStackTrace(getContext().getErrorStream());
                    executeDbUpdateNoResults("UPDATE smsQueue SET status='FAILED', deliveryStatus='" +
                            Utils.escapeLine(String.valueOf(ex)) + "', deliveryTime=now() WHERE id=" + sms.getId() + " " +
                            " LIMIT 1");
                }

                // Reached after every path that didn't return early; the early returns lower the
                // counter themselves.
                SMSService.this.decreaseSmsThreadsRunning();

            }
        };

        // The runnable is handed to spawnJob, and this method returns without waiting for the
        // send.
        spawnJob(smsSenderRunnable);



    }

    // </editor-fold>
    public void processMessages() throws Exception {

        // Checked on every round, so clearing sendSms stops new sends even while the loop keeps
        // running.
        if (!getContext().getSystemProperties().isSendSms()) {
            logToConsole("SMS service is not enabled");
            return;
        }

        // Rows with fewer retries come first, oldest first within each retry count.
        CachedRowSet executeQuery = this.getDbResult("SELECT * FROM smsQueue WHERE status='PENDING'  ORDER BY retryCount, creationTime LIMIT " + thisSessionLimit.toString() + "");
        if (executeQuery.size() == 0) {
            if ("ALL".equals(getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL"))) {
                logToConsole("No SMSs pending sending");
            }
        } else {
            logToConsole("Processing " + executeQuery.size() + "SMS" + (executeQuery.size() > 1 ? "s" : ""));
            double percentageSmsThreadsRunning = 0;
            
            
            //check if we have a white list
            if("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("USE_SMS_WHITELIST","NO"))){
                // The white list is reloaded on each round that has pending rows, so changes to
                // the setting apply without a restart.
                logToConsole("White list mode, load white list database");
                loadWhiteListedPhones();
                logToConsole("White list db loaded, " + whiteListedPhones.size() + " phonese loaded");
                
            }

            // The cursor starts before the first row; only a non-throttled pass advances it, so
            // each row is handled once and the loop ends after the last.
            while (!executeQuery.isLast()) {

                // Share of the pool's maximum size taken by sender jobs, floored: 19 of 20 gives
                // 95 and waits one second without advancing, while 18 of 20 gives exactly 90 and
                // goes ahead.
                percentageSmsThreadsRunning = Math.floor(((double) (getSmsThreadsRunning().intValue()) / (double) (getContext().getThreadPool().getMaximumPoolSize())) * 100);
                if (percentageSmsThreadsRunning > 90) {

                    logToConsole("SMS Service Throttling currently running (" + getSmsThreadsRunning() + "; " + percentageSmsThreadsRunning + "%).. Waiting for some running jobs to complete");
                    Thread.sleep(1000);
                } else {
                    executeQuery.next();
                    
                     //if we are using whitelisting, test to check if its alright
                    if("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("USE_SMS_WHITELIST", "NO"))){
                        
                        // The raw address1 value is looked up, so it matches only when it is
                        // stored in the form correctPhone produces.
                        if (!whiteListedPhones.containsKey(executeQuery.getString("address1"))){
                             logToConsole("Recipient " + executeQuery.getString("address1") + " is not in white list database. Skipping");
                             // Marking the row SKIPPED keeps it out of later PENDING queries.
                             executeDbUpdateNoResults("UPDATE smsQueue SET status='SKIPPED', deliveryStatus='SKIPPED', deliveryTime=now() WHERE id=" + executeQuery.getString("id") + " " +
                                    " LIMIT 1");
                             continue;
                            
                        }
                        
                                
                                
                    }



                    //Upload the message and send it
                    this.spawnHttpThread(new SMS(executeQuery.getString("id"), executeQuery.getString("messageText"), executeQuery.getString("address1"), executeQuery.getString("address2"), executeQuery.getString("retryCount"), executeQuery.getString("messageId")));



                }
            }
            logToConsole("SMS Processing finished");
        }
    }

    public boolean checkSmsLimit() throws Exception {
        // MySQL DES_DECRYPT, keyed by the configured encryption key, decodes the sent count, the
        // limit and the stored date from the COUNT and CONTROL rows.
        String smsLimit = "SELECT DES_DECRYPT(smsCount, '" + getContext().getSystemProperties().getEncKey() + "') as smsCount, DES_DECRYPT(smsLimit, '" + getContext().getSystemProperties().getEncKey() + "') as smsLimit, DES_DECRYPT(dateToDate, '" + getContext().getSystemProperties().getEncKey() + "') as dateToDate FROM countInfo, controlInfo WHERE countInfo.`key`='COUNT' AND controlInfo.`key`='CONTROL' LIMIT 1";
        CachedRowSet rs = this.getDbResult(smsLimit);

        Integer smsMax;
        String dateToDate;
        // The result of next() isn't checked; if there is no row, the getters below throw and the
        // method returns false.
        rs.next(); //this should be a unique select
        try {
            smsSentSoFar = rs.getInt("smsCount");
            smsMax = rs.getInt("smsLimit");
            dateToDate = rs.getString("dateToDate");
            thisSessionLimit = smsMax - smsSentSoFar;
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            logToConsole("Error extracting Counter info. Refer to Technical team");
            return false;
        }
        // A limit of 0 means no cap, so only a non-zero limit can block sending.
        if (smsSentSoFar >= smsMax && smsMax != 0) {
            logToConsole("LICENSE WARNING::SMS LIMIT REACHED!\nMaximum  limit imposed by your current license has been reached.\nPlease obtain new license.");
            return false;
        }
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String today = formatter.format(date);

        //lets compare the dates
        if (dateToDate.compareTo(today) > 0) {
            logToConsole("DATE WARNING::Date check failed. Have you turned back the system clock to beat license?");
            return false;
        }

        return true;

    }

    /**
     * All four accessors lock the same instance, so increments and decrements from different pool
     * threads are not lost.
     */
    public synchronized void increaseSmsThreadsRunning() {
        smsThreadsRunning = smsThreadsRunning.intValue() + 1;

    }

    public synchronized void decreaseSmsThreadsRunning() {
        smsThreadsRunning = smsThreadsRunning.intValue() - 1;
    }

    public synchronized Integer getSmsThreadsRunning() {
        return smsThreadsRunning;
    }

    public synchronized void setSmsThreadsRunning(Integer smsThreadsRunning) {
        this.smsThreadsRunning = smsThreadsRunning;
    }

    @Override
    public void setServiceRules() {
        Runnable SMS_Runnable = new Runnable() {
            @Override
            public void run() {
                getContext().getOutputStream().println(Utils.currentDate() + " ### SMS service is now starting.");
                // The loop ends once the service is disabled, after finishing the current pass or
                // sleep.
                while (isServiceEnabled()) {

                    try {
                        // A date or license error blocks processing for as long as the flag stays
                        // set, with a 7-second wait between checks.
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

                        processMessages();

                        //pause before the next round
                        Thread.sleep(5000);

                    } catch (Exception ex) {
                        // Any exception from processMessages, database errors included, is printed
                        // and the loop waits 7 seconds and goes on instead of ending.
                        ex.printStackTrace(getContext().getErrorStream());
                        
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException ex1) {
                        }

                    }
                }
                getContext().getOutputStream().println(Utils.currentDate() + " ### SMS Serviceis now exiting.");
            }
        };
        // Only registers the runnable; starting it is left to the LocalService machinery.
        setServiceRunnable(SMS_Runnable);
        
    }
    //</editor-fold>
}
