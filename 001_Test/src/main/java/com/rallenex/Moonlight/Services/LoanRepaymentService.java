/*
 * Turns unprocessed rows of the loanTransactions table into loan reminder SMS messages, checking
 * for new rows every thirty minutes while the module is enabled. The constructor reads the enable
 * flag. setServiceRules hands the base class a polling loop that calls processLoanReminders. For
 * each row, processLoanReminders first retires expired alerts. It then picks a template by
 * alertType and fills it through applyMessageTemplate. Finally it queues the text at once or for a
 * later slot, depending on an 08:00–18:00 window. Every row it reaches is set to processed=1, so
 * later passes skip it.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.helpers.HLB;

import java.util.Date;
import java.util.HashMap;

import javax.sql.rowset.CachedRowSet;

public class LoanRepaymentService extends LocalService {

    public LoanRepaymentService(MoonlightContext m, HLB bridge) {
        super(m, bridge);
        // The property must equal YES, ignoring case, for the service to run; when the property is
        // absent, the default NO leaves shouldRunService false.
        shouldRunService = "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLELOANREPAYMENTSMODULE", "NO"));
    }

    @Override
    public String applyMessageTemplate(String Template, HashMap<String, String> map) {
        String Return = Template;

        // The amount is substituted here, before the base template pass; without a txamount entry
        // the placeholder is passed on unchanged to the base class.
        Return = (map.get("txamount") != null) ? Return.replaceAll("\\{TRANSACTIONAMOUNT\\}", map.get("txamount")) : Return;

        return super.applyMessageTemplate(Return, map);
    }

    @Override
    public void setServiceRules() {
        Runnable loanRepaymentsRunnable = new Runnable() {

            public void run() {
                getContext().getOutputStream().println(Utils.currentDate() + " ### Loan alerts service is now starting.");
                // A date error retries after 7 s, while a license error or a completed pass waits
                // 30 * 60000 ms, which is 1,800,000 ms or thirty minutes.
                while (isServiceEnabled()) {
                    try {

                        if (getContext().getSystemProperties().isDateError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check system date!!");
                            Thread.sleep(7000);
                            continue;
                        }
                        if (getContext().getSystemProperties().isLicenseError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check or update License!!");
                            Thread.sleep(30 * 60000);
                            continue;
                        }

                        processLoanReminders();
                        Thread.sleep(30 * 60000);
                    } catch (Exception ex) {
                        ex.printStackTrace(getContext().getErrorStream());
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
                getContext().getOutputStream().println(Utils.currentDate() + " ### LOAN REPAYMENTS Service is now exiting.");
            }
        };
        setServiceRunnable(loanRepaymentsRunnable);
    }

    public void processLoanReminders() throws Exception {
        // Only rows still at processed=0 are read; each row handled below is set to 1, so the next
        // pass does not select it again.
        CachedRowSet loanTransactions = getDbResult("select * from loanTransactions where processed=0");

        if (loanTransactions.size() == 0) {
            if ("ALL".equals(getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL"))) {
                logToConsole("No Repayment transactions to process");
            }
            return;
        }

        Date today = new Date();

        while (loanTransactions.next()) {
            logToConsole("Processing repayment transaction for " + loanTransactions.getString("account"));

            // dueDate is compared as a string with today's date in DB_DATE_FORMAT; a PRIOR alert
            // whose due date sorts before today is closed without sending.
            if ("PRIOR".equals(loanTransactions.getString("alertType")) && loanTransactions.getString("dueDate").compareTo(Utils.DB_DATE_FORMAT.format(today)) < 0) {
                logToConsole("This reminder expired");
                executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid='" + Utils.escapeLine(loanTransactions.getString("ptid")) + "' limit 1");
                continue;
            }

            // A TODAY alert is sent only when dueDate exactly matches today's formatted date; any
            // other date, earlier or later, closes it.
            if ("TODAY".equals(loanTransactions.getString("alertType")) && !loanTransactions.getString("dueDate").equals(Utils.DB_DATE_FORMAT.format(today))) {
                logToConsole("This Today reminder expired");
                executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid='" + Utils.escapeLine(loanTransactions.getString("ptid")) + "' limit 1");
                continue;
            }

            // An ARREAR alert is closed without sending while its due date still sorts after
            // today.
            if ("ARREAR".equals(loanTransactions.getString("alertType")) && loanTransactions.getString("dueDate").compareTo(Utils.DB_DATE_FORMAT.format(today)) > 0) {
                logToConsole("This ARREAR reminder expired");
                executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid='" + Utils.escapeLine(loanTransactions.getString("ptid")) + "' limit 1");
                continue;
            }

            HashMap<String, String> TransactionMap = new HashMap<String, String>();
            // The row's columns are copied into the map so template placeholders can use column
            // names; the puts below add keys or overwrite copied ones.
            Utils.rowToMap(loanTransactions, TransactionMap);

            // The PRIOR template is the default; TODAY and ARREAR replace it, so any other
            // alertType also gets the PRIOR template.
            String TemplateToUse = getContext().getSystemProperties().getPriorLoanSmsTemplate();
            TemplateToUse = "TODAY".equals(loanTransactions.getString("alertType")) ? getContext().getSystemProperties().getTodayLoanSmsTemplate() : TemplateToUse;
            TemplateToUse = "ARREAR".equals(loanTransactions.getString("alertType")) ? getContext().getSystemProperties().getArrearsLoanSmsTemplate() : TemplateToUse;

            // The sending window is fixed at 08:00:00–18:00:00 and is not read from configuration.
            TransactionMap.put("sendSmsFrom", "08:00:00");
            TransactionMap.put("sendSmsTo", "18:00:00");
            TransactionMap.put("txamount", loanTransactions.getString("amount"));
            TransactionMap.put("nextRepaymentDate", loanTransactions.getString("dueDate"));
            TransactionMap.put("thisAccount", loanTransactions.getString("account"));
            TransactionMap.put("phone1", loanTransactions.getString("phone"));
            TransactionMap.put("phone2", loanTransactions.getString("phone"));
            TransactionMap.put("sid", "0");

            String Msg = applyMessageTemplate(TemplateToUse, TransactionMap);

            // Inside the window the SMS is queued immediately; outside it, the message is
            // scheduled for the time returned by Utils.getNextTimeSlot for the same window.
            if (Utils.isTimeBetween(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo"))) {
                logToConsole(" [" + TransactionMap.get("id") + "] - Loan SMS Queued for account " + TransactionMap.get("thisAccount"));
                queueImmediateMessage(0, TransactionMap.get("phone1"), TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, "", "");
            } else {
                logToConsole(" [" + TransactionMap.get("id") + "] - Loan SMS Scheduled for account " + TransactionMap.get("thisAccount"));
                queueScheduledMessage(0, TransactionMap.get("phone1"), TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, "",
                        Utils.getNextTimeSlot(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo")), "");
            }

            // An exception thrown before this line leaves the row at processed=0, so it is retried
            // on the next pass.
            executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid='" + Utils.escapeLine(loanTransactions.getString("ptid")) + "' limit 1");
        }

    }

}
