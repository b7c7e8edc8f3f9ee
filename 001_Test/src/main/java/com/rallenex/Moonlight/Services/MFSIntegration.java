/*
 * Copies transactions and loan schedule rows from the remote database named by the MFSDBURL
 * property into the local tables currentTransactions and loanTransactions, then turns unprocessed
 * local rows into SMS and email alerts through the inherited queue methods. The import side
 * (syncTransactions, syncLoanTransactions, which first calls syncLoanRepayments, and
 * syncExpiringLoans) runs in one loop after syncStaticData has filled the shared branch map that
 * gives each imported row its location text. The alert side (processTransactions and
 * processLoanReminders) runs in a second loop that reads only the local tables. Two in-memory
 * caches of md5 keys keep the import loop from inserting a source row twice while the process
 * lives. Run-date values stored through loadValueFromFile and updateValueToFile limit the
 * monthly-arrears and expiring-loan extracts to one run per scheduled day.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.AccountQuotaHolder;
import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.Log;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.OperationReturn;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.helpers.HLB;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;

import javax.sql.rowset.CachedRowSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * setServiceRules builds two loops that call methods on this one instance from separate runnables.
 * The two caches are written only by the import methods, and the alert methods never read them, so
 * each cache is touched by just the import loop.
 */
public class MFSIntegration extends LocalService {

    /**
     * Set to construction time, so the first syncStaticData call made even a millisecond later
     * finds now after this value and syncs branches at once.
     */
    private Date NextBranchSyncDate;
    /**
     * Maps the last character of a remote reference to the label stored as transactionType;
     * importers drop references whose last character is not a key here. The "B" label is also what
     * processTransactions compares against to choose the debit SMS template, so changing its value
     * changes template selection too.
     */
    private HashMap<String, String> transactionTypeMapping = new HashMap<String, String>();
    /**
     * Keys are md5(account + unsigned amount + reference) from syncTransactions and
     * syncLoanRepayments, stored as both key and value. Nothing in this class removes entries, so
     * each distinct row seen stays here while the process runs, and any restart depends on the
     * database's insert ignore to avoid duplicates.
     */
    private final HashMap<String, String> currentTransactionsCache = new HashMap<String, String>();
    /**
     * Shared by syncLoanTransactions and syncMonthlyLoanArrearsTransactions; their keys are built
     * from different fields, and the monthly key also includes the date, so the two kinds of rows
     * do not collide in practice.
     */
    private final HashMap<String, String> loanTransactionsCache = new HashMap<String, String>();

    /**
     * The service runs only when ENABLEMFSMODULE is YES in any letter case; an absent property
     * falls back to NO. The two mappings seeded here are the only transaction types the importers
     * accept unless the mapping is replaced through its setter.
     */
    public MFSIntegration(MoonlightContext m, HLB bridge) {
        super(m, bridge);
        NextBranchSyncDate = new Date();
        transactionTypeMapping.put("B", "Savings Withdrawal");
        transactionTypeMapping.put("J", "Loan Repayment");
        shouldRunService = "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEMFSMODULE", "NO"));

    }

    /**
     * Throttles branch syncing. With the default interval of 300, a sync at 10:00:00 sets the next
     * date to 10:05:00, and every call before then does nothing. If the interval is not an
     * integer, parseInt throws after the branches were already synced, so the next date keeps its
     * old value and the following call syncs again.
     */
    public void syncStaticData() throws Exception {
        Date now = new Date();
        if (now.after(getNextBranchSyncDate())) {
            syncBranches();
            setNextBranchSyncDate(DateUtils.addSeconds(now, Integer.parseInt(getContext().getSystemProperties().getProperty("MFSBranchSyncInterval", "300"))));
        }
    }

    /**
     * Each remote row adds or overwrites an entry keyed by the trimmed branch code; entries are
     * only put, never removed, so a branch deleted at the source stays in the map. Both the code
     * and the name are trimmed because the importers look up trimmed branch codes.
     */
    public void syncBranches() throws Exception {
        logToConsole("Syncing branch information ");
        CachedRowSet branchesSet = getMSSQLResult(getContext().getSystemProperties().getProperty("MFSDBURL"),
                "select branch, br_name from company");
        while (branchesSet.next()) {
            getContext().getSystemProperties().getBranches().put(branchesSet.getString("branch").trim(), branchesSet.getString("br_name").trim());
        }
        logToConsole("Branches Synced Succesfully ");
    }

    /**
     * Works through one batch of unprocessed local transactions. For each row it joins the
     * subscriber's settings, applies the opt-out, amount and quota filters, and queues email and
     * SMS. It then marks the row processed=1 with a generated transactionId. Each filter that
     * rejects a row still marks it processed, so rejected rows are not fetched again.
     */
    public void processTransactions() throws Exception {
        // The inner select takes at most getQueueLimit() unprocessed rows, and the left join keeps
        // rows with no subscription, whose S columns then come back null. txtime2 reparses txtime
        // with the pattern '%Y-%m-%d %H:%i:%S.0', which matches the yyyy-MM-dd HH:mm:ss.0 text the
        // importers write, and reformats it with the transactionDateFormat property.
        CachedRowSet Unprocessed = getDbResult("select unprocessedC.*, S.id AS sid, S.account, S.`name`, S.alias, "
                + "S.phone1, S.phone2, S.email1, S.email2, S.sendemail, S.sendatm, S.sendothers, "
                + "S.atmminimum, S.othersdrminimum, S.otherscrminimum, S.sendsms, S.sendEmailFrom, "
                + "S.sendEmailTo, S.sendSmsFrom, S.sendSmsTo, S.monthlySmsQuota, S.monthlySmsCount, S.`language` "
                + "from (SELECT C.id AS txid, C.account AS thisAccount, C.reference, C.instruction, C.balanceBefore, "
                + "C.balance, C.txamount, C.branch, C.atm, C.txtime, C.transactionType, date_format(str_to_date(C.txtime, "
                + "'%Y-%m-%d %H:%i:%S.0'), '"
                + getContext().getSystemProperties().getProperty("transactionDateFormat") + "') as txtime2 "
                + "from currentTransactions C where processed=0 LIMIT " + getContext().getSystemProperties().getQueueLimit()
                + ") unprocessedC "
                + "left join subscriptions S on unprocessedC.thisAccount=S.account");
        // An empty batch returns before any map or buffer is built; the caller's loop simply
        // sleeps and asks again.
        if (Unprocessed.size() == 0) {
            logToConsole(Log.DEBUG, "No Transactions pending processing");
            return;
        }
        HashMap<String, String> TransactionMap = new HashMap<String, String>();
        // Per-batch SMS counters, seeded once per account from monthlySmsCount as read by the
        // query above. The database increment further down does not change rows already fetched,
        // so this buffer is what counts sends within the batch. Example: count 9, quota 10, two
        // rows for the account; the first passes (9 < 10), is sent and brings the buffer to 10,
        // which triggers the quota-used message, and the second is rejected (10 >= 10).
        HashMap<String, AccountQuotaHolder> AccountBuffer = new HashMap<String, AccountQuotaHolder>();
        while (Unprocessed.next()) {
            try {
                Utils.rowToMap(Unprocessed, TransactionMap);
                // Templates read branch and txtime, so they are overwritten with the atm column
                // (the importers store the same location text in atm and branch) and with the
                // reformatted time.
                TransactionMap.put("branch", TransactionMap.get("atm"));
                TransactionMap.put("txtime", TransactionMap.get("txtime2"));
                TransactionMap.put("alias", Utils.ucFirst(TransactionMap.get("alias")));
                // The random float makes the id differ even for two rows with identical fields, so
                // the id identifies this processing attempt rather than the source transaction.
                String TransactionId = Utils.md5(TransactionMap.get("id") + TransactionMap.get("txamount") + TransactionMap.get("reference") + TransactionMap.get("thisAccount") + new Random().nextFloat());
                if ("ALL".equals(getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL"))) {
                    logToConsole("Processing transaction for " + TransactionMap.get("thisAccount"));
                }
                // A non-empty sid means the left join found a subscription; otherwise the else
                // branch only marks the row processed.
                if (TransactionMap.get("sid") != null && !"".equals(TransactionMap.get("sid"))) {
                    if (!AccountBuffer.containsKey(TransactionMap.get("thisAccount"))) {
                        AccountBuffer.put(TransactionMap.get("thisAccount"), new AccountQuotaHolder(Integer.parseInt(TransactionMap.get("monthlySmsCount"))));
                    }

                    // When correctPhone returns null, SMS is turned off for this row while email
                    // can still go out. When it returns a different string, the corrected number
                    // replaces phone1 both here and in the subscription row, so later batches
                    // start from the corrected form.
                    String CleanedPhone = Utils.correctPhone(TransactionMap.get("phone1"));
                    if (CleanedPhone == null) {
                        TransactionMap.put("sendsms", "0");
                        logToConsole("SMS turned off due to invalid phone " + TransactionMap.get("phone1") + " for account " + TransactionMap.get("thisAccount"));
                    } else if (!CleanedPhone.equals(TransactionMap.get("phone1"))) {
                        // Persist the changes...
                        TransactionMap.put("phone1", CleanedPhone);
                        executeDbUpdateNoResults("UPDATE subscriptions set phone1='" + TransactionMap.get("phone1") + "' where id=" + TransactionMap.get("sid") + " limit 1");
                    }

                    // Loan disbursement and error-correction rows on accounts not starting with
                    // "200" get SMS turned off, matched in any letter case. Only sendsms changes,
                    // so the email block below still runs for them.
                    if ((TransactionMap.get("transactionType").equalsIgnoreCase("Loan Disbursement")
                            || TransactionMap.get("transactionType").equalsIgnoreCase("Error Correction"))
                            && !TransactionMap.get("thisAccount").startsWith("200")) {
                        TransactionMap.put("sendsms", "0");
                        logToConsole("Alerts disabled for Loan disbursement to non loan A/C");
                    }

                    // Subscriber opt-outs by type: an "ATM" row with sendatm 0, or any other type
                    // with sendothers 0, is closed here before either email or SMS is built.
                    if (("ATM".equals(TransactionMap.get("transactionType")) && "0".equals(TransactionMap.get("sendatm"))) || (!"ATM".equals(TransactionMap.get("transactionType")) && "0".equals(TransactionMap.get("sendothers")))) {
                        logToConsole("[" + TransactionMap.get("txid") + "] - Alerts disabled by this tx type");
                        executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='" + TransactionId + "' WHERE id=" + TransactionMap.get("txid") + " LIMIT 1");
                        continue;
                    }
                    // Only the exact text "0" matches; other spellings of zero, such as "0.00",
                    // fall through to the minimum checks below.
                    if ("0".equals(TransactionMap.get("txamount"))) {
                        logToConsole("[" + TransactionMap.get("txid") + "] - Amount does not qualify for this tx");
                        executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='" + TransactionId + "' WHERE id=" + TransactionMap.get("txid") + " LIMIT 1");
                        continue;
                    }
                    // ATM rows compare the absolute amount with atmminimum. For example, -4000
                    // against a minimum of 5000 gives 4000 < 5000, so the row is closed without an
                    // alert.
                    if ("ATM".equals(TransactionMap.get("transactionType")) && Math.abs(Unprocessed.getFloat("txamount")) < new Float(TransactionMap.get("atmminimum"))) {
                        logToConsole("[" + TransactionMap.get("txid") + "] - Amount " + Utils.formatAmount(TransactionMap.get("txamount")) + " does not qualify for this tx");
                        executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='" + TransactionId + "' WHERE id=" + TransactionMap.get("txid") + " LIMIT 1");
                        continue;
                    }
                    // Non-ATM rows use the sign to pick the threshold: negative amounts are tested
                    // against othersdrminimum and zero or positive amounts against
                    // otherscrminimum. For example, +300 with a credit minimum of 500 is dropped,
                    // while -300 with a debit minimum of 200 passes.
                    if (!"ATM".equals(TransactionMap.get("transactionType"))) {
                        if (Math.abs(Unprocessed.getFloat("txamount")) < new Float(TransactionMap.get("othersdrminimum")) && Unprocessed.getFloat("txamount") < 0) {
                            logToConsole("[" + TransactionMap.get("txid") + "] - Amount " + Utils.formatAmount(TransactionMap.get("txamount")) + " does not qualify for this tx");
                            executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='" + TransactionId + "' WHERE id=" + TransactionMap.get("txid") + " LIMIT 1");
                            continue;
                        }
                        if (Math.abs(Unprocessed.getFloat("txamount")) < new Float(TransactionMap.get("otherscrminimum")) && Unprocessed.getFloat("txamount") >= 0) {
                            logToConsole("[" + TransactionMap.get("txid") + "] - Amount " + "[" + Utils.formatAmount(TransactionMap.get("txamount")) + "] does not qualify for this tx");
                            executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='" + TransactionId + "' WHERE id=" + TransactionMap.get("txid") + " LIMIT 1");
                            continue;
                        }
                    }
                    // Stays empty unless the email block runs. The SMS queued later is given this
                    // same variable, so an SMS that follows an email carries the email subject.
                    String Subject = "";
                    // A null email1 also passes this test, because "".equals(null) is false.
                    // Inside the window the email is queued now; outside it, it is scheduled for
                    // the next slot that getNextTimeSlot computes from the subscriber's hours.
                    if ("1".equals(TransactionMap.get("sendemail")) && !"".equals(TransactionMap.get("email1"))) {
                        //Send this as an email
                        String Msg = applyMessageTemplate(getContext().getSystemProperties().getEmailTemplate(), TransactionMap);
                        Subject = applyMessageTemplate(getContext().getSystemProperties().getEmailSubjectTemplate(), TransactionMap);
                        if (Utils.isTimeBetween(TransactionMap.get("sendEmailFrom"), TransactionMap.get("sendEmailTo"))) {
                            logToConsole("[" + TransactionMap.get("txid") + "] - Email Queued for account " + TransactionMap.get("thisAccount"));
                            queueImmediateMessage(1, TransactionMap.get("email1"),
                                    TransactionMap.get("email2"), TransactionMap.get("sid"), Msg, TransactionId, Subject);
                        } else {
                            logToConsole("[" + TransactionMap.get("txid") + "] - Email Scheduled for account " + TransactionMap.get("thisAccount"));
                            queueScheduledMessage(1, TransactionMap.get("email1"),
                                    TransactionMap.get("email2"), TransactionMap.get("sid"), Msg, TransactionId,
                                    Utils.getNextTimeSlot(TransactionMap.get("sendEmailFrom"), TransactionMap.get("sendEmailTo")), Subject);
                        }
                        // The email flags are set before the quota check below, so an email that
                        // was queued stays recorded even if SMS is then refused for quota.
                        executeDbUpdateNoResults("UPDATE currentTransactions SET emailQualified=1 WHERE id=" + TransactionMap.get("txid") + " LIMIT 1");
                        executeDbUpdateNoResults("UPDATE subscriptions SET lastEmailDate=now() where id='" + TransactionMap.get("sid") + "' limit 1");
                    }

                    // Bundle processing defaults to on. Once this batch's count for the account
                    // reaches monthlySmsQuota, the row is closed with no SMS, but any email queued
                    // above has already been sent.
                    if ("YES".equals(getContext().getSystemProperties().getProperty("ENABLEBUNDLEPROCESSING", "YES"))) {
                        if (AccountBuffer.get(TransactionMap.get("thisAccount")).getCurrentQuota() >= Integer.parseInt(TransactionMap.get("monthlySmsQuota"))) {
                            logToConsole("[" + TransactionMap.get("txid") + "] - Account " + TransactionMap.get("thisAccount") + " has no credits left for this month.");
                            executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='" + TransactionId + "' WHERE id=" + TransactionMap.get("txid") + " LIMIT 1");
                            continue;
                        }
                    }

                    // sendsms may have been set to "0" earlier in this row, by a bad phone or a
                    // disbursement rule, which skips the whole SMS block.
                    if ("1".equals(TransactionMap.get("sendsms"))) {

                        String Msg;

						// Check the switch & provide a different fall back template...
                        if (StringUtils.equalsIgnoreCase("YES", getContext().getSystemProperties().getProperty("DIFFERENT_CR_DR_TEMPLATES", "NO"))) {

                            String crLangToUse = getContext().getSystemProperties().getProperty("FORCE_CR_TEMPLATE", TransactionMap.get("language"));
                            String drLangToUse = getContext().getSystemProperties().getProperty("FORCE_DR_TEMPLATE", TransactionMap.get("language"));

                            String langToUse = StringUtils.equalsIgnoreCase(TransactionMap.get("transactionType")
                                    , transactionTypeMapping.get("B")) ? drLangToUse : crLangToUse;
                            Msg = applyMessageTemplate(getContext().getSystemProperties().getSmsTemplates().get(langToUse)
                                    , TransactionMap);
                        } else {
                            Msg = applyMessageTemplate(getContext().getSystemProperties().getSmsTemplates().get(TransactionMap.get("language")), TransactionMap);
                        }

                        // The template step has formatted txamount by now, so the row's own amount is read.
                        Double txamount = Unprocessed.getDouble("txamount");
                        // Msg is already built at this point, so this unsigned raw amount only
                        // affects templates applied later in this row, namely the quota-used
                        // message further down.
                        TransactionMap.put("txamount", String.valueOf(Math.abs(txamount)));

                        //Check the time and send if its sendable
                        if (Utils.isTimeBetween(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo"))) {
                            logToConsole("[" + TransactionMap.get("txid") + "] - SMS Queued for account " + TransactionMap.get("thisAccount"));
                            queueImmediateMessage(0, TransactionMap.get("phone1"),
                                    TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, TransactionId, Subject);
                        } else {
                            logToConsole("[" + TransactionMap.get("txid") + "] - SMS Scheduled for account " + TransactionMap.get("thisAccount"));
                            queueScheduledMessage(0, TransactionMap.get("phone1"),
                                    TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, TransactionId,
                                    Utils.getNextTimeSlot(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo")), "");
                        }
                        // One SMS costs one unit in three places, and they must stay in step: the
                        // monthlySmsCount column, the addAccountCharge call and the batch buffer.
                        // The quota checks compare the buffer against monthlySmsQuota.
                        executeDbUpdateNoResults("UPDATE currentTransactions SET smsQualified=1 WHERE id=" + TransactionMap.get("txid") + " LIMIT 1");
                        executeDbUpdateNoResults("UPDATE subscriptions SET monthlySmsCount=monthlySmsCount+1,lastSmsDate=now() where id='" + TransactionMap.get("sid") + "' limit 1");

                        // Log charges...
                        executeDbUpdateNoResults("CALL addAccountCharge('" + Utils.escapeLine(TransactionMap.get("thisAccount")) + "')");
                        AccountBuffer.get(TransactionMap.get("thisAccount")).IncrementQuota(1);

                        if ("YES".equals(getContext().getSystemProperties().getProperty("ENABLEBUNDLEPROCESSING", "YES"))) {
                            // Equality holds only for the SMS that uses the last credit, so the
                            // notice is sent once per account per batch. It goes out one minute
                            // later with sid "0" and no transaction id, so it is not linked to the
                            // subscription or to this row.
                            if (AccountBuffer.get(TransactionMap.get("thisAccount")).getCurrentQuota() == Integer.parseInt(TransactionMap.get("monthlySmsQuota"))) {
                                //User must have reached the limit now. Send them a message...
                                logToConsole("[" + TransactionMap.get("txid") + "] - Account " + TransactionMap.get("thisAccount") + " has used up all credits now");
                                Msg = applyMessageTemplate(getContext().getSystemProperties().getQuotaUsedupSmsTemplate(), TransactionMap);
                                Date d = new Date();
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(d);
                                cal.add(Calendar.MINUTE, 1); // add 1 minutes
                                queueScheduledMessage(0, TransactionMap.get("phone1"), "", "0",
                                        Msg, "", cal.getTime(), "");
                            }
                        }

                    }
                    // Reached only when every filter above passed. Rows that left early were
                    // already closed by their own update.
                    executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='" + TransactionId + "' WHERE id=" + TransactionMap.get("txid") + " LIMIT 1");
                } else {
                    logToConsole("Account " + TransactionMap.get("thisAccount") + " not subscribed");
                    executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='" + TransactionId + "' WHERE id=" + TransactionMap.get("txid") + " LIMIT 1");
                }
            } catch (Exception e) {
                e.printStackTrace(getContext().getErrorStream());
                logToConsole("[" + TransactionMap.get("txid") + "] - Tx for Account " + TransactionMap.get("thisAccount") + " Failed to be processed: " + e.getMessage());
            }
        }
    }

    /**
     * Reads every unprocessed loanTransactions row with no limit. For each row it either discards
     * an expired reminder or fills a template and queues one SMS, and it marks the row processed
     * in both cases.
     */
    public void processLoanReminders() throws Exception {
        CachedRowSet loanTransactions = getDbResult("select * from loanTransactions where processed=0");
        if (loanTransactions.size() == 0) {
            if ("ALL".equals(getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL"))) {
                logToConsole("No Repayment transactions to process");
            }
            return;
        }
        Date today = new Date();
        // Gives the {nextRepaymentDate}-style value as day/month/year text for the templates,
        // separate from the database date format used in the expiry checks.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
        while (loanTransactions.next()) {
            try {
                logToConsole("Processing repayment transaction for " + loanTransactions.getString("account"));
                // Penalty rows skip templates and the sending window: they get a fixed text queued
                // immediately. The inner catch means the row is still marked processed when
                // queueing fails.
                if ("PENALTY".equals(loanTransactions.getString("alertType"))) {
                    try {
                        String Msg = "Dear " + WordUtils.capitalizeFully(loanTransactions.getString("name").trim());
                        Msg += ", You have been fined UGX " + Utils.formatAmount(loanTransactions.getString("amount")) + " for delayed payment. Always pay on the due date or before.";

                        queueImmediateMessage(0, loanTransactions.getString("phone"),
                                "", "0", Msg, "", "");
                        logToConsole("Queued Penalty Message");
                    } catch (Exception e) {
                        e.printStackTrace(getContext().getErrorStream());
                    }
                    executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid=" + loanTransactions.getString("ptid") + " limit 1");
                    continue;
                }
                // The expiry tests compare the dueDate text with today's date formatted the same
                // way, which orders correctly for fixed-width year-first text. A PRIOR row due
                // yesterday compares below today and is dropped, while one due today or later is
                // sent.
                if ("PRIOR".equals(loanTransactions.getString("alertType")) && loanTransactions.getString("dueDate").compareTo(Utils.DB_DATE_FORMAT.format(today)) < 0) {
                    logToConsole("This reminder expired");
                    executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid=" + loanTransactions.getString("ptid") + " limit 1");
                    continue;
                }

                // TODAY reminders go out only on the exact due date; any other day closes them
                // unsent.
                if ("TODAY".equals(loanTransactions.getString("alertType")) && !loanTransactions.getString("dueDate").equals(Utils.DB_DATE_FORMAT.format(today))) {
                    logToConsole("This Today reminder expired");
                    executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid=" + loanTransactions.getString("ptid") + " limit 1");
                    continue;
                }

                // An ARREAR row whose due date is still ahead compares above today and is closed
                // unsent.
                if ("ARREAR".equals(loanTransactions.getString("alertType")) && loanTransactions.getString("dueDate").compareTo(Utils.DB_DATE_FORMAT.format(today)) > 0) {
                    logToConsole("This ARREAR reminder expired");
                    executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid=" + loanTransactions.getString("ptid") + " limit 1");
                    continue;
                }
                HashMap<String, String> TransactionMap = new HashMap<String, String>();
                Utils.rowToMap(loanTransactions, TransactionMap);
                // The default is the prior-loan template. The following statements each replace it
                // only on an exact alertType match: MON_ARREAR takes a property with a built-in
                // default, TODAY takes the today template and ARREARS takes the arrears template.
                String TemplateToUse = getContext().getSystemProperties().getPriorLoanSmsTemplate();

                if ("MON_ARREAR".equals(loanTransactions.getString("alertType"))) {
                    TemplateToUse = getContext().getSystemProperties().getProperty("MFS_MONTHLY_ARREARS_TEMPLATE",
                            "Dear {ALIAS}, Your LOAN was not paid last month. Pay before 5th of this month. " +
                                    "For inquiries or details contact your branch");
                }

                TemplateToUse = "TODAY".equals(loanTransactions.getString("alertType")) ? getContext().getSystemProperties().getTodayLoanSmsTemplate() : TemplateToUse;
                TemplateToUse = "ARREARS".equals(loanTransactions.getString("alertType")) ? getContext().getSystemProperties().getArrearsLoanSmsTemplate() : TemplateToUse;
                // Loan reminders always use a fixed 08:00:00–18:00:00 window and sid "0". The
                // stored phone fills both recipient slots, and atm carries the branch column.
                TransactionMap.put("sendSmsFrom", "08:00:00");
                TransactionMap.put("sendSmsTo", "18:00:00");
                TransactionMap.put("txamount", loanTransactions.getString("amount"));
                TransactionMap.put("nextRepaymentDate", fmt.format(loanTransactions.getDate("dueDate")));
                TransactionMap.put("thisAccount", loanTransactions.getString("account"));
                TransactionMap.put("phone1", loanTransactions.getString("phone"));
                TransactionMap.put("phone2", loanTransactions.getString("phone"));
                TransactionMap.put("atm", loanTransactions.getString("branch"));
                TransactionMap.put("sid", "0");
                String Msg = applyMessageTemplate(TemplateToUse, TransactionMap);
                //Check the time and send if its sendable
                if (Utils.isTimeBetween(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo"))) {
                    logToConsole(" [" + TransactionMap.get("id") + "] - Loan SMS Queued for account " + TransactionMap.get("thisAccount"));
                    queueImmediateMessage(0, TransactionMap.get("phone1"),
                            TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, "", "");
                } else {
                    logToConsole(" [" + TransactionMap.get("id") + "] - Loan SMS Scheduled for account " + TransactionMap.get("thisAccount"));
                    queueScheduledMessage(0, TransactionMap.get("phone1"),
                            TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, "",
                            Utils.getNextTimeSlot(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo")), "");
                }

                // Closed only after queueing succeeds. An exception before this point leaves
                // processed=0 and the row is tried again on the next call.
                executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid=" + loanTransactions.getString("ptid") + " limit 1");

            } catch (Exception e) {
                e.printStackTrace(getContext().getErrorStream());
                logToConsole("An error occured while processing a loan transaction.");
            }
        }
    }

    /**
     * Imports today's loan repayments ('LP' rows dated today in loanhist) into currentTransactions
     * so that processTransactions alerts on them. Rows are skipped when currentTransactionsCache
     * already holds their key. Returns false only when the remote query yields no result set.
     */
    public boolean syncLoanRepayments() throws Exception {

        SimpleDateFormat tmpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");
        StringBuilder sQ = new StringBuilder();

        Date today = new Date();
        DateUtils.addDays(today, 5);

        // The amount is built as minus the sum of the absolute principal, interest and penalty,
        // and the import strips the minus sign again. The source account column combines gl_no,
        // ac_no and cycle, and branch is prepended in Java.
        sQ.append("select m.gl_no,m.ac_no,m.gl_no+m.ac_no+ cast(m.cycle as varchar) as account,  ");
        sQ.append(" m.trx_no as reference, m.trx_date as txtime, m.trx_date, c.name as customername, c.phone as phoneno,   ");
        sQ.append(" '0' as balance, m.branch as branch, m.branch as atm, -1*(abs(m.principal)+abs(m.interest)+abs(m.penalty)) as txamount, m.trx_type , m.trx_no as instruction,  ");
        sQ.append(" '' as transactionType, m.penalty  ");
        sQ.append(" from loanhist m inner join customer c on m.ac_no = c.cust_no and m.branch = c.branch  ");
        sQ.append(" where (m.trx_type='LP') and (m.trx_date='").append(Utils.DB_DATE_FORMAT.format(today)).append("')  ");
        sQ.append(" and m.gl_no not in ('141700') ");

        String Query = sQ.toString();

        CachedRowSet resultset = this.getMSSQLResult(getContext().getSystemProperties().getProperty("MFSDBURL"), Query);

        if (resultset == null) {
            //Run failed
            logToConsole(" ######### Failed to get resultset..");
            return false;
        } else {
            while (resultset.next()) {
                // The local account is the trimmed branch followed by the trimmed account column,
                // which is the key processTransactions later joins against subscriptions.
                String Account = resultset.getString("branch").trim() + resultset.getString("account").trim();
                String txamount = StringUtils.replace(resultset.getString("txamount"), "-", "");
                // The key uses the unsigned amount, so the cache check does not depend on the sign
                // text. A key already present skips the row before any database call.
                String CacheString = Utils.md5(Account + txamount.trim() + resultset.getString("reference").trim());
                if (getCurrentTransactionsCache().containsKey(CacheString)) {
                    continue;
                }
                try {
                    String UpdateQuery = "";
                    try {
                        // The alias is the first space-separated word of the customer name; a name
                        // starting with a space yields an empty alias.
                        String alias = resultset.getString("customername").split(" ")[0];
                        String CorrectedPhone = Utils.correctPhone(resultset.getString("phoneno"));

                        // The call text is built even when the phone is null, but it is run only
                        // when the phone is valid and ENABLEAUTOSUBSCRIPTION is YES, which is the
                        // default.
                        String auto_sub_query = "CALL AccountAutoSub('" + Utils.escapeLine(Account) + "', '"
                                + Utils.escapeLine(resultset.getString("customername").trim()) + "', '"
                                + Utils.escapeLine(alias) + "', '" + CorrectedPhone + "')";

                        if (CorrectedPhone != null) {
                            // Perform Auto subscription for this resultset.
                            if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEAUTOSUBSCRIPTION", "YES"))) {
                                // Use properties for this switch...
                                this.executeDbUpdateNoResults(auto_sub_query);
                            } else {
                                logToConsole("Auto subscription is not enabled...skipping AutoSub");
                            }

                        } else {
                            logToConsole(" Auto Sub / Update skipped due to incorrect phone:" + resultset.getString("phoneno"));
                        }

                        String Balance = "0";
                        // Formatted as yyyy-MM-dd HH:mm:ss.0, the exact shape processTransactions
                        // parses back with str_to_date.
                        Date txTime = resultset.getDate("txtime");
                        String tmpTime = tmpFormat.format(txTime);
                        // Empty when syncBranches has not yet loaded this branch; syncStaticData
                        // runs at the top of each import loop pass to fill the map first.
                        String txLocation = getContext().getSystemProperties().getBranches().containsKey(resultset.getString("branch").trim()) ? getContext().getSystemProperties().getBranches().get(resultset.getString("branch").trim()) : "";

                        String Ref = resultset.getString("reference").trim();
                        // The last character of the reference selects the type. An unmapped
                        // character is cached, so the row is skipped for the rest of the process.
                        // An empty reference makes substring throw, the inner catch leaves
                        // UpdateQuery empty, and the row is not cached and is tried again next
                        // pass.
                        String TxTypeInd = Ref.substring(Ref.length() - 1);
                        if (!transactionTypeMapping.containsKey(TxTypeInd)) {
                            getCurrentTransactionsCache().put(CacheString, CacheString);
                            continue;
                        }

                        String TransactionType = transactionTypeMapping.containsKey(TxTypeInd) ? transactionTypeMapping.get(TxTypeInd) : "";

                        StringBuilder queryBuilder = new StringBuilder();
                        // With insert ignore the database skips, rather than fails, a row that
                        // breaks a unique key. TransactionType is written to both instruction and
                        // transactionType, and txLocation to both atm and branch.
                        queryBuilder.append("insert ignore into currentTransactions  ");
                        queryBuilder.append(" (account, txamount, balance, reference,");
                        queryBuilder.append(" instruction, atm, branch, transactionType, txtime, customerName, customerPhone) ");
                        queryBuilder.append(" values ( ");
                        queryBuilder.append(" '").append(Utils.escapeLine(Account)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(txamount.trim())).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(Balance)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(resultset.getString("reference").trim())).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(TransactionType)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(txLocation)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(txLocation)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(TransactionType)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(tmpTime)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(resultset.getString("customername").trim())).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(resultset.getString("phoneno").trim())).append("' ");
                        queryBuilder.append(" ) ");
                        UpdateQuery = queryBuilder.toString();
                    } catch (Exception e) {
                        e.printStackTrace(getContext().getErrorStream());
                        logToConsole(" ######### Auto subscription failed. " + e.getMessage());
                    }
                    // The key is cached only when the insert reports success, so a failed insert
                    // is attempted again on the next pass.
                    if (!"".equals(UpdateQuery)) {
                        if (executeDbUpdateNoResults(UpdateQuery)) {
                            getCurrentTransactionsCache().put(CacheString, CacheString);
                        }
                    }

                } catch (Exception ex) {
                    logToConsole("An error occured while importing a transaction. " + ex.getMessage());
                    ex.printStackTrace(getContext().getErrorStream());
                }
            }
            logToConsole("" + getLoanTransactionsCache().size() + " Loan transactions processed so far ");
            return true;
        }

    }

    /**
     * Runs the repayment import first, logging but not propagating its errors. It then imports
     * unpaid disbursement ('LD') and penalty ('PEN') schedule lines with a positive total into
     * loanTransactions, choosing rows by due date: four days ahead for IND customers and two days
     * ahead for GRP customers.
     */
    public boolean syncLoanTransactions() throws Exception {
        try {
            this.syncLoanRepayments();
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        }

        StringBuilder sQ = new StringBuilder();
        Date today = new Date();
        DateUtils.addDays(today, 5);
        // The two look-ahead dates become literal dates in the query, and twoDaysFromToday is
        // compared again when the alert type is chosen below.
        Date twoDaysFromToday = DateUtils.addDays(today, 2);
        DateUtils.addDays(today, 3);
        Date withinFourDaysFromToday = DateUtils.addDays(today, 4);
        sQ.append("select m.gl_no,m.ac_no, m.branch+m.gl_no+m.ac_no+ cast(m.cycle as varchar) as account,  ");
        sQ.append(" m.trx_no as reference, m.trx_date as txtime, m.trx_date, c.name as customername, c.phone as phoneno,   ");
        sQ.append(" '0' as balance, m.branch as branch, m.branch as atm, m.principal+m.interest+m.penalty as txamount, m.trx_type , m.trx_no as instruction,  ");
        sQ.append(" '' as transactionType, m.penalty, l.cust_type as loan_cust_type, comp.br_name as branch_name  ");
        sQ.append(" from loanhist m inner join customer c on m.ac_no = c.cust_no and m.branch = c.branch  ");
        sQ.append(" inner join loans l on m.ac_no = l.ac_no and m.branch = l.branch and m.trx_no=l.trx_no ");
        sQ.append(" inner join company comp on cast(m.branch as varchar) = cast(comp.branch as varchar)  ");
        // full_paid=0 and the positive-total test keep settled or zero lines out. The OR block
        // pairs each look-ahead date with its customer type, so an IND line due in two days is not
        // selected.
        sQ.append(" where l.full_paid=0 and (trx_type='LD' or trx_type='PEN')  and (m.principal+m.interest+m.penalty)>0 and ");
        sQ.append(" m.gl_no not in ('141700') and ");
        sQ.append(" ( ");
        sQ.append(" (m.trx_date='").append(Utils.DB_DATE_FORMAT.format(withinFourDaysFromToday)).append("' and l.cust_type='IND' ) ");
        sQ.append(" OR ");
        sQ.append(" (m.trx_date='").append(Utils.DB_DATE_FORMAT.format(twoDaysFromToday)).append("' and l.cust_type='GRP') ");
        sQ.append(" ) ");

        String Query = sQ.toString();

        CachedRowSet resultset = this.getMSSQLResult(getContext().getSystemProperties().getProperty("MFSDBURL"), Query);

        if (resultset == null) {
            //Run failed
            logToConsole(" ######### Failed to get resultset..");
            return false;
        } else {
            while (resultset.next()) {
                String Account = resultset.getString("branch").trim() + resultset.getString("account").trim();
                // Unlike the repayment import, this key keeps the amount text as returned, sign
                // included, and it is checked against loanTransactionsCache.
                String CacheString = Utils.md5(Account + resultset.getString("txamount").trim() + resultset.getString("reference").trim());
                if (getLoanTransactionsCache().containsKey(CacheString)) {
                    continue;
                }
                try {
                    String UpdateQuery = "";
                    String CorrectedPhone = Utils.correctPhone(resultset.getString("phoneno"));
                    String alias = resultset.getString("customername").split(" ")[0];

                    String AlertType = "PRIOR";
                    // Starts as PRIOR, becomes TODAY if the line is dated today, becomes PRIOR
                    // again if it is dated two days ahead, and any PEN line becomes PENALTY
                    // whatever its date. Lines four days ahead therefore stay PRIOR.
                    AlertType = Utils.DB_DATE_FORMAT.format(resultset.getDate("trx_date")).equalsIgnoreCase(Utils.DB_DATE_FORMAT.format(today)) ? "TODAY" : AlertType;
                    AlertType = Utils.DB_DATE_FORMAT.format(resultset.getDate("trx_date")).equalsIgnoreCase(Utils.DB_DATE_FORMAT.format(twoDaysFromToday)) ? "PRIOR" : AlertType;
                    AlertType = "PEN".equalsIgnoreCase(resultset.getString("trx_type")) ? "PENALTY" : AlertType;

                    // Penalty lines report only the penalty column; the rest report the combined
                    // total.
                    String Amount = "PEN".equalsIgnoreCase(resultset.getString("trx_type")) ? resultset.getString("penalty") : resultset.getString("txamount");

                    // Check the loan type and the amount...
                    if (StringUtils.equalsIgnoreCase("GRP", resultset.getString("loan_cust_type"))) {
                        Long amountLong = NumberUtils.createNumber(Amount).longValue();
                        amountLong = amountLong + 2000;
                        Amount = String.valueOf(amountLong);
                    }

                    // Rows with an invalid phone build no insert and are not cached, so every pass
                    // evaluates them again.
                    if (CorrectedPhone != null) {
                        // String.valueOf turns a null customer type or branch name into the text
                        // "null" before escaping. The branch name, not the code, goes into the
                        // branch column that processLoanReminders copies to atm.
                        UpdateQuery = "insert ignore into loanTransactions (account,alertType,amount,phone,name,alias,entryDate,dueDate, custType, branch)"
                                + "values('" + Utils.escapeLine(resultset.getString("account")) + "','" + AlertType + "','"
                                + Utils.escapeLine(Amount) + "','"
                                + CorrectedPhone + "','" + Utils.escapeLine(resultset.getString("customername").trim()) + "','"
                                + Utils.escapeLine(alias.trim()) + "', now(),'" + Utils.DB_DATE_FORMAT.format(resultset.getDate("trx_date")) + "', '"
                                + Utils.escapeLine(String.valueOf(resultset.getString("loan_cust_type"))) + "', '"
                                + Utils.escapeLine(String.valueOf(resultset.getString("branch_name"))) + "')";
                    }
                    if (!"".equals(UpdateQuery)) {
                        if (executeDbUpdateNoResults(UpdateQuery)) {
                            getLoanTransactionsCache().put(CacheString, CacheString);
                        }
                    }

                } catch (Exception ex) {
                    logToConsole("An error occured while importing a loan transaction. " + ex.getMessage());
                    ex.printStackTrace(getContext().getErrorStream());
                }
            }
            logToConsole("" + getLoanTransactionsCache().size() + " Loan transactions processed so far ");
            return true;
        }

    }

    /**
     * Queues monthly arrears reminders (alertType MON_ARREAR) once per scheduled run date. A
     * missing stored date falls back to 2000-01-01, so the first call runs at once. The stored
     * date parses to midnight, so on the run day it is not after the current time, and the extract
     * runs on any call from that day onward until the date is moved forward.
     */
    public boolean syncMonthlyLoanArrearsTransactions() throws Exception {

        Date today = new Date();
        String nextRunDateString = this.loadValueFromFile("mfs.monthly.arrears.nextrundate", "2000-01-01");
        Date nextRunDateDate = Utils.getDateFromString(nextRunDateString, "yyyy-MM-dd");
        if (nextRunDateDate == null) {
            logToConsole("Unable to determine if to extract arrears for today due to invalid date " + nextRunDateString);
            return false;
        } else if (nextRunDateDate.after(today)) {
            logToConsole(Log.DEBUG, "Arrears extract for MFS is won't run today, its set to run on " + nextRunDateString);
            return false;
        }

        StringBuilder sQ = new StringBuilder();

        // Selects loans whose age from dbo.fn_get_age is at least '34' and whose customer phone
        // has length 10, grouped so each branch, GL, account, cycle and phone appears once.
        sQ.append("select a.branch,a.gl_no,a.ac_no,a.cycle,b.name,b.phone ");
        sQ.append(" from ( select dbo.fn_get_age(a.branch, a.gl_no, a.ac_no, a.cycle) as age, a.branch,a.gl_no,a.ac_no,a.cycle,a.disb_date, a.full_paid,a.officer,a.loan_bal,b.max_date from my_installment_1 a,my_installment b ");
        sQ.append(" where a.branch =b.branch and a.gl_no =b.gl_no and a.ac_no=b.ac_no and a.cycle=b.cycle  ");
        sQ.append(" and dbo.fn_get_age(a.branch, a.gl_no, a.ac_no, a.cycle) >='34' ");
        sQ.append(" group by a.branch,a.gl_no,a.ac_no,a.cycle,a.disb_date, a.full_paid,a.officer,a.max_date,a.loan_bal,b.max_date, b.demanded_amt) a,customer b ");
        sQ.append(" where a.branch =b.branch and a.ac_no=b.cust_no and LEN(phone)='10' ");
        sQ.append(" group by  a.branch,a.gl_no,b.name,a.ac_no,a.cycle,b.phone   ");

        String Query = sQ.toString();

        CachedRowSet resultset = this.getMSSQLResult(getContext().getSystemProperties().getProperty("MFSDBURL"), Query);

        if (resultset == null) {
            //Run failed
            logToConsole(" ######### Failed to get resultset..");
            return false;
        } else {
            logToConsole("Monthly arrears result count is " + resultset.size());
            while (resultset.next()) {
                String Account = resultset.getString("branch").trim() + resultset.getString("ac_no").trim();
                // The key includes today's date, so within a day a loan is inserted once per
                // process, while a run on another day builds a new key.
                String CacheString = Utils.md5(Account + resultset.getString("gl_no").trim() + resultset.getString("phone").trim() + Utils.DB_DATE_FORMAT.format(today));
                if (getLoanTransactionsCache().containsKey(CacheString)) {
                    continue;
                }

                try {
                    String UpdateQuery = "";
                    String CorrectedPhone = Utils.correctPhone(resultset.getString("phone"));
                    String alias = resultset.getString("name").split(" ")[0];
                    String AlertType = "MON_ARREAR";
                    // Every monthly arrears row stores this same fixed amount text; only the
                    // template chosen for MON_ARREAR decides whether any amount appears in the
                    // message.
                    String Amount = "9999999";

                    if (CorrectedPhone != null) {
                        // dueDate is set to today, which processLoanReminders does not test for
                        // MON_ARREAR rows, so these are sent whenever they are picked up. The row
                        // has no customer type or branch.
                        UpdateQuery = "insert ignore into loanTransactions (account,alertType,amount,phone,name,alias,entryDate,dueDate)"
                                + "values('" + Utils.escapeLine(Account) + "','" + AlertType + "','"
                                + Utils.escapeLine(Amount) + "','"
                                + CorrectedPhone + "','" + Utils.escapeLine(WordUtils.capitalizeFully(resultset.getString("name").trim())) + "','"
                                + Utils.escapeLine(alias.trim()) + "', now(),'" + Utils.DB_DATE_FORMAT.format(today) + "')";
                    }
                    if (!"".equals(UpdateQuery)) {
                        if (executeDbUpdateNoResults(UpdateQuery)) {
                            getLoanTransactionsCache().put(CacheString, CacheString);
                        }
                    }

                } catch (Exception ex) {
                    logToConsole("An error occured while importing a loan transaction. " + ex.getMessage());
                    ex.printStackTrace(getContext().getErrorStream());
                }
            }

            // Send the next Arrear extract date to start the next month.
            Date oneMonthFromToday = DateUtils.addMonths(today, 1);
            Date firstDayOfNextMonth = DateUtils.truncate(oneMonthFromToday, Calendar.MONTH);
            Date whenToRun = DateUtils.addDays(firstDayOfNextMonth, 2); // Will send real arrears on the 3rd day

            // Move the day to the next working day if it falls on a weekend
            while (DateUtils.toCalendar(whenToRun).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                    || DateUtils.toCalendar(whenToRun).get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                whenToRun = DateUtils.addDays(whenToRun, 1);
            }

            // The date moves forward even when some rows failed to insert, so those rows wait for
            // the next monthly run.
            updateValueToFile(Utils.DB_DATE_FORMAT.format(whenToRun), "mfs.monthly.arrears.nextrundate");

            logToConsole("" + getLoanTransactionsCache().size() + " Loan transactions processed so far ");
            return true;
        }
    }

    /**
     * Sends one SMS per customer whose loan expires exactly 30 days after the remote server's
     * current date. Written-off loans and zero balances are excluded, and rows are grouped by name
     * and phone. There is no cache: repeats are prevented only by the stored run date, which
     * defaults to today so a first call runs at once.
     */
    public boolean syncExpiringLoans() throws Exception {

        Date today = new Date();
        String nextRunDateString = this.loadValueFromFile("mfs.daily.expiring.nextrundate", Utils.DB_DATE_FORMAT.format(today));
        Date nextRunDateDate = Utils.getDateFromString(nextRunDateString, "yyyy-MM-dd");
        if (nextRunDateDate == null) {
            logToConsole("Unable to determine if to extract arrears for today due to invalid date " + nextRunDateString);
            return false;
        } else if (nextRunDateDate.after(today)) {
            logToConsole(Log.DEBUG, "Expiring loans extract for MFS is won't run today, its set to run on " + nextRunDateString);
            return false;
        }

        StringBuilder sQ = new StringBuilder();
        sQ.append("select  a.Customer_Name as CustomerName,a.phone as Phone from( ");
        // GETDATE()+30 is evaluated on the remote server, so the expiry day follows that server's
        // clock, not this process's.
        sQ.append("select a.branch,c.name as Customer_Name,c.phone,a.gl_no,a.ac_no,a.cycle,a.cust_type,a.loan_amt, a.disb_date, convert(date,a.exp_date) as Expiry_date, a.officer, SUM(b.principal+b.interest+b.penalty) as Loan_balance from consolidated.dbo.loans a,consolidated.dbo.loanhist b,consolidated.dbo.customer c where ");
        sQ.append("a.ac_no Not in (select p.ac_no from woff_loans p where a.branch=b.branch and a.ac_no=b.ac_no and a.cycle=p.cycle and a.gl_no=p.gl_no) ");
        sQ.append("and a.branch =b.branch and a.gl_no =b.gl_no and a.ac_no =b.ac_no and a.cycle =b.cycle and exp_date =convert(date,GETDATE()+30) and a.branch =c.branch and a.ac_no =c.cust_no and b.branch=c.branch and b.ac_no = c.cust_no ");
        sQ.append("group by a.branch,a.gl_no,a.ac_no,a.cycle,a.exp_date,a.officer,a.cust_type,c.name,a.loan_amt,a.disb_date,c.phone");
        sQ.append(" having SUM(b.principal+b.interest+b.penalty) >0) a group by a.Customer_Name,a.phone ");

        String Query = sQ.toString();

        CachedRowSet resultset = this.getMSSQLResult(getContext().getSystemProperties().getProperty("MFSDBURL"), Query);

        if (resultset == null) {
            //Run failed
            logToConsole(" ######### Failed to get resultset..");
            return false;
        } else {
            logToConsole("Count of expiring loans is " + resultset.size());
            while (resultset.next()) {

                try {
                    // Invalid phones are skipped with a log line; the row is not revisited until
                    // the next scheduled run.
                    String CorrectedPhone = Utils.correctPhone(resultset.getString("phone"));
                    if (CorrectedPhone == null) {
                        logToConsole("Skipped expiring loans record because of invalid phone number " + resultset.getString("phone"));
                        continue;
                    }

                    String TemplateToUse = getContext().getSystemProperties().getProperty("MFS_EXPIRING_LOANS_TEMPLATE",
                            "Dear {ACCOUNTDESCRIPTION}, your loan is about to close and you can process another loan. Visit our offices for more information or Call 0700000111.");

                    // This map is built from scratch with only the window, sid, phones and
                    // capitalised name, since these messages are not tied to a stored transaction
                    // or subscription.
                    HashMap<String, String> TransactionMap = new HashMap<String, String>();
                    TransactionMap.put("sendSmsFrom", "08:00:00");
                    TransactionMap.put("sendSmsTo", "18:00:00");
                    TransactionMap.put("sid", "0");
                    TransactionMap.put("phone1", CorrectedPhone);
                    TransactionMap.put("phone2", "");
                    TransactionMap.put("name", WordUtils.capitalizeFully(StringUtils.trim(resultset.getString("CustomerName"))));

                    String Msg = applyMessageTemplate(TemplateToUse, TransactionMap);
                    //Check the time and send if its sendable
                    if (Utils.isTimeBetween(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo"))) {
                        logToConsole(" [" + TransactionMap.get("id") + "] - Loan Expiring reminder SMS Queued for account " + TransactionMap.get("thisAccount"));
                        queueImmediateMessage(0, TransactionMap.get("phone1"),
                                TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, "", "");
                    } else {
                        logToConsole(" [" + TransactionMap.get("id") + "] - Loan Expiring reminder  Scheduled for account " + TransactionMap.get("thisAccount"));
                        queueScheduledMessage(0, TransactionMap.get("phone1"),
                                TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, "",
                                Utils.getNextTimeSlot(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo")), "");
                    }
                } catch (Exception e) {
                    e.printStackTrace(getContext().getErrorStream());
                    logToConsole("Failed to process expiring loan record for " + resultset.getString("phone"));
                }

            }

            // The next run is tomorrow, moved past weekends: a Friday run sets Monday, and a
            // Saturday run moves Sunday to Monday.
            Date whenToRun = DateUtils.addDays(today, 1); // Send tomorrow if its not a weekend
            // Move the day to the next working day if it falls on a weekend
            while (DateUtils.toCalendar(whenToRun).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                    || DateUtils.toCalendar(whenToRun).get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                whenToRun = DateUtils.addDays(whenToRun, 1);
            }

            updateValueToFile(Utils.DB_DATE_FORMAT.format(whenToRun), "mfs.daily.expiring.nextrundate");

            return true;
        }
    }

    /**
     * Imports today's remote member transactions (matched on both ses_date and batch_date) into
     * currentTransactions. With SyncHistoricalTransactions=YES it imports everything from a fixed
     * start date instead. References ending in J are excluded in SQL and again below, because loan
     * repayments come in through syncLoanRepayments.
     */
    public boolean syncTransactions() throws Exception {

        SimpleDateFormat tmpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");
        StringBuilder sQ = new StringBuilder();

        // Here the source builds the account as branch + gl_no + ac_no, so, unlike the loan
        // imports, no branch is prepended in Java.
        sQ.append("select m.gl_no,m.ac_no, c.branch+gl_no+ac_no as account, ");
        sQ.append(" trx_no as reference, m.ses_date as txtime, c.name as customername, c.phone as phoneno,  ");
        sQ.append(" '0' as balance, m.branch as branch, m.branch as atm, m.amount as txamount, trx_no as instruction, '' as transactionType ");
        sQ.append(" from memtrans m inner join customer c on m.ac_no = c.cust_no and m.branch = c.branch ");
        String Query = sQ.toString();
        Query += "YES".equals(getContext().getSystemProperties().getProperty("SyncHistoricalTransactions", "NO")) ? "where m.ses_date>='2013-12-12'"
                : (" where m.ses_date='" + " " + Utils.DB_DATE_FORMAT.format(new Date()) + "'"
                + " and m.batch_date='" + Utils.DB_DATE_FORMAT.format(new Date()) + "' ");

        Query += " and m.trx_no not like '%J' ";

        CachedRowSet resultset = this.getMSSQLResult(getContext().getSystemProperties().getProperty("MFSDBURL"), Query);

        if (resultset == null) {
            //Run failed
            logToConsole(" ######### Failed to get resultset..");
            return false;
        } else {
            // An empty result is a successful pass, not a failure; only a null result set returns
            // false.
            if (resultset.size() == 0) {
                if ("ALL".equals(getContext().getSystemProperties().getProperty("LogLevel"))) {
                    logToConsole(" ######### No MFS txns to sync");
                }
                return true;
            }
            while (resultset.next()) {
                String Account = resultset.getString("account").trim();
                // Removing every minus sign stores debits unsigned in currentTransactions, and the
                // cache key is built from that same unsigned text.
                String txamount = StringUtils.replace(resultset.getString("txamount"), "-", "");
                String CacheString = Utils.md5(Account + txamount.trim() + resultset.getString("reference").trim());
                if (getCurrentTransactionsCache().containsKey(CacheString)) {
                    continue;
                }
                try {
                    String UpdateQuery = "";
                    try {
                        String alias = resultset.getString("customername").split(" ")[0];
                        String CorrectedPhone = Utils.correctPhone(resultset.getString("phoneno"));

                        String auto_sub_query = "CALL AccountAutoSub('" + Utils.escapeLine(Account) + "', '"
                                + Utils.escapeLine(resultset.getString("customername").trim()) + "', '"
                                + Utils.escapeLine(alias) + "', '" + CorrectedPhone + "')";

                        if (CorrectedPhone != null) {
                            // Perform Auto subscription for this resultset.
                            if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEAUTOSUBSCRIPTION", "YES"))) {
                                // Use properties for this switch...
                                this.executeDbUpdateNoResults(auto_sub_query);
                            } else {
                                logToConsole("Auto subscription is not enabled...skipping AutoSub");
                            }

                        } else {
                            logToConsole(" Auto Sub / Update skipped due to incorrect phone:" + resultset.getString("phoneno"));
                        }

                        String Balance = "0";
                        Date txTime = resultset.getDate("txTime");
                        String tmpTime = tmpFormat.format(txTime);
                        String txLocation = getContext().getSystemProperties().getBranches().containsKey(resultset.getString("branch").trim()) ? getContext().getSystemProperties().getBranches().get(resultset.getString("branch").trim()) : "";

                        String Ref = resultset.getString("reference").trim();
                        String TxTypeInd = Ref.substring(Ref.length() - 1);
                        // Unmapped types are cached so later passes skip them without touching the
                        // database.
                        if (!transactionTypeMapping.containsKey(TxTypeInd)) {
                            getCurrentTransactionsCache().put(CacheString, CacheString);
                            continue;
                        }

                        // A second guard beside the SQL filter: a reference ending in lower-case j
                        // passes NOT LIKE '%J' on a case-sensitive collation but matches here
                        // regardless of case.
                        if (StringUtils.equalsIgnoreCase(TxTypeInd, "J")) {
                            logToConsole("Not importing loan repayment transaction via normal transactions");
                            getCurrentTransactionsCache().put(CacheString, CacheString);
                            continue;
                        }

                        String TransactionType = transactionTypeMapping.containsKey(TxTypeInd) ? transactionTypeMapping.get(TxTypeInd) : "";

                        StringBuilder queryBuilder = new StringBuilder();
                        queryBuilder.append("insert ignore into currentTransactions  ");
                        queryBuilder.append(" (account, txamount, balance, reference,");
                        queryBuilder.append(" instruction, atm, branch, transactionType, txtime, customerName, customerPhone) ");
                        queryBuilder.append(" values ( ");
                        queryBuilder.append(" '").append(Utils.escapeLine(Account)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(txamount.trim())).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(Balance)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(resultset.getString("reference").trim())).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(TransactionType)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(txLocation)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(txLocation)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(TransactionType)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(tmpTime)).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(resultset.getString("customername").trim())).append("' ");
                        queryBuilder.append(", '").append(Utils.escapeLine(resultset.getString("phoneno").trim())).append("' ");
                        queryBuilder.append(" ) ");
                        UpdateQuery = queryBuilder.toString();
                    } catch (Exception e) {
                        e.printStackTrace(getContext().getErrorStream());
                        logToConsole(" ######### Auto subscription failed. " + e.getMessage());
                    }
                    // Only a successful insert is cached; a failed one, or one whose building step
                    // threw, is retried on the next pass.
                    if (!"".equals(UpdateQuery)) {
                        if (executeDbUpdateNoResults(UpdateQuery)) {
                            getCurrentTransactionsCache().put(CacheString, CacheString);
                        }
                    }

                } catch (Exception ex) {
                    logToConsole("An error occured while importing a transaction. " + ex.getMessage());
                    ex.printStackTrace(getContext().getErrorStream());
                }
            }
            logToConsole("" + getCurrentTransactionsCache().size() + " Current transactions processed so far ");

            return true;
        }

    }

    /**
     * Changes the caller's map: txamount is replaced with its formatted value on every call and,
     * with USEABSOLUTEAMOUNTS=YES, loses every minus sign. The method then fills
     * {TRANSACTIONAMOUNT}, {ALIAS} and {ACCOUNTNUMBER} and hands the rest to the superclass. A
     * null template throws at the first replacement that runs.
     */
    @Override
    public String applyMessageTemplate(String Template, HashMap<String, String> map) {
        String Return = Template;
        map.put("txamount", Utils.formatAmount(map.get("txamount")));

        if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("USEABSOLUTEAMOUNTS", "NO")) && map.get("txamount") != null) {
            map.put("txamount", map.get("txamount").replaceAll("-", ""));
        }
        Return = map.get("txamount") != null ? Return.replaceAll("\\{TRANSACTIONAMOUNT\\}", map.get("txamount")) : Return;
        // quoteReplacement escapes any $ or backslash in the alias so replaceAll inserts it
        // literally, and capitalizeFully changes "jOHN doe" to "John Doe".
        Return = map.get("alias") != null ? Return.replaceAll("\\{ALIAS\\}", WordUtils.capitalizeFully(Matcher.quoteReplacement(map.get("alias")))) : Return;
        if (map.get("thisAccount") != null) {
            Return = Return.replaceAll("\\{ACCOUNTNUMBER\\}", map.get("thisAccount"));
        }

        return super.applyMessageTemplate(Return, map);
    }

    public Date getNextBranchSyncDate() {
        return NextBranchSyncDate;
    }

    public void setNextBranchSyncDate(Date NextBranchSyncDate) {
        this.NextBranchSyncDate = NextBranchSyncDate;
    }

    /**
     * Returns the live map, so changes made through it alter which references the importers
     * accept.
     */
    public HashMap<String, String> getTransactionTypeMapping() {
        return transactionTypeMapping;
    }

    public void setTransactionTypeMapping(HashMap<String, String> TransactionTypeMapping) {
        this.transactionTypeMapping = TransactionTypeMapping;
    }

    /**
     * Both cache getters return the live maps, not copies, so entries added or removed through
     * them change what the importers skip.
     */
    public HashMap<String, String> getCurrentTransactionsCache() {
        return currentTransactionsCache;
    }

    public HashMap<String, String> getLoanTransactionsCache() {
        return loanTransactionsCache;
    }

    /**
     * Every queued message, email included, is cut to its first 160 characters: a 200-character
     * text keeps characters 0–159, and a shorter one is unchanged. A null msg stays null.
     */
    @Override
    public OperationReturn queueImmediateMessage(int MessageType, String to1, String to2, String sid, String msg, String txid, String Subject) {
        msg = StringUtils.left(msg, 160);
        return super.queueImmediateMessage(MessageType, to1, to2, sid, msg, txid, Subject);
    }

    /**
     * The scheduled path applies the same 160-character cut before delegating, with maturityDate
     * passed through unchanged.
     */
    @Override
    public OperationReturn queueScheduledMessage(int MessageType, String to1, String to2, String sid, String msg, String txid, Date maturityDate, String Subject) {
        msg = StringUtils.left(msg, 160);
        return super.queueScheduledMessage(MessageType, to1, to2, sid, msg, txid, maturityDate, Subject);
    }

    /**
     * The registered runnable starts the import loop with spawnJob and then runs the alert loop
     * itself, so the import loop only starts after the service runnable is running. Both loops run
     * while isServiceEnabled() is true and pause 7 seconds after an error.
     */
    @Override
    public void setServiceRules() {
        final Runnable MFS_Runnable = new Runnable() {
            @Override
            public void run() {
                getContext().getOutputStream().println(Utils.currentDate() + " ### MFS Sync integration service is now starting.");
                // Each pass syncs branches first, even while a date or license error is present,
                // so the branch map is ready before the imports use it.
                while (isServiceEnabled()) {
                    //Sync branches
                    try {
                        syncStaticData();
                    } catch (Exception e) {
                        e.printStackTrace(getContext().getErrorStream());
                        getContext().getOutputStream().println(Utils.currentDate() + " - Failed to cache branches");
                    }
                    try {
                        // A date or license error skips all imports for this pass and waits 7
                        // seconds before checking again.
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
                        // Each import has its own try, so a failure in one does not stop the
                        // others in the same pass.
                        try {
                            syncTransactions();
                        } catch (Exception e) {
                            e.printStackTrace(getContext().getErrorStream());
                        }
                        try {
                            syncLoanTransactions();
                        } catch (Exception e) {
                            e.printStackTrace(getContext().getErrorStream());
                        }
                        try {
                            syncExpiringLoans();
                        } catch (Exception e) {
                            e.printStackTrace(getContext().getErrorStream());
                        }
                        // A non-integer MFSTransactionSyncInterval throws here, and the outer
                        // catch then sleeps 7 seconds instead, so the loop keeps running.
                        Thread.sleep(Integer.parseInt(getContext().getSystemProperties().getProperty("MFSTransactionSyncInterval", "5000")));
                    } catch (Exception ex) {
                        ex.printStackTrace(getContext().getErrorStream());
                        try {
                            // An interrupt during the back-off is caught and ignored, and the loop
                            // goes on to check isServiceEnabled() again.
                            Thread.sleep(7000);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
                getContext().getOutputStream().println(Utils.currentDate() + " ### MFS Integration service is now exiting.");
            }
        };

        final Runnable MFS_Txn_Runnable = new Runnable() {
            @Override
            public void run() {
                // spawnJob runs once for each start of this runnable, before its own loop.
                spawnJob(MFS_Runnable);
                getContext().getOutputStream().println(Utils.currentDate() + " ### MFS transaction integration service is now starting.");
                while (isServiceEnabled()) {
                    try {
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
                        // The two alert steps share one try: an exception from processTransactions
                        // skips processLoanReminders for this pass and leads to the 7-second
                        // back-off.
                        processTransactions();
                        processLoanReminders();
                        Thread.sleep(Integer.parseInt(getContext().getSystemProperties().getProperty("MFSTransactionSyncInterval", "5000")));
                    } catch (Exception ex) {
                        ex.printStackTrace(getContext().getErrorStream());
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException ex1) {
                        }
                    }
                }
                getContext().getOutputStream().println(Utils.currentDate() + " ### MFS Integration service 2 is now exiting.");
            }
        };

        // Only the alert runnable is registered; the import runnable is started from inside it.
        this.setServiceRunnable(MFS_Txn_Runnable);
    }
}
