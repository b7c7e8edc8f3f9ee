/*
 * Copies custom SMS messages from the customMessages table into smsQueue, polling every 30 seconds
 * while the module is enabled. processMaturedMessages handles one-off rows whose scheduleDate has
 * passed. It normalises each recipient line, inserts one queue row per valid phone in a single
 * transaction, and then deactivates the message. processRepeatedMessages handles rows marked R
 * whose nextRepeatProcessTime is due. It checks today against okDays, sends only when the stored
 * next time falls on today's day of month, and moves nextRepeatProcessTime to the next entry of
 * sendTimes, either later today or the first entry tomorrow. The loop in setServiceRules runs the
 * two jobs in that order on each pass.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.OperationReturn;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.helpers.HLB;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.sql.rowset.CachedRowSet;

import org.apache.commons.lang3.time.DateUtils;

public class MaturedMessagesService extends LocalService {

    public MaturedMessagesService(MoonlightContext m, HLB bridge) {
        super(m, bridge);
        // The module runs only when ENABLEMATUREDMESSAGESMODULE equals YES, ignoring case; it is
        // off when the property is absent.
        shouldRunService = "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEMATUREDMESSAGESMODULE", "NO"));
    }

    @Override
    public void setServiceRules() {
        Runnable MaturedMessagesRunnable = new Runnable() {

            public void run() {
                getContext().getOutputStream().println(Utils.currentDate() + " ### Matured messages service is now starting.");
                while (isServiceEnabled()) {
                    try {

                        if (getContext().getSystemProperties().isDateError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check system date!!");
                            Thread.sleep(7000);
                            continue;
                        }
                        // Date errors and license errors both retry after 7 s; a completed pass
                        // waits 30 s.
                        if (getContext().getSystemProperties().isLicenseError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check or update License!!");
                            Thread.sleep(7000);
                            continue;
                        }

                        processMaturedMessages();
                        processRepeatedMessages();

                        Thread.sleep(30000);
                    } catch (Exception ex) {
                        ex.printStackTrace(getContext().getErrorStream());
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
                getContext().getOutputStream().println(Utils.currentDate() + " ### MATURED MESSAGES Service is now exiting.");
            }
        };
        setServiceRunnable(MaturedMessagesRunnable);
    }

    public void processMaturedMessages() throws SQLException {
        // The query selects active one-off messages whose schedule time has passed and that have
        // not yet been processed; repeating messages (R) are left to processRepeatedMessages.
        CachedRowSet MaturedMessages = getDbResult("SELECT * FROM customMessages WHERE active=1 AND scheduleDate<now() and processed=0 and scheduleIndicator<>'R'");

        if (MaturedMessages.size() == 0) {
            if ("ALL".equals(getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL"))) {
                logToConsole("No Matured Messages to process");
            }
            return;
        }

        while (MaturedMessages.next()) {
            logToConsole("Processing message " + MaturedMessages.getString("id"));
            // receipientAccounts holds one recipient per line.
            String[] Recipients = MaturedMessages.getString("receipientAccounts").split("\n");
            ArrayList queryList = new ArrayList();

            for (String Recipient : Recipients) {

                // correctPhone returns null for a number it cannot use; that recipient is logged
                // and skipped, and the others are still queued.
                String Recpt = Utils.correctPhone(Recipient);

                if (Recpt == null) {
                    logToConsole("SMS won't be queued due to invalid phone " + Recipient);
                    continue;
                }

                String msgText = MaturedMessages.getString("smsText");
                // The id hashes the phone, the text, the current time and a random float, so
                // repeated sends of the same text to the same phone get different ids. The same
                // value fills both messageId and transactionId.
                String msgId = Utils.md5(Recpt + msgText + new Date().toString() + new Random().nextFloat());
                String Q = "INSERT INTO smsQueue (messageId, address1, address2, messageText, status, creationTime, subscriptionId, transactionId) VALUES ('" + msgId + "', '" + Recpt + "', '', '" + Utils.escapeLine(msgText) + "', 'PENDING', now(), 0, '" + msgId + "')";

                queryList.add(Q);
            }
            String[] batchQueries = new String[queryList.size()];
            batchQueries = (String[]) queryList.toArray(batchQueries);

            OperationReturn ExecuteUpdatesAsTransaction = executeUpdatesAsTransaction(batchQueries);

            // Return code 0 means the batch committed. Only then is the message set to processed=1
            // and active=0; on failure the row is left unchanged and selected again on the next
            // pass.
            if (ExecuteUpdatesAsTransaction.getReturnCode() == 0) {
                logToConsole("Message " + MaturedMessages.getString("id") + " Processed OK");
                executeDbUpdateNoResults("UPDATE customMessages SET processed=1,dateProcessed=now(),active=0 where id = '" + Utils.escapeLine(MaturedMessages.getString("id")) + "' LIMIT 1");
            } else {
                logToConsole("Message " + MaturedMessages.getString("id") + " Not Processed :" + ExecuteUpdatesAsTransaction.getReturnMessage());
            }
        }
    }

    public void processRepeatedMessages() throws SQLException {
        CachedRowSet repeatedMessages = getDbResult("SELECT * FROM customMessages WHERE active=1 and scheduleIndicator='R' and nextRepeatProcessTime<=now()");

        if (repeatedMessages.size() == 0) {
            if ("ALL".equals(getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL"))) {
                logToConsole("No Repeated Messages to process");
            }
            return;
        }

        while (repeatedMessages.next()) {

            // sendTimes is a comma-separated list. The code treats it as ascending: the first
            // entry is tomorrow's start time, the last entry is the latest allowed time, and the
            // first entry not before now is the next slot.
            String[] SendTimes = repeatedMessages.getString("sendTimes").split(",");
            Calendar cal = Calendar.getInstance();

            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting 1 and mapping 0 to 7 gives
            // Monday=1 through Sunday=7; for example, Wednesday (4) becomes "3".
            String ThisDayIndicator = (cal.get(Calendar.DAY_OF_WEEK) - 1) == 0 ? "7" : (cal.get(Calendar.DAY_OF_WEEK) - 1) + "";

            try {
                // okDays is matched with contains, so a value such as "12345" allows Monday to
                // Friday. On a blocked day nothing is sent, and the next time moves to tomorrow's
                // first send time.
                if (!repeatedMessages.getString("okDays").contains(ThisDayIndicator)) {
                    logToConsole("Today is blacklisted for Recursive message " + repeatedMessages.getString("id"));
                    //update next processing to tommorrow
                    Date Tomorrow = DateUtils.addDays(cal.getTime(), 1);
                    String NextProcessTime = Utils.DB_DATE_FORMAT.format(Tomorrow) + " " + SendTimes[0];
                    executeDbUpdateNoResults("UPDATE customMessages set nextRepeatProcessTime='" + Utils.escapeLine(NextProcessTime) + "' where id = '" + Utils.escapeLine(repeatedMessages.getString("id")) + "' limit 1");
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace(getContext().getErrorStream());
                continue;
            }

            Calendar nextProcessCalendar = Calendar.getInstance();
            nextProcessCalendar.setTime(repeatedMessages.getDate("nextRepeatProcessTime"));

            // Only the day-of-month fields are compared. When they differ, nothing is sent and the
            // message is rescheduled from the current time instead.
            if (cal.get(Calendar.DATE) != nextProcessCalendar.get(Calendar.DATE)) {
                logToConsole("Recursive message " + repeatedMessages.getString("id") + " skipped since next process date is in the past");
                String CurrentTime = Utils.DB_TIME_FORMAT.format(cal.getTime());

                // Times are compared as strings. With sendTimes "09:00:00,17:00:00" and a current
                // time of 18:30:00, the current time sorts after 17:00:00, so the next time
                // becomes tomorrow at 09:00:00.
                if (CurrentTime.compareTo(SendTimes[SendTimes.length - 1]) > 0) {
                    logToConsole("Current time [" + CurrentTime + "] is beyond the max allowed [" + SendTimes[SendTimes.length - 1] + "], set next process time to tomorrow");
                    Date Tomorrow = DateUtils.addDays(cal.getTime(), 1);
                    String NextProcessTime = Utils.DB_DATE_FORMAT.format(Tomorrow) + " " + SendTimes[0];
                    executeDbUpdateNoResults("UPDATE customMessages set lastRepeatProcessTime=now(),nextRepeatProcessTime='" + Utils.escapeLine(NextProcessTime) + "' where id = '" + Utils.escapeLine(repeatedMessages.getString("id")) + "' limit 1");
                } else {

                    // Otherwise the next time is the first slot not earlier than now; at 12:00:00
                    // with the same list, that is 17:00:00 today.
                    for (String SendTime : SendTimes) {
                        if (CurrentTime.compareTo(SendTime) <= 0) {
                            logToConsole("Current time [" + CurrentTime + "] is Just before next slot [" + SendTime + "], set next process time to Next slot");

                            String NextProcessTime = Utils.DB_DATE_FORMAT.format(cal.getTime()) + " " + SendTime;
                            executeDbUpdateNoResults("UPDATE customMessages set lastRepeatProcessTime=now(), nextRepeatProcessTime='" + Utils.escapeLine(NextProcessTime) + "' where id = '" + Utils.escapeLine(repeatedMessages.getString("id")) + "' limit 1");
                            break;
                        }
                    }
                }
                continue;
            }

            logToConsole("Processing Recursive message " + repeatedMessages.getString("id"));
            String[] Recipients = repeatedMessages.getString("receipientAccounts").split("\n");
            // Inserts are joined with ";" into one string and passed to the String form of
            // executeUpdatesAsTransaction, unlike the array batch used for matured messages.
            String UpdateQueries = "";

            for (String Recipient : Recipients) {

                String Recpt = Utils.correctPhone(Recipient);

                if (Recpt == null) {
                    logToConsole("SMS won't be queued due to invalid phone " + Recipient);
                    continue;
                }

                String msgText = repeatedMessages.getString("smsText");
                String msgId = Utils.md5(Recpt + msgText + new Date().toString() + new Random().nextFloat());
                String Q = "INSERT INTO smsQueue (messageId, address1, address2, messageText, status, creationTime, subscriptionId, transactionId) VALUES ('" + msgId + "', '" + Recpt + "', '', '" + Utils.escapeLine(msgText) + "', 'PENDING', now(), 0, '" + msgId + "')";

                UpdateQueries += ("".equals(UpdateQueries) ? Q : ";" + Q);
            }

            OperationReturn ExecuteUpdatesAsTransaction = executeUpdatesAsTransaction(UpdateQueries);

            if (ExecuteUpdatesAsTransaction.getReturnCode() == 0) {
                logToConsole("Message " + repeatedMessages.getString("id") + " Processed OK");
                // processed is reset to 0 and active is left as it is, so the row remains eligible
                // for its next repeat.
                executeDbUpdateNoResults("UPDATE customMessages SET processed=0,dateProcessed=now() where id = '" + Utils.escapeLine(repeatedMessages.getString("id")) + "' LIMIT 1");

                // The rescheduling below mirrors the skipped-date branch, but it uses cal, which
                // was captured before sending.
                String CurrentTime = Utils.DB_TIME_FORMAT.format(cal.getTime());

                if (CurrentTime.compareTo(SendTimes[SendTimes.length - 1]) > 0) {
                    logToConsole("Current time [" + CurrentTime + "] is beyond the max allowed [" + SendTimes[SendTimes.length - 1] + "], set next process time to tomorrow");
                    Date Tomorrow = DateUtils.addDays(cal.getTime(), 1);
                    String NextProcessTime = Utils.DB_DATE_FORMAT.format(Tomorrow) + " " + SendTimes[0];
                    executeDbUpdateNoResults("UPDATE customMessages set lastRepeatProcessTime=now(),nextRepeatProcessTime='" + Utils.escapeLine(NextProcessTime) + "' where id = '" + Utils.escapeLine(repeatedMessages.getString("id")) + "' limit 1");
                } else {
                    for (String SendTime : SendTimes) {
                        if (CurrentTime.compareTo(SendTime) <= 0) {
                            logToConsole("Current time [" + CurrentTime + "] is Just before next slot [" + SendTime + "], set next process time to Next slot");

                            String NextProcessTime = Utils.DB_DATE_FORMAT.format(cal.getTime()) + " " + SendTime;
                            executeDbUpdateNoResults("UPDATE customMessages set lastRepeatProcessTime=now(), nextRepeatProcessTime='" + Utils.escapeLine(NextProcessTime) + "' where id = '" + Utils.escapeLine(repeatedMessages.getString("id")) + "' limit 1");
                            break;
                        }
                    }
                }
            } else {
                // On failure nextRepeatProcessTime is left unchanged, so the message is still due
                // and is retried on the next 30-second pass.
                logToConsole("Message " + repeatedMessages.getString("id") + " Not Processed :" + ExecuteUpdatesAsTransaction.getReturnMessage());
            }
        }
    }

}
