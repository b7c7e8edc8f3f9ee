/*
 * Moves member transactions and loan events from a source database, read through getMSSQLResult,
 * into local alert tables, then turns unprocessed local rows into queued SMS and email messages.
 * setServiceRules registers one runnable that first hands a second one to spawnJob, and both then
 * loop until the service is disabled. The spawned loop imports rows into currentTransactions and
 * loanTransactions (syncTransactions, syncLoanTransactions, syncExpiringLoans). The registered
 * loop reads unprocessed rows and queues messages (processTransactions, processLoanReminders).
 * Imports use insert ignore plus in-memory hash caches so a source row is inserted once per
 * process lifetime, and handled local rows are marked processed=1. Branch names cached by
 * syncStaticData fill location columns, the constructor's letter table turns a reference's last
 * character into a type, and queued messages are cut to 160 characters.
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
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Builds on LocalService, whose database, logging, template, file-value and queue helpers every
 * method here calls; this class adds the source-specific queries, filters and scheduling.
 */
public class VisionFundIntegration extends LocalService{
    
    /**
     * Time after which syncStaticData reloads branches. It starts at construction time, so the
     * first later call syncs, and it moves forward only after a sync completes.
     */
    private Date NextBranchSyncDate ;
    /**
     * Maps the one-letter suffix of a source transaction reference to the type name stored in
     * currentTransactions. A reference whose last character has no entry here is skipped by both
     * import methods. Not final, because setTransactionTypeMapping can swap the whole table.
     */
    private HashMap<String,String> transactionTypeMapping = new HashMap<String,String>();
    /**
     * Keys are md5 hashes of branch-prefixed account, amount and reference, and each value is its
     * own key, so the map works as a set. It is filled by syncTransactions and syncLoanRepayments
     * after a successful insert or when a row's type is unmapped, and nothing in this class
     * removes entries.
     */
    private final HashMap<String,String> currentTransactionsCache = new HashMap<String,String>();
    //We aint that serious with loanTransactionsCache. Just maintained to keep trails
    private final HashMap<String,String> loanTransactionsCache = new HashMap<String,String>();//Keep History of Loan Records
    
    /**
     * The letter codes A to Y are fixed here, and later code depends on them: the withdrawal name
     * under B decides debit templates in processTransactions.
     */
    public VisionFundIntegration (MoonlightContext m, HLB bridge){
        super( m, bridge );
        this.NextBranchSyncDate = new Date();
        this.transactionTypeMapping.put("A", "Savings Deposit");
        this.transactionTypeMapping.put("B", "Savings Withdrawal");
        this.transactionTypeMapping.put("C", "Shares Deposit");
        this.transactionTypeMapping.put("D", "Shares Withdrawal");
        this.transactionTypeMapping.put("E", "Income Entry");
        this.transactionTypeMapping.put("F", "Expense Entry");
        this.transactionTypeMapping.put("G", "General Journal");
        this.transactionTypeMapping.put("H", "Error Correction");
        this.transactionTypeMapping.put("I", "Loan Disbursement");
        this.transactionTypeMapping.put("J", "Loan Repayment");
        this.transactionTypeMapping.put("K", "Penalty");
        this.transactionTypeMapping.put("L", "Write-offs");
        this.transactionTypeMapping.put("M", "Reschedule Loan");
        this.transactionTypeMapping.put("N", "Fees & Charges");
        this.transactionTypeMapping.put("O", "Member Transactions");
        this.transactionTypeMapping.put("P", "Savings Interest");
        this.transactionTypeMapping.put("Q", "Savings Transaction Fee");
        this.transactionTypeMapping.put("R", "Minimum Balance Fee");
        this.transactionTypeMapping.put("S", "Ledger Fee");
        this.transactionTypeMapping.put("T", "Transfer Amount");
        this.transactionTypeMapping.put("U", "Fixed Asset Depreciation");
        this.transactionTypeMapping.put("V", "Provision");
        this.transactionTypeMapping.put("W", "Penalty Calculation");
        this.transactionTypeMapping.put("X", "Interest Due");
        this.transactionTypeMapping.put("Y", "Batch Transactions");
        // The enable flag is read once, at construction; it is true only for YES in any letter
        // case, and an absent property counts as NO.
        this.shouldRunService = "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEVISIONFUNDMODULE","NO"));
    }
    
    
    /**
     * Run every time to cache static data from MSSQL.
     */
    public void syncStaticData() throws Exception{
        // Called at the start of each pass of the sync loop and does nothing until the stored time
        // has passed. With the default interval of 300 seconds, a sync done at 10:00:00 sets the
        // next one for after 10:05:00.
        Date now = new Date();
        if( now.after(getNextBranchSyncDate()) ){
            syncBranches();
            // Runs only after syncBranches returns normally, so a failed branch load keeps the old
            // time and is retried on the next pass. A non-numeric interval property makes parseInt
            // throw here, which also leaves the time unchanged.
            setNextBranchSyncDate( DateUtils.addSeconds( now, Integer.parseInt(getContext().getSystemProperties().getProperty("VFBranchSyncInterval", "300")) ) );
        }
    }
    
    public void syncBranches() throws Exception{
        logToConsole("Syncing branch information ");
        // Reads every branch code and name from the source company table, using the connection URL
        // in the system properties.
        CachedRowSet branchesSet = getMSSQLResult(getContext().getSystemProperties().getProperty("VisionFundDBURL"), "select branch, br_name from company");
        while( branchesSet.next() ){
            // Codes and names are trimmed before storing. An existing code is overwritten with the
            // newer name, and codes that disappear from the source stay in the shared branches
            // map.
            getContext().getSystemProperties().getBranches().put( branchesSet.getString("branch").trim(), branchesSet.getString("br_name").trim() );
        }
        logToConsole("Branches Synced Succesfully ");
    }
    
    public void processTransactions() throws Exception {
        
        // Takes at most the configured queue limit of unprocessed rows and left-joins their
        // subscription, so unsubscribed accounts still come back, with null subscription columns.
        // txtime2 re-renders the stored time text in the transactionDateFormat layout for use in
        // messages.
        CachedRowSet Unprocessed = getDbResult("select unprocessedC.*, S.id AS sid, S.account, S.`name`, S.alias, S.phone1, S.phone2, S.email1, S.email2, S.sendemail, S.sendatm, S.sendothers, S.atmminimum, S.othersdrminimum, S.otherscrminimum, S.sendsms, S.sendEmailFrom, S.sendEmailTo, S.sendSmsFrom, S.sendSmsTo, S.monthlySmsQuota, S.monthlySmsCount, S.`language` from (SELECT C.id AS txid, C.account AS thisAccount, C.reference, C.instruction, C.balanceBefore, C.balance, C.txamount, C.branch, C.atm, C.txtime, C.transactionType, date_format(str_to_date(C.txtime, '%Y-%m-%d %H:%i:%S.0'), '"+getContext().getSystemProperties().getProperty("transactionDateFormat")+"') as txtime2 from currentTransactions C where processed=0 LIMIT "+getContext().getSystemProperties().getQueueLimit()+") unprocessedC left join subscriptions S on unprocessedC.thisAccount=S.account");
        // An empty batch returns before any working maps are built.
        if( Unprocessed.size()==0 ){
            logToConsole(Log.DEBUG, "No Transactions pending processing" );
            return ;
        }
        
        // One map is reused for every row of the batch; values written while handling an earlier
        // row stay in it unless the next rowToMap call replaces those keys.
        HashMap<String,String> TransactionMap = new HashMap<String,String>();
        // Per-batch SMS counter per account, seeded from the first row's monthlySmsCount. Later
        // rows for the same account in this batch use the in-memory count, because the database
        // increment made below is not read back until the next batch.
        HashMap<String,AccountQuotaHolder> AccountBuffer = new HashMap<String,AccountQuotaHolder>();
        while( Unprocessed.next() ){
            
            try{
                Utils.rowToMap(Unprocessed, TransactionMap);
                // Expects the account to begin with a three-character branch prefix, as the import
                // methods build it: a stored 0012001234 becomes 2001234. An account shorter than
                // three characters throws, and the catch at the end leaves the row with
                // processed=0.
                TransactionMap.put("thisAccount", TransactionMap.get("thisAccount").substring(3));//Out goal is to lose the first 3 digits corresponding to branch.
                // Templates read the branch from atm, which the import methods fill with the
                // branch name taken from the branches cache.
                TransactionMap.put("branch", TransactionMap.get("atm"));
                // txtime now holds the formatted text from txtime2, so templates show the
                // configured layout and not the stored timestamp.
                TransactionMap.put("txtime", TransactionMap.get("txtime2"));
                TransactionMap.put("alias",Utils.ucFirst(TransactionMap.get("alias")));
                // Mixes row fields with a random float, so each attempt at the same row gets a
                // different id. The id tags the queued messages and is written back as
                // transactionId when the row is closed.
                String TransactionId = Utils.md5(TransactionMap.get("id")+TransactionMap.get("txamount")+TransactionMap.get("reference")+TransactionMap.get("thisAccount")+(new Random()).nextFloat() );
                if( "ALL".equals(getContext().getSystemProperties().getProperty("LogLevel","MINIMAL")) ){
                    logToConsole("Processing transaction for "+TransactionMap.get("thisAccount"));
                }
                
                // No subscription matched the left join: the row is closed without any message.
                if( TransactionMap.get("sid")==null || "".equals(TransactionMap.get("sid")) ){
                    logToConsole("Account "+TransactionMap.get("thisAccount")+" not subscribed");
                    executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='"+TransactionId+"' WHERE id="+TransactionMap.get("txid")+" LIMIT 1");
                    continue;
                }
                
                // parseInt throws when monthlySmsCount is null or not numeric, which sends the row
                // to the catch without marking it processed.
                if( !AccountBuffer.containsKey(TransactionMap.get("thisAccount")) ){
                    AccountBuffer.put(TransactionMap.get("thisAccount"), new AccountQuotaHolder( Integer.parseInt(TransactionMap.get("monthlySmsCount")) ));
                }
                
                //Before Anything, check is phone valid?, else disable sms sending
                String CleanedPhone = Utils.correctPhone(TransactionMap.get("phone1"));
                // A phone that cannot be corrected turns SMS off for this row only. A corrected
                // phone that differs from the stored one is written back to the subscription, so
                // later batches start from the corrected number.
                if( CleanedPhone==null ){
                    TransactionMap.put("sendsms", "0");
                    logToConsole("SMS turned off due to invalid phone "+TransactionMap.get("phone1")+" for account "+TransactionMap.get("thisAccount"));
                } else if( !CleanedPhone.equals(TransactionMap.get("phone1")) ){
                    TransactionMap.put("phone1", CleanedPhone);
                    this.executeDbUpdateNoResults("UPDATE subscriptions set phone1='"+Utils.escapeLine(TransactionMap.get("phone1"))+"' where id="+TransactionMap.get("sid")+" limit 1");
                }
                
                //If it is LD, process only for just 200 series
                if( (TransactionMap.get("transactionType").equalsIgnoreCase("Loan Disbursement") || TransactionMap.get("transactionType").equalsIgnoreCase("Error Correction")) && ! TransactionMap.get("thisAccount").startsWith("200") ){
                    // For loan disbursement and error correction, only accounts that start with
                    // 200 once the branch prefix is gone keep SMS. Other accounts still go through
                    // the email path below.
                    TransactionMap.put("sendsms", "0" );
                    logToConsole("Alerts disabled for Loan disbursement to non loan A/C");
                }
                
                // A type of exactly ATM is governed by sendatm and any other type by sendothers. A
                // 0 in the matching flag closes the row with neither email nor SMS.
                if( ("ATM".equals(TransactionMap.get("transactionType")) && "0".equals(TransactionMap.get("sendatm"))) || (!"ATM".equals(TransactionMap.get("transactionType")) && "0".equals(TransactionMap.get("sendothers"))) ){
                    logToConsole("["+TransactionMap.get("txid")+"] - Alerts disabled by this tx type");
                    this.executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='"+TransactionId+"' WHERE id="+TransactionMap.get("txid")+" LIMIT 1");
                    continue;
                }
                
                // Only the literal text 0 is caught here; a value written as 0.00 goes on to the
                // minimum checks.
                if( "0".equals(TransactionMap.get("txamount")) ) {
                    logToConsole("["+TransactionMap.get("txid")+"] - Amount does not qualify for this tx");
                    this.executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='"+TransactionId+"' WHERE id="+TransactionMap.get("txid")+" LIMIT 1");
                    continue;
                }
                
                // Minimums compare the absolute amount. ATM rows use atmminimum, other debits
                // (below zero) use othersdrminimum and other credits (zero or more) use
                // otherscrminimum. With othersdrminimum at 5000, -3000 is closed here while -6000
                // goes on.
                if( "ATM".equals(TransactionMap.get("transactionType")) && Math.abs(Unprocessed.getFloat("txamount"))<new Float(TransactionMap.get("atmminimum")) ){
                    logToConsole("["+TransactionMap.get("txid")+"] - Amount "+Utils.formatAmount(TransactionMap.get("txamount"))+" does not qualify for this tx");
                    this.executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='"+TransactionId+"' WHERE id="+TransactionMap.get("txid")+" LIMIT 1");
                    continue;
                } else if( !"ATM".equals(TransactionMap.get("transactionType")) && (Math.abs(Unprocessed.getFloat("txamount"))<new Float(TransactionMap.get("othersdrminimum")) && Unprocessed.getFloat("txamount")<0) ){
                    logToConsole("["+TransactionMap.get("txid")+"] - Amount "+Utils.formatAmount(TransactionMap.get("txamount"))+" does not qualify for this tx");
                    this.executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='"+TransactionId+"' WHERE id="+TransactionMap.get("txid")+" LIMIT 1");
                    continue;
                } else if( !"ATM".equals(TransactionMap.get("transactionType")) && (Math.abs(Unprocessed.getFloat("txamount"))<new Float(TransactionMap.get("otherscrminimum")) && Unprocessed.getFloat("txamount")>=0) ){
                    logToConsole("["+TransactionMap.get("txid")+"] - Amount ["+Utils.formatAmount(TransactionMap.get("txamount"))+"] does not qualify for this tx");
                    this.executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='"+TransactionId+"' WHERE id="+TransactionMap.get("txid")+" LIMIT 1");
                    continue;
                }
                
                //Create Email Record if it applies to this account    
                String Subject = "";
                // Email is handled before the quota check below, so a used-up SMS quota never
                // blocks email for the row.
                if("1".equals(TransactionMap.get("sendemail")) && !"".equals(TransactionMap.get("email1"))){
                    // applyMessageTemplate writes the formatted txamount back into TransactionMap,
                    // so the subject and the SMS template for this row see that value.
                    String Msg = applyMessageTemplate(getContext().getSystemProperties().getEmailTemplate(), TransactionMap);
                    Subject = applyMessageTemplate(getContext().getSystemProperties().getEmailSubjectTemplate(),TransactionMap); 
                    // Inside the subscriber's email window the message is queued now. Otherwise it
                    // is scheduled for the slot getNextTimeSlot works out from the same window.
                    if( Utils.isTimeBetween(TransactionMap.get("sendEmailFrom"), TransactionMap.get("sendEmailTo")) ){
                        logToConsole("["+TransactionMap.get("txid")+"] - Email Queued for account "+TransactionMap.get("thisAccount"));
                        queueImmediateMessage(1, TransactionMap.get("email1"), TransactionMap.get("email2"), TransactionMap.get("sid"), Msg, TransactionId, Subject);
                    } else {  
                        logToConsole("["+TransactionMap.get("txid")+"] - Email Scheduled for account "+TransactionMap.get("thisAccount"));
                        queueScheduledMessage(1, TransactionMap.get("email1"), TransactionMap.get("email2"), TransactionMap.get("sid"), Msg, TransactionId, Utils.getNextTimeSlot(TransactionMap.get("sendEmailFrom"), TransactionMap.get("sendEmailTo")), Subject);
                    }
                    // Flags the row as having produced an email and stamps the subscription's last
                    // email time, whatever happens with SMS afterwards.
                    this.executeDbUpdateNoResults("UPDATE currentTransactions SET emailQualified=1 WHERE id="+TransactionMap.get("txid")+" LIMIT 1");
                    this.executeDbUpdateNoResults("UPDATE subscriptions SET lastEmailDate=now() where id='"+TransactionMap.get("sid")+"' limit 1");
                }
                
                //If it has reached a certain limit, stop sending
                if( "YES".equals(getContext().getSystemProperties().getProperty("ENABLEBUNDLEPROCESSING","YES")) && AccountBuffer.get(TransactionMap.get("thisAccount")).getCurrentQuota() >= Integer.parseInt(TransactionMap.get("monthlySmsQuota")) ){
                    logToConsole("["+TransactionMap.get("txid")+"] - Account "+TransactionMap.get("thisAccount")+" has no credits left for this month.");
                    this.executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='"+TransactionId+"' WHERE id="+TransactionMap.get("txid")+" LIMIT 1");
                    continue;
                }
                
                //Also create SMS records
                if("1".equals(TransactionMap.get("sendsms"))){
                    
                    // The SMS template is looked up by language key. With
                    // DIFFERENT_CR_DR_TEMPLATES set, withdrawal rows use the debit key and every
                    // other type uses the credit key.
                    String Msg;
                    if( StringUtils.equalsIgnoreCase("YES", getContext().getSystemProperties().getProperty("DIFFERENT_CR_DR_TEMPLATES", "NO")) ){
                        //Support for Credit Or Debit Templates, switch (choose) the right one
                        String crLangToUse = getContext().getSystemProperties().getProperty("FORCE_CR_TEMPLATE", TransactionMap.get("language"));
                        // FORCE_CR_TEMPLATE and FORCE_DR_TEMPLATE, when present, replace the
                        // subscriber's language as the template key; when absent, the default
                        // argument, the row's language, is used.
                        String drLangToUse = getContext().getSystemProperties().getProperty("FORCE_DR_TEMPLATE", TransactionMap.get("language"));
                        // Compares against the name stored under letter B, so changing that
                        // mapping entry changes which rows count as debits here.
                        String langToUse = StringUtils.equalsIgnoreCase(TransactionMap.get("transactionType"), transactionTypeMapping.get("B") )? drLangToUse:crLangToUse;
                        Msg = applyMessageTemplate( getContext().getSystemProperties().getSmsTemplates().get(langToUse), TransactionMap );
                    } else {
                        Msg = applyMessageTemplate(getContext().getSystemProperties().getSmsTemplates().get(TransactionMap.get("language")), TransactionMap);
                    }
               
                    //Send SMS
                    if( Utils.isTimeBetween(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo")) ){
                        logToConsole("["+TransactionMap.get("txid")+"] - SMS Queued for account "+TransactionMap.get("thisAccount"));
                        // Subject is empty unless the email branch above filled it.
                        queueImmediateMessage(0, TransactionMap.get("phone1"), TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, TransactionId, Subject);
                    } else {
                        logToConsole("["+TransactionMap.get("txid")+"] - SMS Scheduled for account "+TransactionMap.get("thisAccount"));
                        queueScheduledMessage(0, TransactionMap.get("phone1"), TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, TransactionId, Utils.getNextTimeSlot(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo")), "");
                    }
                    // After queueing, the row is flagged smsQualified, the subscription's monthly
                    // count and last SMS time are updated in the database, and addAccountCharge is
                    // called for the stripped account.
                    executeDbUpdateNoResults("UPDATE currentTransactions SET smsQualified=1 WHERE id="+TransactionMap.get("txid")+" LIMIT 1");
                    executeDbUpdateNoResults("UPDATE subscriptions SET monthlySmsCount=monthlySmsCount+1,lastSmsDate=now() where id='"+TransactionMap.get("sid")+"' limit 1");
                    this.executeDbUpdateNoResults("CALL addAccountCharge('"+Utils.escapeLine(TransactionMap.get("thisAccount"))+"')");//increase system charges
                
                    //Track quota
                    AccountBuffer.get(TransactionMap.get("thisAccount")).IncrementQuota(1);
                    // Fires only on the step that makes the count equal the quota, so the used-up
                    // notice goes out once per batch. It is scheduled one minute ahead, to phone1
                    // only, with subscription id 0 and an empty transaction id.
                    if( "YES".equals(getContext().getSystemProperties().getProperty("ENABLEBUNDLEPROCESSING","YES")) && AccountBuffer.get(TransactionMap.get("thisAccount")).getCurrentQuota() == Integer.parseInt(TransactionMap.get("monthlySmsQuota")) ){
                        logToConsole("["+TransactionMap.get("txid")+"] - Account "+TransactionMap.get("thisAccount")+" has used up all credits now");
                        Msg = applyMessageTemplate(getContext().getSystemProperties().getQuotaUsedupSmsTemplate(), TransactionMap);
                        Date d = new Date();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(d);
                        cal.add(Calendar.MINUTE, 1);
                        queueScheduledMessage(0,TransactionMap.get("phone1"),"","0",Msg,"",cal.getTime(),"");
                    }
                }
                
                // Reached only when no earlier check continued; closes the row with its
                // transactionId.
                this.executeDbUpdateNoResults("UPDATE currentTransactions SET processed=1, transactionId='"+TransactionId+"' WHERE id="+TransactionMap.get("txid")+" LIMIT 1");
            }catch(Exception e){
                // A failure is logged and the loop moves to the next row. A row that fails before
                // any update setting processed=1 keeps processed=0 and returns in a later batch,
                // even if some of its messages were already queued.
                e.printStackTrace( getContext().getErrorStream() );
                logToConsole("["+TransactionMap.get("txid")+"] - Tx for Account "+TransactionMap.get("thisAccount")+" Failed to be processed: "+e.getMessage());
            }
        }
    }
    
    
    public void processLoanReminders() throws Exception {
        
        // Reads every unprocessed reminder row, with no batch limit.
        CachedRowSet loanTransactions = getDbResult("select * from loanTransactions where processed=0");
        if( loanTransactions.size()==0 ){
            if( "ALL".equals(this.getContext().getSystemProperties().getProperty("LogLevel","MINIMAL")) ){
                logToConsole("No Repayment transactions to process");
            }
            return ;
        }
        
        // today is fixed for the whole batch, so all expiry checks use the same day even if the
        // loop runs past midnight.
        Date today = new Date();        
        // Renders the due date as day/month/year for the nextRepaymentDate key.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
        while( loanTransactions.next() ){
            try{

                logToConsole("Processing repayment transaction for "+loanTransactions.getString("account"));
                // Penalty rows get a built-in message, not a template. They are marked processed
                // whether or not queueing worked, because the inner catch absorbs a queue failure.
                if( "PENALTY".equals(loanTransactions.getString("alertType")) ){
                    try{
                        String Msg = "Dear "+ WordUtils.capitalizeFully(loanTransactions.getString("name").trim()) +", You have been fined UGX "+Utils.formatAmount(loanTransactions.getString("amount"))+" for delayed payment. Always pay on the due date or before. Thanks Northwind Finance";
                        queueImmediateMessage(0, loanTransactions.getString("phone"), "","0", Msg, "", ""); 
                        logToConsole("Queued Penalty Message");                        
                    }catch(Exception e){
                        e.printStackTrace(getContext().getErrorStream());
                    }
                    this.executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid="+loanTransactions.getString("ptid")+" limit 1");
                    continue ;
                }
                // dueDate and today are compared as text, which follows date order only when both
                // use the same fixed-width year-first layout. A PRIOR reminder whose due day has
                // passed is closed unsent.
                if( "PRIOR".equals(loanTransactions.getString("alertType")) && loanTransactions.getString("dueDate").compareTo(Utils.DB_DATE_FORMAT.format(today))<0 ){
                    logToConsole("This reminder expired");
                    this.executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid="+loanTransactions.getString("ptid")+" limit 1");
                    continue ;
                }
                // A TODAY reminder is sent only on its exact due day; on any other day it is
                // closed unsent.
                if( "TODAY".equals(loanTransactions.getString("alertType")) && !loanTransactions.getString("dueDate").equals(Utils.DB_DATE_FORMAT.format(today)) ){
                    logToConsole("This Today reminder expired");
                    this.executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid="+loanTransactions.getString("ptid")+" limit 1");
                    continue ;
                }
                // An ARREAR reminder whose due day is still ahead is closed unsent.
                if( "ARREAR".equals(loanTransactions.getString("alertType")) && loanTransactions.getString("dueDate").compareTo(Utils.DB_DATE_FORMAT.format(today))>0){
                    logToConsole("This ARREAR reminder expired");
                    this.executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid="+loanTransactions.getString("ptid")+" limit 1");
                    continue ;
                }

                // A fresh map per row, filled from the row's columns and then overwritten below
                // with the keys the templates read.
                HashMap<String,String> TransactionMap = new HashMap<String,String>();
                Utils.rowToMap(loanTransactions, TransactionMap);

                // Template choice: the prior-loan template by default, the monthly arrears
                // property (with a built-in fallback) for MON_ARREAR, then TODAY and ARREARS
                // override in that order. alertType holds one value, so at most one override
                // applies.
                String TemplateToUse = getContext().getSystemProperties().getPriorLoanSmsTemplate();
                if( "MON_ARREAR".equals(loanTransactions.getString("alertType")) ){
                    TemplateToUse = getContext().getSystemProperties().getProperty("VF_MONTHLY_ARREARS_TEMPLATE", "Dear {ALIAS}, Your NORTHWIND FINANCE LOAN was not paid last month. Pay before 5th of this month. For inquiries or details call: 0700000001");
                }
                TemplateToUse = "TODAY".equals(loanTransactions.getString("alertType"))? getContext().getSystemProperties().getTodayLoanSmsTemplate() :TemplateToUse ;
                TemplateToUse = "ARREARS".equals(loanTransactions.getString("alertType"))? getContext().getSystemProperties().getArrearsLoanSmsTemplate() :TemplateToUse ;

                // Reminders use a fixed window from 08:00 to 18:00, not a subscription's window,
                // and subscription id 0.
                TransactionMap.put("sendSmsFrom", "08:00:00");
                TransactionMap.put("sendSmsTo", "18:00:00");
                TransactionMap.put("txamount", loanTransactions.getString("amount"));
                // getDate throws or fails on a missing or unparseable dueDate, which sends the row
                // to the catch below unprocessed.
                TransactionMap.put("nextRepaymentDate", fmt.format(loanTransactions.getDate("dueDate")));
                TransactionMap.put("thisAccount",loanTransactions.getString("account")) ;
                TransactionMap.put("phone1", loanTransactions.getString("phone"));
                TransactionMap.put("phone2", loanTransactions.getString("phone"));
                TransactionMap.put("sid","0");

                String Msg = applyMessageTemplate(TemplateToUse, TransactionMap);

                if( Utils.isTimeBetween(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo")) ){
                    logToConsole(" ["+TransactionMap.get("id")+"] - Loan SMS Queued for account "+TransactionMap.get("thisAccount"));
                    queueImmediateMessage(0, TransactionMap.get("phone1"), TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, "", "");
                } else {
                    logToConsole(" ["+TransactionMap.get("id")+"] - Loan SMS Scheduled for account "+TransactionMap.get("thisAccount"));
                    queueScheduledMessage(0, TransactionMap.get("phone1"), TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, "", Utils.getNextTimeSlot(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo")), "");
                }

                // Closed only after queueing; a failure above skips this update, so the row is
                // tried again on the next pass.
                this.executeDbUpdateNoResults("update loanTransactions set processed=1 where ptid="+loanTransactions.getString("ptid")+" limit 1");

            }catch(Exception e){
                e.printStackTrace(getContext().getErrorStream());
                logToConsole("An error occured while processing a loan transaction.");
            }
        }
    }
    
    
    public boolean syncLoanRepayments() throws Exception{
        
        // Matches the layout that processTransactions parses back with str_to_date, seconds
        // followed by a literal .0.
        SimpleDateFormat tmpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");
        StringBuilder sQ = new StringBuilder();
        Date today = new Date();
        
        sQ.append("select m.gl_no,m.ac_no,m.gl_no+m.ac_no as account,  ");
        sQ.append(" m.trx_no as reference, m.trx_date as txtime, m.trx_date, c.name as customername, c.phone as phoneno,   ");
        // Loan payments become negative amounts: principal 1000, interest 200 and penalty 50 give
        // -(1000+200+50) = -1250, so they count as debits in the alert minimum checks.
        sQ.append(" '0' as balance, m.branch as branch, m.branch as atm, -1*(abs(m.principal)+abs(m.interest)+abs(m.penalty)) as txamount, m.trx_type , m.trx_no as instruction,  ");
        sQ.append(" '' as transactionType, m.penalty  ");
        sQ.append(" from loanhist m inner join customer c on m.ac_no = c.cust_no and m.branch = c.branch  ");
        // Only loan payments (LP) dated today are read, so a payment from an earlier day is not
        // picked up on later days.
        sQ.append(" where (m.trx_type='LP') and (m.trx_date='").append(Utils.DB_DATE_FORMAT.format(today)).append("')  ");        
        String Query = sQ.toString();
        
        // A null result set means the query failed; the method returns false and the caller goes
        // on to the next sync step.
        CachedRowSet resultset = getMSSQLResult(getContext().getSystemProperties().getProperty("VisionFundDBURL"), Query );
        if( resultset==null ){
            logToConsole(" ######### Failed to get resultset..");
            return false ;
        }
        
        while( resultset.next() ){
            
            // The branch code is prefixed to the account, giving the form that processTransactions
            // later strips with substring(3).
            String Account = resultset.getString("branch").trim()+resultset.getString("account").trim();
            // Uses the same key scheme and the same cache as syncTransactions, so a row seen by
            // either import is skipped by both.
            String CacheString = Utils.md5(Account+resultset.getString("txamount").trim()+resultset.getString("reference").trim());
            
            if( getCurrentTransactionsCache().containsKey(CacheString) ){
                continue;
            }
            
            try{                
                
                String UpdateQuery="";
                try{
                    // The first word of the customer name becomes the alias; an empty name gives
                    // an empty alias, and a null name throws into the inner catch.
                    String alias = resultset.getString("customername").split(" ")[0];
                    String CorrectedPhone = Utils.correctPhone(resultset.getString("phoneno"));
                    if( CorrectedPhone!= null ){
                        // AccountAutoSub runs only for a correctable phone and only when
                        // ENABLEAUTOSUBSCRIPTION is YES (the default); the insert below is built
                        // either way.
                        String auto_sub_query = "CALL AccountAutoSub('" + Utils.escapeLine(Account) + "', '" + Utils.escapeLine(resultset.getString("customername").trim()) + "', '" + Utils.escapeLine(alias) + "', '" + Utils.escapeLine(CorrectedPhone) + "')";
                        //do not auto subscribe if auto subscription is not enabled
                        if("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEAUTOSUBSCRIPTION", "YES"))){
                            executeDbUpdateNoResults(auto_sub_query);
                        } else{
                            logToConsole("Auto subscription is not enabled...skipping AutoSub");
                        }
                    } else {
                        logToConsole(" Auto Sub / Update skipped due to incorrect phone:"+resultset.getString("phoneno"));
                    }
                    
                    String Balance = "0";
                    Date txTime = resultset.getDate("txtime");
                    String tmpTime = tmpFormat.format( txTime );
                    // Branch name from the cache that syncBranches fills, or empty when the branch
                    // has not been loaded yet. It goes into both the atm and branch columns.
                    String txLocation = getContext().getSystemProperties().getBranches().containsKey(resultset.getString("branch").trim())?getContext().getSystemProperties().getBranches().get(resultset.getString("branch").trim()) : "";
                    
                    String Ref = resultset.getString("reference").trim();
                    // The last character of the reference picks the type, so a reference ending in
                    // J maps to Loan Repayment. An unmapped suffix is cached so later passes skip
                    // the row without trying to insert it. An empty reference makes substring
                    // throw, caught below.
                    String TxTypeInd = Ref.substring(Ref.length()-1);
                    if(!transactionTypeMapping.containsKey(TxTypeInd)){
                        getCurrentTransactionsCache().put(CacheString, CacheString); //Avoid importing it again.
                        continue;
                    }
                    String TransactionType = transactionTypeMapping.containsKey(TxTypeInd)?transactionTypeMapping.get(TxTypeInd):"";
                    
                    // instruction receives the type name as well as transactionType, and balance
                    // is always 0. insert ignore lets the database drop a row its keys reject
                    // without raising an error.
                    StringBuilder queryBuilder = new StringBuilder();
                    queryBuilder.append("insert ignore into currentTransactions  ");
                    queryBuilder.append(" (account, txamount, balance, reference,");
                    queryBuilder.append(" instruction, atm, branch, transactionType, txtime, customerName, customerPhone) ");
                    queryBuilder.append(" values ( ");
                    queryBuilder.append(" '").append(Utils.escapeLine(Account)).append("' ");
                    queryBuilder.append(", '").append(Utils.escapeLine(resultset.getString("txamount").trim())).append("' ");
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

                    // If anything above throws, UpdateQuery stays empty and no insert runs, so the
                    // row is tried again on the next pass.
                    UpdateQuery = queryBuilder.toString();

                }catch(Exception e){
                    e.printStackTrace( getContext().getErrorStream() );
                    logToConsole(" ######### Auto subscription failed. "+e.getMessage());
                }
                // The key is cached only when the update helper reports success.
                if( !("".equals(UpdateQuery)) && this.executeDbUpdateNoResults(UpdateQuery) ){
                    getCurrentTransactionsCache().put(CacheString, CacheString);
                }

            }catch(Exception ex){
                logToConsole("An error occured while importing a transaction. "+ex.getMessage());
                ex.printStackTrace(getContext().getErrorStream());
            }             

        }
        
        logToConsole(""+getLoanTransactionsCache().size()+" Loan transactions processed so far ");
        return true;
    }
    
    public boolean syncLoanTransactions() throws Exception{ 
        //Sync Loan repayment transactions
        try{
            // Each sub-sync has its own catch, so a failure in repayments does not stop the
            // monthly arrears or the disbursement reminders below.
            syncLoanRepayments();
        }catch(Exception e){
            e.printStackTrace(getContext().getErrorStream());
        }
        
        //Sync Monthly Arrears data when its run date is due
        try{
            // Returns at once unless its run date stored in a file has come; see that method.
            syncMonthlyLoanArrearsTransactions();
        }catch(Exception e){
            e.printStackTrace(getContext().getErrorStream());
        }
        
        StringBuilder sQ = new StringBuilder();
        Date today = new Date();
        // Reminders are pulled two days ahead: a row dated two days from today becomes a reminder
        // now.
        Date twoDaysFromToday = DateUtils.addDays(today, 2);
        sQ.append("select m.gl_no,m.ac_no,m.gl_no+m.ac_no as account,  ");
        sQ.append(" m.trx_no as reference, m.trx_date as txtime, m.trx_date, c.name as customername, c.phone as phoneno,   ");
        sQ.append(" '0' as balance, m.branch as branch, m.branch as atm, m.principal+m.interest+m.penalty as txamount, m.trx_type , m.trx_no as instruction,  ");
        sQ.append(" '' as transactionType, m.penalty  ");
        sQ.append(" from loanhist m inner join customer c on m.ac_no = c.cust_no and m.branch = c.branch  ");
        sQ.append(" inner join loans l on m.ac_no = l.ac_no and m.branch = l.branch and m.trx_no=l.trx_no ");
        // Only LD and PEN rows for loans not fully paid and dated exactly two days from today.
        sQ.append(" where l.full_paid=0 and (trx_type='LD' or trx_type='PEN') and (m.trx_date='").append(Utils.DB_DATE_FORMAT.format(twoDaysFromToday)).append("')  ");
        String Query = sQ.toString();
        
        CachedRowSet resultset = getMSSQLResult(getContext().getSystemProperties().getProperty("VisionFundDBURL"), Query);
        if( resultset==null ){
            logToConsole(" ######### Failed to get resultset..");
            return false ;
        }
        
        while( resultset.next() ){
            
            String Account = resultset.getString("branch").trim()+resultset.getString("account").trim();
            // Same key scheme as the current-transaction imports, but checked against the loan
            // cache.
            String CacheString = Utils.md5(Account+resultset.getString("txamount").trim()+resultset.getString("reference").trim());
            
            if( getLoanTransactionsCache().containsKey(CacheString) ){
                continue;
            }
            
            try{                
                
                String UpdateQuery="";
                String CorrectedPhone = Utils.correctPhone(resultset.getString("phoneno"));
                String alias = resultset.getString("customername").split(" ")[0];
                
                //Return one of PRIOR, TODAY or PENALTY
                String AlertType="PRIOR";
                // Alert type starts as PRIOR, becomes TODAY when the row date equals today, PRIOR
                // again when it equals today plus two, and PENALTY for any PEN row whatever its
                // date. With the query's date filter, non-penalty rows come out as PRIOR.
                AlertType = Utils.DB_DATE_FORMAT.format( resultset.getDate("trx_date") ).equalsIgnoreCase(Utils.DB_DATE_FORMAT.format(today))?"TODAY":AlertType;
                AlertType = Utils.DB_DATE_FORMAT.format( resultset.getDate("trx_date") ).equalsIgnoreCase(Utils.DB_DATE_FORMAT.format(twoDaysFromToday))?"PRIOR":AlertType;
                AlertType = "PEN".equalsIgnoreCase(resultset.getString("trx_type"))?"PENALTY":AlertType;
                // Penalty rows carry only the penalty column as amount; other rows carry principal
                // plus interest plus penalty.
                String Amount = "PEN".equalsIgnoreCase(resultset.getString("trx_type"))?resultset.getString("penalty"):resultset.getString("txamount");
                
                // A row with a phone that cannot be corrected builds no insert and is not cached,
                // so it is checked again on every pass. The account column is stored as returned,
                // without the branch prefix the other imports add.
                if( CorrectedPhone != null ){
                    UpdateQuery = "insert ignore into loanTransactions "
                            + "(account,alertType,amount,phone,name,alias,entryDate,dueDate)"
                            + "values('"+Utils.escapeLine(resultset.getString("account"))+"','"+AlertType+"',"
                            + "'"+Utils.escapeLine(Amount)+"',"
                            + "'"+Utils.escapeLine(CorrectedPhone)+"',"
                            + "'"+Utils.escapeLine(resultset.getString("customername").trim())+"',"
                            + "'"+Utils.escapeLine(alias.trim())+"',"
                            + " now(),"
                            + "'"+Utils.DB_DATE_FORMAT.format(resultset.getDate("trx_date"))+"')";
                }

                // Cached only after a successful insert, so a failed insert is attempted again on
                // the next pass.
                if( !("".equals(UpdateQuery)) && this.executeDbUpdateNoResults(UpdateQuery) ){
                    getLoanTransactionsCache().put(CacheString, CacheString);
                }

            }catch(Exception ex){
                logToConsole("An error occured while importing a loan transaction. "+ex.getMessage());
                ex.printStackTrace(getContext().getErrorStream());
            }             

        }
        
        logToConsole(""+getLoanTransactionsCache().size()+" Loan transactions processed so far ");
        return true; 
    }
    
    public boolean syncMonthlyLoanArrearsTransactions() throws Exception{
        
        Date today = new Date();
        // The next run date is kept through loadValueFromFile; when no value is stored, the
        // default is already past, so the first call runs.
        String nextRunDateString = loadValueFromFile("vf.monthly.arrears.nextrundate","2000-01-01");
        Date nextRunDateDate = Utils.getDateFromString(nextRunDateString,"yyyy-MM-dd");
        // An unreadable stored date stops the extract with false and leaves the file as it is.
        if( nextRunDateDate==null ){ logToConsole("Unable to determine if to extract arrears for today due to invalid date "+nextRunDateString); return false; }
        if( nextRunDateDate.after(today) ){ logToConsole(Log.DEBUG,"Arrears extract for VF is won't run today, its set to run on "+nextRunDateString); return false; }
        
        StringBuilder sQ = new StringBuilder();
        sQ.append("select a.branch,a.gl_no,a.ac_no,a.cycle,b.name,b.phone "); 
        sQ.append(" from ( select dbo.fn_get_age(a.branch, a.gl_no, a.ac_no, a.cycle) as age,");
        sQ.append(" a.branch,a.gl_no,a.ac_no,a.cycle,a.disb_date, a.full_paid,a.officer,a.loan_bal,b.max_date from my_installment_1 a,my_installment b "); 
        sQ.append(" where a.branch =b.branch and a.gl_no =b.gl_no and a.ac_no=b.ac_no and a.cycle=b.cycle  ");
        // Keeps loans whose age from fn_get_age meets the threshold, joined to customers whose
        // phone is ten characters long.
        sQ.append(" and dbo.fn_get_age(a.branch, a.gl_no, a.ac_no, a.cycle) >='34' ");               
        sQ.append(" group by a.branch,a.gl_no,a.ac_no,a.cycle,a.disb_date, a.full_paid,a.officer,a.max_date,a.loan_bal,b.max_date, b.demanded_amt) a,customer b ");        
        sQ.append(" where a.branch =b.branch and a.ac_no=b.cust_no and LEN(phone)='10' ");
        sQ.append(" group by  a.branch,a.gl_no,b.name,a.ac_no,a.cycle,b.phone   ");
        String Query = sQ.toString();
        
        // A failed query returns before the next run date is written, so the extract tries again
        // on the next pass.
        CachedRowSet resultset = getMSSQLResult(getContext().getSystemProperties().getProperty("VisionFundDBURL"), Query);
        if( resultset==null ){
            logToConsole(" ######### Failed to get resultset..");
            return false ;
        }
        logToConsole( "Monthly arrears result count is "+resultset.size() );
        
        while( resultset.next() ){
            
            String Account = resultset.getString("branch").trim()+resultset.getString("ac_no").trim();
            // The key includes today's date: a repeat run on the same day skips accounts already
            // inserted, while a run on a later day can insert them again.
            String CacheString = Utils.md5(Account+resultset.getString("gl_no").trim()+resultset.getString("phone").trim()+Utils.DB_DATE_FORMAT.format(today));
            
            if( getLoanTransactionsCache().containsKey(CacheString) ){
                continue;
            }
            
            try{                
                
                String UpdateQuery="";
                String CorrectedPhone = Utils.correctPhone(resultset.getString("phone"));
                String alias = resultset.getString("name").split(" ")[0];
                String AlertType = "MON_ARREAR";
                String Amount = "9999999";
                // dueDate is set to today. processLoanReminders has no expiry check for
                // MON_ARREAR, so these rows are sent whenever it reads them.
                if( CorrectedPhone != null ){
                    UpdateQuery = "insert ignore into loanTransactions "
                            + "(account,alertType,amount,phone,name,alias,entryDate,dueDate)"
                            + "values('"+Utils.escapeLine(Account)+"','"+AlertType+"',"
                            + "'"+Utils.escapeLine(Amount)+"',"
                            + "'"+Utils.escapeLine(CorrectedPhone)+"',"
                            + "'"+Utils.escapeLine(WordUtils.capitalizeFully(resultset.getString("name").trim()))+"',"
                            + "'"+Utils.escapeLine(alias.trim())+"',"
                            + " now(),"
                            + "'"+Utils.DB_DATE_FORMAT.format(today)+"')";
                }

                // Only successful inserts are cached; failed rows are not retried, because the run
                // date moves forward after the loop.
                if( !("".equals(UpdateQuery)) && this.executeDbUpdateNoResults(UpdateQuery) ){
                    getLoanTransactionsCache().put(CacheString, CacheString);
                }

            }catch(Exception ex){
                logToConsole("An error occured while importing a loan transaction. "+ex.getMessage());
                ex.printStackTrace(getContext().getErrorStream());
            }             

        }
        
        //Record next processing date: the third day of next month, moved past weekends
        Date oneMonthFromToday = DateUtils.addMonths(today, 1);
        // Next run is the third of next month. Run on the 15th: one month on is the 15th of next
        // month, truncating gives the 1st, adding two days gives the 3rd.
        Date firstDayOfNextMonth = DateUtils.truncate(oneMonthFromToday, Calendar.MONTH);
        Date whenToRun = DateUtils.addDays(firstDayOfNextMonth, 2);
        
        //Whenever it falls on a weekend, add 1 day till we get a working day
        while( DateUtils.toCalendar(whenToRun).get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY || DateUtils.toCalendar(whenToRun).get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY ){
            // If the 3rd is a Saturday, the loop moves it to Sunday and then to Monday the 5th.
            whenToRun = DateUtils.addDays(whenToRun, 1);
        }
        
        // Written once the loop ends, even if some rows failed; only a failed query or a bad
        // stored date keeps the date from moving forward.
        updateValueToFile( Utils.DB_DATE_FORMAT.format(whenToRun),"vf.monthly.arrears.nextrundate" );

        logToConsole(""+getLoanTransactionsCache().size()+" Loan transactions processed so far ");
        return true;
    }
    
    public boolean syncExpiringLoans() throws Exception{
        
        Date today = new Date();
        // Same file-backed run-date guard as the monthly extract, but a missing value defaults to
        // today, which parses to midnight and so is not after now: the first call runs.
        String nextRunDateString = loadValueFromFile("vf.daily.expiring.nextrundate",Utils.DB_DATE_FORMAT.format(today));
        Date nextRunDateDate = Utils.getDateFromString(nextRunDateString,"yyyy-MM-dd");
        if( nextRunDateDate==null ){ logToConsole("Unable to determine if to extract arrears for today due to invalid date "+nextRunDateString); return false; }
        if( nextRunDateDate.after(today) ){ logToConsole(Log.DEBUG,"Expiring loans extract for VF is won't run today, its set to run on "+nextRunDateString); return false; }
        
        StringBuilder sQ = new StringBuilder();
        // Lists name and phone for loans that expire exactly 30 days after the source server's
        // current date, have a positive summed balance and are not in the write-off table. The
        // outer group by leaves one row per name and phone pair.
        sQ.append("select  a.Customer_Name as CustomerName,a.phone as Phone from(");
        sQ.append(" select a.branch,c.name as Customer_Name,c.phone,a.gl_no,a.ac_no,a.cycle,a.cust_type,a.loan_amt,"); 
        sQ.append(" a.disb_date, convert(date,a.exp_date) as Expiry_date, a.officer,"); 
        sQ.append(" SUM(b.principal+b.interest+b.penalty) as Loan_balance"); 
        sQ.append(" from consolidated.dbo.loans a,consolidated.dbo.loanhist b,consolidated.dbo.customer c");
        sQ.append(" where a.ac_no Not in");
        sQ.append(" (select p.ac_no from woff_loans p where a.branch=b.branch and"); 
        sQ.append(" a.ac_no=b.ac_no and a.cycle=p.cycle and a.gl_no=p.gl_no)"); 
        sQ.append(" and a.branch =b.branch and a.gl_no =b.gl_no and"); 
        sQ.append(" a.ac_no =b.ac_no and a.cycle =b.cycle and");
        sQ.append(" exp_date =convert(date,GETDATE()+30) and a.branch =c.branch and");
        sQ.append(" a.ac_no =c.cust_no and b.branch=c.branch and b.ac_no = c.cust_no");
        sQ.append(" group by a.branch,a.gl_no,a.ac_no,a.cycle,a.exp_date,a.officer,"); 
        sQ.append("a.cust_type,c.name,a.loan_amt,a.disb_date,c.phone");
        sQ.append(" having SUM(b.principal+b.interest+b.penalty) >0) a group by a.Customer_Name,a.phone ");
        String Query = sQ.toString();
        
        // A failed query returns false before the run date is written, so the extract tries again
        // on the next pass.
        CachedRowSet resultset = getMSSQLResult(getContext().getSystemProperties().getProperty("VisionFundDBURL"), Query);
        if( resultset==null ){
            logToConsole(" ######### Failed to get resultset..");
            return false ;
        }
        logToConsole( "Count of expiring loans is "+resultset.size() );
        
        while( resultset.next() ){
            
            
            try{                
                // Invalid phones are logged and skipped for good, because the run date still moves
                // forward after the loop.
                String CorrectedPhone = Utils.correctPhone(resultset.getString("phone"));
                if( CorrectedPhone==null ){ 
                    logToConsole("Skipped expiring loans record because of invalid phone number "+resultset.getString("phone")); 
                    continue;
                }
                //SMS Details
                String TemplateToUse = getContext().getSystemProperties().getProperty("VF_EXPIRING_LOANS_TEMPLATE", "Northwind Finance: Dear {ACCOUNTDESCRIPTION}, your loan is about to close and you can process another loan. Visit our offices for more information or Call 0700000002.");

                // Only the keys for the sending window, recipient and name are set; the template's
                // placeholders are filled by applyMessageTemplate and the LocalService version it
                // calls.
                HashMap<String,String> TransactionMap = new HashMap<String,String>();

                TransactionMap.put("sendSmsFrom", "08:00:00");
                TransactionMap.put("sendSmsTo", "18:00:00");
                TransactionMap.put("sid","0");
                TransactionMap.put("phone1", CorrectedPhone);
                TransactionMap.put("phone2", "");
                // The name is trimmed and title-cased, so an upper-case source name is shown with
                // only initial capitals.
                TransactionMap.put("name", WordUtils.capitalizeFully(StringUtils.trim(resultset.getString("CustomerName"))) );

                String Msg = applyMessageTemplate(TemplateToUse, TransactionMap);

                // Uses the same fixed window from 08:00 to 18:00 as the loan reminders; outside it
                // the SMS is scheduled for the next slot.
                if( Utils.isTimeBetween(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo")) ){
                    logToConsole(" ["+TransactionMap.get("id")+"] - Loan Expiring reminder SMS Queued for account "+TransactionMap.get("thisAccount"));
                    queueImmediateMessage(0, TransactionMap.get("phone1"), TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, "", "");
                } else {
                    logToConsole(" ["+TransactionMap.get("id")+"] - Loan Expiring reminder  Scheduled for account "+TransactionMap.get("thisAccount"));
                    queueScheduledMessage(0, TransactionMap.get("phone1"), TransactionMap.get("phone2"), TransactionMap.get("sid"), Msg, "", Utils.getNextTimeSlot(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo")), "");
                }
                
            }catch(Exception e){
                e.printStackTrace(getContext().getErrorStream());
                logToConsole("Failed to process expiring loan record for "+resultset.getString("phone") );
            }             

        }
        
        //Whenever it falls on a weekend, add 1 day till we get a working day
        Date whenToRun = DateUtils.addDays(today, 1);
        // Next run is tomorrow, moved past weekends: a Friday run gives Saturday, and the loop
        // moves it to Sunday and then Monday.
        while( DateUtils.toCalendar(whenToRun).get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY || DateUtils.toCalendar(whenToRun).get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY ){
            whenToRun = DateUtils.addDays(whenToRun, 1);
        }
        
        updateValueToFile( Utils.DB_DATE_FORMAT.format(whenToRun),"vf.daily.expiring.nextrundate" );

        // Expiry reminders have no per-record cache; the run-date file is what stops a second send
        // on the same day.
        return true;
    }
    
    /**
     * Sync Current Transaction Data into MySql
     * @return boolean
     */
    public boolean syncTransactions() throws Exception{
        
        // Same seconds-then-.0 layout as in syncLoanRepayments, so processTransactions can parse
        // txtime back.
        SimpleDateFormat tmpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");
        StringBuilder sQ = new StringBuilder();
        // Reads member transactions joined to customers; the WHERE clause appended below depends
        // on SyncHistoricalTransactions, and a non-historical run reads only today's session and
        // batch date.
        sQ.append("select m.gl_no,m.ac_no,gl_no+ac_no as account, ");
        sQ.append(" trx_no as reference, m.ses_date as txtime, c.name as customername, c.phone as phoneno,  ");
        sQ.append(" '0' as balance, m.branch as branch, m.branch as atm, m.amount as txamount, trx_no as instruction, '' as transactionType ");
        sQ.append(" from memtrans m inner join customer c on m.ac_no = c.cust_no and m.branch = c.branch ");
        String Query = sQ.toString();
        //If user wants to import old and new transactions;
        Query += "YES".equals(getContext().getSystemProperties().getProperty("SyncHistoricalTransactions","NO"))?"where m.ses_date>='2013-12-12'":" where m.ses_date=' "+Utils.DB_DATE_FORMAT.format(new Date())+"' and m.batch_date='"+Utils.DB_DATE_FORMAT.format(new Date())+"' ";
        // References ending in J are left out here; that suffix maps to Loan Repayment, which
        // syncLoanRepayments imports from the loan history.
        Query += " and m.trx_no not like '%J' ";
        
        // A failed query returns false, and the sync loop goes on to the loan steps.
        CachedRowSet resultset = getMSSQLResult(getContext().getSystemProperties().getProperty("VisionFundDBURL"), Query);
        if( resultset==null ){
            logToConsole(" ######### Failed to get resultset..");
            return false ;
        }
        
        // An empty result is a normal outcome and returns true, unlike a null result set.
        if( resultset.size()==0 ){
            if( "ALL".equals(getContext().getSystemProperties().getProperty("LogLevel")) ) logToConsole(" ######### No VF txns to sync");
            return true;
        }
        
        while( resultset.next() ){
            
            // Branch code plus account gives the form that processTransactions strips with
            // substring(3).
            String Account = resultset.getString("branch").trim()+resultset.getString("account").trim();
            String CacheString = Utils.md5(Account+resultset.getString("txamount").trim()+resultset.getString("reference").trim());
            
            // Shared with syncLoanRepayments, so a key cached by either import is skipped here.
            if( getCurrentTransactionsCache().containsKey(CacheString) ){
                continue;
            }
            
            try{                
                
                String UpdateQuery="";
                try{
                    String alias = resultset.getString("customername").split(" ")[0];
                    String CorrectedPhone = Utils.correctPhone(resultset.getString("phoneno"));
                    if (CorrectedPhone != null) {
                        String auto_sub_query = "CALL AccountAutoSub('" + Utils.escapeLine(Account) + "', '" + Utils.escapeLine(resultset.getString("customername").trim()) + "', '" + Utils.escapeLine(alias) + "', '" + Utils.escapeLine(CorrectedPhone) + "')";
                        //do not auto subscribe if auto subscription is not enabled
                        if("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEAUTOSUBSCRIPTION", "YES"))){
                            executeDbUpdateNoResults(auto_sub_query);
                        } else{
                            logToConsole("Auto subscription is not enabled...skipping AutoSub");
                        }
                    } else {
                        logToConsole(" Auto Sub / Update skipped due to incorrect phone:"+resultset.getString("phoneno"));
                    }

                    String Balance = "0";
                    
                    // Column labels in a result set are matched without regard to case, so txTime
                    // finds the txtime alias.
                    Date txTime = resultset.getDate("txTime");
                    String tmpTime = tmpFormat.format( txTime );
                    
                    // Empty when the branch is not in the cache yet, which happens if this runs
                    // before syncBranches has loaded it.
                    String txLocation = getContext().getSystemProperties().getBranches().containsKey(resultset.getString("branch").trim())?getContext().getSystemProperties().getBranches().get(resultset.getString("branch").trim()) : "";
                    
                    String Ref = resultset.getString("reference").trim();
                    String TxTypeInd = Ref.substring(Ref.length()-1);
                    // An unmapped suffix is cached so the row is skipped on later passes; an empty
                    // reference makes substring throw, caught below.
                    if(!transactionTypeMapping.containsKey(TxTypeInd)){
                        getCurrentTransactionsCache().put(CacheString, CacheString); //Avoid importing it again.
                        continue;
                    }
                    String TransactionType = transactionTypeMapping.containsKey(TxTypeInd)?transactionTypeMapping.get(TxTypeInd):"";
                    
                    StringBuilder queryBuilder = new StringBuilder();
                    queryBuilder.append("insert ignore into currentTransactions  ");
                    queryBuilder.append(" (account, txamount, balance, reference,");
                    queryBuilder.append(" instruction, atm, branch, transactionType, txtime, customerName, customerPhone) ");
                    queryBuilder.append(" values ( ");
                    queryBuilder.append(" '").append(Utils.escapeLine(Account)).append("' ");
                    queryBuilder.append(", '").append(Utils.escapeLine(resultset.getString("txamount").trim())).append("' ");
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

                }catch(Exception e){
                    e.printStackTrace( getContext().getErrorStream() );
                    logToConsole(" ######### Auto subscription failed. "+e.getMessage());
                }
                // If building the query failed, UpdateQuery is empty, nothing is inserted and
                // nothing is cached, so the row is tried again next pass.
                if( !("".equals(UpdateQuery)) && this.executeDbUpdateNoResults(UpdateQuery) ){
                    getCurrentTransactionsCache().put(CacheString, CacheString);
                }

            }catch(Exception ex){
                logToConsole("An error occured while importing a transaction. "+ex.getMessage());
                ex.printStackTrace(getContext().getErrorStream());
            }
        }
        
        // Reports the size of the cache, which counts keys since the process started, not rows
        // imported in this call.
        logToConsole(""+getCurrentTransactionsCache().size()+" Current transactions processed so far ");
        return true;
    }


    /**
     * Fills amount, alias and account placeholders, then passes the text and map to LocalService
     * for any placeholders left. The caller's map is changed in place.
     */
    @Override
    public String applyMessageTemplate(String Template, HashMap<String, String> map) {
        
        String Return = Template ;
        // txamount in the caller's map is replaced by its formatted text, and later reads of the
        // map see that value.
        map.put("txamount", Utils.formatAmount(map.get("txamount")));
        // With USEABSOLUTEAMOUNTS set to YES, every minus sign is removed from the formatted
        // amount, so a debit shows without its sign.
        if( "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("USEABSOLUTEAMOUNTS","NO")) ){
             //Remove "-" from amounts
             if( map.get("txamount")!=null ){
                 map.put("txamount",map.get("txamount").replaceAll("-", ""));
             }
        }
        // Each replacement runs only when its key is present; placeholders whose key is missing
        // are left for the LocalService version.
        Return = map.get("txamount")!=null?Return.replaceAll("\\{TRANSACTIONAMOUNT\\}", map.get("txamount")):Return ;
        // quoteReplacement makes characters such as $ or backslash in an alias be inserted
        // literally; the quoted text is then title-cased.
        Return = map.get("alias")!=null?Return.replaceAll("\\{ALIAS\\}", WordUtils.capitalizeFully(Matcher.quoteReplacement(map.get("alias")))):Return ;
        
        // In processTransactions the account held here has already lost its branch prefix, so that
        // shorter form is what messages show.
        if(map.get("thisAccount")!=null)    Return = Return.replaceAll("\\{ACCOUNTNUMBER\\}", map.get("thisAccount"));
        return super.applyMessageTemplate(Return, map);
    }
    
    /**
     * @return the NextBranchSyncDate
     */
    public Date getNextBranchSyncDate() {
        // Read only by syncStaticData to decide whether branches are due.
        return NextBranchSyncDate;
    }

    /**
     * @param NextBranchSyncDate the NextBranchSyncDate to set
     */
    public void setNextBranchSyncDate(Date NextBranchSyncDate) {
        this.NextBranchSyncDate = NextBranchSyncDate;
    }

    /**
     * @return the transactionTypeMapping
     */
    public HashMap<String, String> getTransactionTypeMapping() {
        // Returns the live map, so changes made through it alter the suffix lookup in both import
        // methods.
        return transactionTypeMapping;
    }

    /**
     * @param TransactionTypeMapping the transactionTypeMapping to set
     */
    public void setTransactionTypeMapping(HashMap<String, String> TransactionTypeMapping) {
        // Replaces the lookup table as a whole; the import methods use the new table from their
        // next row on.
        this.transactionTypeMapping = TransactionTypeMapping;
    }

    /**
     * @return the currentTransactionsCache
     */
    public HashMap<String, String> getCurrentTransactionsCache() {
        // Returns the live cache, the same instance the import methods read and fill.
        return currentTransactionsCache;
    }

    /**
     * @return the loanTransactionsCache
     */
    public HashMap<String, String> getLoanTransactionsCache() {
        // Returns the live loan cache, filled by the loan reminder, monthly arrears and repayment
        // logs.
        return loanTransactionsCache;
    }
    
    
    /**
     * Every SMS and email queued through this class passes through one of these two overrides
     * before LocalService.
     */
    @Override
    public OperationReturn queueImmediateMessage(int MessageType, String to1, String to2, String sid, String msg, String txid, String Subject) {
        // StringUtils.left keeps at most the first 160 characters and returns null for a null
        // message.
        msg = StringUtils.left(msg, 160); //do not allow more than 160 characters per msg
        return super.queueImmediateMessage(MessageType, to1, to2, sid, msg, txid, Subject);
    }

    @Override
    public OperationReturn queueScheduledMessage(int MessageType, String to1, String to2, String sid, String msg, String txid, Date maturityDate, String Subject) {
        // Same cap for scheduled messages, applied before the maturity date is handed on.
        msg = StringUtils.left(msg, 160); //do not allow more than 160 characters per msg
        return super.queueScheduledMessage(MessageType, to1, to2, sid, msg, txid, maturityDate, Subject);
    }
    
    
    /**
     * Registers only VF_Txn_Runnable as the service runnable; the sync loop starts only when that
     * runnable begins and hands it to spawnJob.
     */
    @Override
    public void setServiceRules() {
        
        // Import loop: branch cache first, then the date and license guards, then the three import
        // steps, then a pause.
        Runnable VF_Runnable = new Runnable(){
            
            @Override
            public void run() {
                getContext().getOutputStream().println(Utils.currentDate()+" ### VisionFund Sync integration service is now starting.");
                // Both loops check isServiceEnabled once per pass, so disabling the service takes
                // effect after the current pass and its sleep.
                while( isServiceEnabled() ){
                    
                    try{
                        // Branch caching runs before the date and license checks and has its own
                        // catch, so it still runs during a date or license error.
                        syncStaticData();
                    }catch(Exception e){
                        e.printStackTrace( getContext().getErrorStream() );
                        getContext().getOutputStream().println(Utils.currentDate()+" - Failed to cache branches");
                    }
                    
                    try{
                        // A date or license error pauses the loop for 7000 ms and skips the
                        // imports for that pass.
                        if( getContext().getSystemProperties().isDateError() ){
                            getContext().getOutputStream().println(Utils.currentDate()+"Module Error: Check system date!!");
                            Thread.sleep(7000);
                            continue;
                        }
                        if( getContext().getSystemProperties().isLicenseError() ){
                            getContext().getOutputStream().println(Utils.currentDate()+"Module Error: Check or update License!!");
                            Thread.sleep(7000);
                            continue;
                        }

                        // Each import step has its own catch, so one failing source query does not
                        // skip the others.
                        try{
                            syncTransactions();
                        }catch(Exception e){
                            e.printStackTrace( getContext().getErrorStream() );
                        }
                        
                        try{
                            syncLoanTransactions();
                        }catch(Exception e){
                            e.printStackTrace( getContext().getErrorStream() );
                        }
                        
                        try{
                            syncExpiringLoans();
                        }catch(Exception e){
                            e.printStackTrace( getContext().getErrorStream() );
                        }
                        
                        // Pause between passes in milliseconds, 5000 by default. A non-numeric
                        // value throws into the outer catch, which sleeps 7000 ms instead.
                        Thread.sleep( Integer.parseInt(getContext().getSystemProperties().getProperty("VFTransactionSyncInterval","5000")) );
                    }catch(Exception ex){
                        // An interrupt during the back-off sleep is ignored and the loop goes on.
                        ex.printStackTrace( getContext().getErrorStream() );
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException ex1) {              
                        }
                    }
                }
                
                getContext().getOutputStream().println(Utils.currentDate()+" ### VisionFund Integration service is now exiting.");                
            }
        };

        Runnable VF_Txn_Runnable = new Runnable(){
            @Override
            public void run() {
                // The import loop is handed to spawnJob before this loop starts, so importing and
                // alerting run as separate loops over this object's fields.
                spawnJob( VF_Runnable ); //Spawn this one to start this huge job

                getContext().getOutputStream().println(Utils.currentDate()+" ### VisionFund transaction integration service is now starting.");
                // Same date and license guards as the import loop, each pausing 7000 ms before the
                // next check.
                while( isServiceEnabled() ){
                
                    try{
                        if( getContext().getSystemProperties().isDateError() ){
                            getContext().getOutputStream().println(Utils.currentDate()+"Module Error: Check system date!!");
                            Thread.sleep(7000);
                            continue;
                        }
                        if( getContext().getSystemProperties().isLicenseError() ){
                            getContext().getOutputStream().println(Utils.currentDate()+"Module Error: Check or update License!!");
                            Thread.sleep(7000);
                            continue;
                        }
                        
                        // Transactions are handled before loan reminders. An exception that
                        // escapes processTransactions, such as a failed batch query, skips
                        // processLoanReminders for that pass and leads to the 7000 ms back-off.
                        processTransactions();
                        processLoanReminders();
                        // Reads the same interval property as the import loop, so both loops pause
                        // for the same time between passes.
                        Thread.sleep( Integer.parseInt(getContext().getSystemProperties().getProperty("VFTransactionSyncInterval","5000")) );
                    }catch(Exception ex){
                        ex.printStackTrace( getContext().getErrorStream() );
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException ex1) {              
                        }
                    }
                }
                
                getContext().getOutputStream().println(Utils.currentDate()+" ### VisionFund Integration service 2 is now exiting.");                
            }
        };
        
        // Only the alerting runnable is registered; LocalService starts it, and it starts the
        // import loop.
        this.setServiceRunnable( VF_Txn_Runnable );
    }
    
    
}
