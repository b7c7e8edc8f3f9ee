/*
 * Polls an Oracle banking database for the current day's credit and debit deposit transactions and
 * copies them into the local Hibernate store as unprocessed current-transaction rows. On each
 * cycle the service loop calls syncTransactions for credits and then for debits. Each call reads
 * its own cursor file for a start timestamp, runs raw SQL through a separate connection pool held
 * in profitsContext, maps each row to a RealTimeTransactionRawData and passes it to
 * saveTransactionRecord. Saving first creates or updates the account and subscription records,
 * then inserts the transaction only if no matching row exists. The timestamp of the last saved row
 * is written back to the cursor file.
 */
package com.rallenex.Moonlight.Services;

import com.alibaba.fastjson.JSON;
import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.MoonlightException;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.entities.Entity_AllAccounts;
import com.rallenex.Moonlight.entities.Entity_AuditLog;
import com.rallenex.Moonlight.entities.Entity_Currenttransactions;
import com.rallenex.Moonlight.entities.Entity_Subscriptions;
import com.rallenex.Moonlight.helpers.HLB;
import com.rallenex.Moonlight.model.RealTimeTransactionRawData;
import com.sun.rowset.CachedRowSetImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.sql.rowset.CachedRowSet;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

public class CentenaryProfitsTransactionSyncService extends LocalService {
    /**
     * Static and shared by every call; the trailing ".0" is literal text, so a time of 14:05:09 is
     * stored as "14:05:09.0" after the date part.
     */
    private static final SimpleDateFormat SAVE_DATE_TIMEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");
    /**
     * Matches the TMSTAMP column, in which the SQL swaps the space between date and time for a
     * 'T'.
     */
    public final static String INPUT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Copies the streams, properties and thread pool of the shared context but gets its own pool
     * manager, so the Oracle queries in oracleDbResult never use the pool behind the Hibernate
     * bridge.
     */
    private MoonlightContext profitsContext = new MoonlightContext();

    /**
     * The context and bridge go to the base class; the Hibernate sessions used for saving come
     * from getBridge().
     */
    public CentenaryProfitsTransactionSyncService(final MoonlightContext m, final HLB bridge) {
        super(m, bridge);
        // These copies must be in place before createProfitsConnectionPool runs, because that
        // method reads its connection settings from profitsContext's system properties.
        profitsContext.setSystemProperties(m.getSystemProperties());
        profitsContext.setErrorStream(m.getErrorStream());
        profitsContext.setOutputStream(m.getOutputStream());
        profitsContext.setThreadPool(m.getThreadPool());
        // The pool is built once, at construction, so a change to the Profits connection
        // properties needs a new service instance.
        createProfitsConnectionPool();
    }

    @Override
    public void setServiceRules() {
        // The loop runs until isServiceEnabled turns false. A date or license error skips the sync
        // and waits 7 seconds.
        final Runnable runnable = new Runnable() {
            public void run() {
                getContext().getOutputStream().println(Utils.currentDate() + " ### Profits sync integration service is now starting.");
                while (isServiceEnabled()) {
                    try {
                        if (getContext().getSystemProperties().isDateError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check system date!!");
                            Thread.sleep(1000 * 7);
                            continue;
                        }
                        if (getContext().getSystemProperties().isLicenseError()) {
                            getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check or update License!!");
                            Thread.sleep(1000 * 7);
                            continue;
                        }

                        // Credits are synced before debits within one cycle. The two directions
                        // keep separate cursor files, so one cannot advance or hold back the
                        // other.
                        syncTransactions(false);

                        syncTransactions(true);

                        // ProfitsSyncIdleTime is read on every cycle, in milliseconds and
                        // defaulting to 5000, so a changed value applies from the next pass. A
                        // non-numeric value throws into the catch below, which waits 7 seconds
                        // instead.
                        Thread.sleep(Integer.parseInt(getContext().getSystemProperties().getProperty("ProfitsSyncIdleTime", "5000")));
                    } catch (final Exception ex) {
                        // Any failure, including an interrupt during the idle sleep, is printed
                        // and followed by a 7-second pause. The loop then continues for as long as
                        // the service stays enabled.
                        ex.printStackTrace(getContext().getErrorStream());
                        try {
                            Thread.sleep(1000 * 7);
                        } catch (final InterruptedException ex1) {
                        }
                    }
                }
                getContext().getOutputStream().println(Utils.currentDate() + " ### Profits sync integration service is now exiting.");
            }
        };
        // Only registers the loop with the base class; nothing runs until that class starts it.
        setServiceRunnable(runnable);
    }

    private void createProfitsConnectionPool() {
        final DatabaseConnectionPoolManager profitsPoolManager = new DatabaseConnectionPoolManager();
        profitsPoolManager.setSystemProperties(profitsContext.getSystemProperties());
        profitsContext.setPoolManager(profitsPoolManager);
        // The driver, URL, user and password come from the Profits* properties; the pool manager's
        // own status output goes to the shared output stream.
        profitsContext.getPoolManager().createPool(profitsContext.getSystemProperties().getProperty("ProfitsDbDriver"),
                profitsContext.getSystemProperties().getProperty("ProfitsDbUrl"),
                profitsContext.getSystemProperties().getProperty("ProfitsDbUser"),
                profitsContext.getSystemProperties().getProperty("ProfitsDbPassword"),
                profitsContext.getOutputStream());
    }


    /**
     * Fetches new credit or debit transactions since the timestamp stored in the
     * matching ptid file, saves them and stores the last processed timestamp.
     *
     * @param debits true to sync debits, false to sync credits
     */
    public void syncTransactions(boolean debits) {
        // Becomes the FETCH FIRST row count, so at most this many rows (500 by default) are taken
        // per direction per cycle; a larger backlog drains over later cycles.
        final String profitsSyncLimit = getProperty("ProfitsSyncLimit", "500");
        // A relative name, so the file sits in the process working directory.
        final String lastTimeStampFileName = debits ? ".profits.debits.ptid.last" : ".profits.crebits.ptid.last";
        String lastTimeStamp = loadPtidFromFile(lastTimeStampFileName);

        // The two %s placeholders are filled in order: the cursor timestamp, then the row limit.
        // TMSTAMP is rendered as fixed-width 'yyyy-mm-dd hh24:mi:ss' text, so the string
        // comparison with >= follows time order. The comparison is inclusive, so the last row of
        // the previous batch is fetched again, and transactionExists keeps it from being inserted
        // twice. Rows are limited to the bank's current transaction date. BalanceBEFORE is the
        // book balance minus the amount; for example, a balance of 1000.00 after a 200.00 credit
        // gives 800.00.
        final String creditFetchQuery = "SELECT DISTINCT\n" +
                "    B.CUST_ID CustID, B.TITLE CustTitle, B.FIRST_NAME CustFirstName, B.SURNAME CustSurname,\n" +
                "    C.ACCOUNT_NUMBER AccountNumber, TO_CHAR(I_AMOUNT,'999999999999.99') TransactAmount,      \n" +
                "    REPLACE(to_char(A.TMSTAMP, 'yyyy-mm-dd hh24:mi:ss'), ' ', 'T') as TMSTAMP,\n" +
                "    to_char(A.TMSTAMP, 'yyyy-mm-dd hh24:mi:ss') as TRANSTIMESTAMP,\n" +
                "    E.CODE UnitCode, E.UNIT_NAME UnitName, TO_CHAR(A.TMSTAMP,'DD-MM-YYYY') TransactDate,\n" +
                "    B.FK_CUST_BANKEMPID Officer,\n" +
                "    F.SHORT_DESCR CurrencyDesc, g.ID_PRODUCT ProdID, g.DESCRIPTION ProdDesc, w.ID_CHANNEL ChannelID, w.DESCRIPTION ChannelDesc,\n" +
                "    x.ID_JUSTIFIC JustID, \n" +
                "    case when A.I_COMMENTS <> ' ' then A.I_COMMENTS else x.DESCRIPTION end as JustDesc,\n" +
                "    B.CUST_TYPE CUST_TYPE,\n" +
                "    TO_CHAR(dd.BOOK_BALANCE,'999999999999.99') BalanceAFTER,\n" +
                "    TO_CHAR((dd.BOOK_BALANCE-A.I_AMOUNT),'999999999999.99') BalanceBEFORE,\n" +
                "    A.TRX_UNIT || '-' || trim(A.TRX_USR) || '-' || A.TRX_DATE || '-' || A.TRX_USR_SN as UniqueTRX,\n" +
                "    B.MOBILE_TEL PhoneNumber, B.E_MAIL EmailAddress,\n" +
                "    trim(B.TITLE) || ' ' || trim(B.FIRST_NAME) || ' ' || trim(B.SURNAME) as CustomerFullName\n" +
                "FROM \n" +
                "\tDEP_TRX_RECORDING A, CUSTOMER B, PROFITS_ACCOUNT C,JUSTIFIC D, UNIT E, \n" +
                "      CURRENCY F, PRODUCT g, DISTR_CHANNEL w, JUSTIFIC x, DEPOSIT_ACCOUNT dd\n" +
                "WHERE  \n" +
                "        A.CUST_ID1 = B.CUST_ID\n" +
                "    and A.I_ACCOUNT_NUMBER = C.DEP_ACC_NUMBER\n" +
                "    and A.TRX_UNIT = E.CODE\n" +
                "    and A.TRX_CODE IN (3161,3181)\n" +
                "    and A.TRX_DATE = (SELECT CURR_TRX_DATE FROM BANK_PARAMETERS)\n" +
                "    and to_char(A.TMSTAMP, 'yyyy-mm-dd hh24:mi:ss') >= '%s'\n" +
                "    and A.I_ID_JUSTIFIC= D.ID_JUSTIFIC \n" +
                "--  and D.FOR_ATM <>'1' \n" +
                "    and C.PRFT_SYSTEM = 3\n" +
                "    and C.MOVEMENT_CURRENCY = F.ID_CURRENCY\n" +
                "    and g.ID_PRODUCT = c.PRODUCT_ID\n" +
                "    and a.CHANNEL_ID = w.ID_CHANNEL\n" +
                "    and A.I_ID_JUSTIFIC = x.ID_JUSTIFIC\n" +
                "    and dd.ACCOUNT_NUMBER = C.DEP_ACC_NUMBER\n" +
                "    and c.secondary_acc <> '1'\n" +
                "ORDER BY TMSTAMP\n" +
                "FETCH FIRST %s ROWS ONLY";

        // Differs from the credit query in three ways. The amount is negated, so a 200.00 debit
        // yields "-200.00". BalanceBEFORE adds the raw amount back, so a balance of 1000.00 gives
        // 1200.00. An explicit list of justification IDs restricts which entries are taken. Column
        // aliases match the credit query, so createTransFromRow reads both result sets the same
        // way.
        String debitFetchQuery = "SELECT DISTINCT\n" +
                "    B.CUST_ID CustID, B.TITLE CustTitle, B.FIRST_NAME CustFirstName, B.SURNAME CustSurname,\n" +
                "    C.ACCOUNT_NUMBER AccountNumber, TO_CHAR(I_AMOUNT*-1,'999999999999.99') TransactAmount,      \n" +
                "    REPLACE(to_char(A.TMSTAMP, 'yyyy-mm-dd hh24:mi:ss'), ' ', 'T') as TMSTAMP,\n" +
                "    to_char(A.TMSTAMP, 'yyyy-mm-dd hh24:mi:ss') as TRANSTIMESTAMP,\n" +
                "    E.CODE UnitCode, E.UNIT_NAME UnitName, TO_CHAR(A.TMSTAMP,'DD-MM-YYYY') TransactDate,\n" +
                "    B.FK_CUST_BANKEMPID Officer,\n" +
                "    F.SHORT_DESCR CurrencyDesc, g.ID_PRODUCT ProdID, g.DESCRIPTION ProdDesc, w.ID_CHANNEL ChannelID, w.DESCRIPTION ChannelDesc,\n" +
                "    x.ID_JUSTIFIC JustID, \n" +
                "    case when A.I_COMMENTS <> ' ' then A.I_COMMENTS else x.DESCRIPTION end as JustDesc,\n" +
                "    TO_CHAR(dd.BOOK_BALANCE,'999999999999.99') BalanceAFTER,\n" +
                "    TO_CHAR((dd.BOOK_BALANCE+A.I_AMOUNT),'999999999999.99') BalanceBEFORE,\n" +
                "    A.TRX_UNIT || '-' || trim(A.TRX_USR) || '-' || A.TRX_DATE || '-' || A.TRX_USR_SN as UniqueTRX,\n" +
                "    B.MOBILE_TEL PhoneNumber, B.E_MAIL EmailAddress,\n" +
                "    trim(B.TITLE) || ' ' || trim(B.FIRST_NAME) || ' ' || trim(B.SURNAME) as CustomerFullName,\n" +
                "\tB.CUST_TYPE\n" +
                "FROM \n" +
                "\tDEP_TRX_RECORDING A, CUSTOMER B, PROFITS_ACCOUNT C,JUSTIFIC D, UNIT E, \n" +
                "       CURRENCY F, PRODUCT g, DISTR_CHANNEL w, JUSTIFIC x, DEPOSIT_ACCOUNT dd\n" +
                "WHERE  \n" +
                "        A.CUST_ID1 = B.CUST_ID\n" +
                "    and A.I_ACCOUNT_NUMBER = C.DEP_ACC_NUMBER\n" +
                "    and A.TRX_UNIT = E.CODE\n" +
                "    and A.TRX_CODE IN (3171,3191)\n" +
                "    and A.TRX_DATE = (SELECT CURR_TRX_DATE FROM BANK_PARAMETERS)\n" +
                "    and to_char(A.TMSTAMP, 'yyyy-mm-dd hh24:mi:ss') >= '%s'\n" +
                "    and A.I_ID_JUSTIFIC= D.ID_JUSTIFIC \n" +
                "--    and D.ID_JUSTIFIC not in (31650, 31635,31321,31605,31606,31607,31609,31610,31611,31622,31624,31636,31642,31643,31644,31645)\n" +
                " and D.ID_JUSTIFIC IN (16003,16006,31653,31804,32001,32007,32008,32011,32799,34002,16046,16099,16111,31619,31629,31831,32003,\n" +
                "32013,34007,34017,34019,34021,34022,34029,34030,34031,34034,34036,34039,34040,34044,34045,34051,34052,34056,\n" +
                "34057,34058,34059,34060,34061,34062,34064,34067,34068,34069,34071,34072,34073,34074,34075,34076,34077,34078,\n" +
                "34079,34082,34083,34098,34099,34107,34108,34110,34113,34115,34116,34118,39001,39024,39025,86061,86063,86064)\n" +
                "--    and D.FOR_ATM <>'1' \n" +
                "    and C.PRFT_SYSTEM = 3\n" +
                "    and C.MOVEMENT_CURRENCY = F.ID_CURRENCY\n" +
                "    and g.ID_PRODUCT = c.PRODUCT_ID\n" +
                "    and a.CHANNEL_ID = w.ID_CHANNEL\n" +
                "    and A.I_ID_JUSTIFIC = x.ID_JUSTIFIC\n" +
                "    and dd.ACCOUNT_NUMBER = C.DEP_ACC_NUMBER\n" +
                "    and C.SECONDARY_ACC <>'1'\n" +
                "ORDER BY TMSTAMP\n" +
                "FETCH FIRST %s ROWS ONLY";

        // The cursor text from the file is spliced straight into the SQL, so its format must stay
        // 'yyyy-MM-dd HH:mm:ss' for the comparison to keep working.
        final String query = String.format(debits ? debitFetchQuery : creditFetchQuery, lastTimeStamp, profitsSyncLimit);

        // Stays blank unless at least one row is saved, and a blank value leaves the cursor file
        // untouched.
        String currentTransactionStamp = "";

        try {
            final CachedRowSet cachedRowSet = oracleDbResult(query);
            // A failed query also reaches this branch, because oracleDbResult returns an empty row
            // set after printing the error. The method then returns with the cursor unchanged.
            if (cachedRowSet.size() == 0) {
                logToConsole("No new CR Transactions");
                return;
            }

            // A thrown save (for example a NumberFormatException from a blank balance) ends the
            // loop. Rows already saved stay saved, and later rows are retried next cycle.
            while (cachedRowSet.next()) {
                RealTimeTransactionRawData trans = createTransFromRow(cachedRowSet);
                logToConsole("Going to save " + JSON.toJSONString(trans));
                saveTransactionRecord(trans);
                // Taken only after the save succeeds, so the cursor never moves past a row that
                // failed to save. It uses the space-separated column, which loadPtidFromFile
                // expects.
                currentTransactionStamp = cachedRowSet.getString("TRANSTIMESTAMP");
            }
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        } finally {
            // Runs even when the batch stops partway, so the cursor keeps the progress made before
            // the failure.
            if (StringUtils.isNotBlank(currentTransactionStamp))
                try {
                    updatePtidFile(currentTransactionStamp, lastTimeStampFileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }

    }

    /**
     * Every value is trimmed because TO_CHAR pads numbers with leading spaces, and Double.valueOf
     * in saveTransactionRecord needs the bare digits. Columns are looked up by upper-case names
     * because Oracle folds unquoted aliases to upper case.
     */
    private RealTimeTransactionRawData createTransFromRow(CachedRowSet cachedRowSet) throws SQLException {
        RealTimeTransactionRawData trans = new RealTimeTransactionRawData();
        trans.setCustomerAccountName(StringUtils.trim(cachedRowSet.getString("CUSTOMERFULLNAME")));
        trans.setTransactionAmount(StringUtils.trim(cachedRowSet.getString("TRANSACTAMOUNT")));
        trans.setTransactionDateAndTime(StringUtils.trim(cachedRowSet.getString("TMSTAMP")));
        trans.setAccountNumber(StringUtils.trim(cachedRowSet.getString("ACCOUNTNUMBER")));
        trans.setBalanceAfter(StringUtils.trim(cachedRowSet.getString("BALANCEAFTER")));
        trans.setBalanceBefore(StringUtils.trim(cachedRowSet.getString("BALANCEBEFORE")));
        trans.setCurrency(StringUtils.trim(cachedRowSet.getString("CURRENCYDESC")));
        trans.setEmailAddress(StringUtils.trim(cachedRowSet.getString("EMAILADDRESS")));
        trans.setNarration(StringUtils.trim(cachedRowSet.getString("JUSTDESC")));
        trans.setPhoneNumber(StringUtils.trim(cachedRowSet.getString("PHONENUMBER")));
        trans.setTransactionLocation(StringUtils.trim(cachedRowSet.getString("UNITNAME")));
        // The transaction type is filled from the channel description, not from the credit or
        // debit direction; the direction shows only in the sign of the amount.
        trans.setTransactionType(StringUtils.trim(cachedRowSet.getString("CHANNELDESC")));
        trans.setUniqueTransactionNumber(StringUtils.trim(cachedRowSet.getString("UNIQUETRX")));
        return trans;
    }

    /**
     * Copies the result into a disconnected row set, so the caller can iterate after the statement
     * and connection are closed. On any failure the error is printed and the row set is returned
     * without data, with size zero, instead of throwing.
     */
    public CachedRowSet oracleDbResult(final String query) throws SQLException {
        final CachedRowSet rowset = new CachedRowSetImpl();
        Statement statement = null;
        Connection c = null;
        ResultSet executeQuery = null;

        // With VerboseQueries set to YES, the full SQL text, cursor timestamp included, is logged
        // before it runs.
        if ("YES".equals(getContext().getSystemProperties().getProperty("VerboseQueries", "NO")))
            logToConsole(" - [Query Exec] - " + query);

        try {
            c = profitsContext.getPoolManager().getConnection();
            c.setAutoCommit(true);
            // The scrollable, read-only statement type matches a result that is only read and
            // copied, never updated.
            statement = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            executeQuery = statement.executeQuery(query);
            rowset.populate(executeQuery);
        } catch (final Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        } finally {
            // Each close has its own try, so a null reference left by an earlier failure, or an
            // error closing one resource, does not stop the others from being closed.
            try {
                executeQuery.close();
            } catch (final Exception e) {
            }
            try {
                statement.close();
            } catch (final Exception e) {
            }
            try {
                c.close();
            } catch (final Exception e) {
            }
        }
        return rowset;
    }

    /**
     * The subscription and account update runs before the duplicate check. It therefore also runs
     * for rows refetched by the inclusive cursor, which keeps the stored phone number in step with
     * the latest row.
     */
    private void saveTransactionRecord(final RealTimeTransactionRawData transaction) throws MoonlightException {
        // Guards only the balance before; a null amount or balance after still makes
        // Double.valueOf throw, which ends the current batch in syncTransactions.
        if (transaction.getBalanceBefore() == null)
            transaction.setBalanceBefore("0");

        final Entity_Currenttransactions currentTransaction = new Entity_Currenttransactions();
        currentTransaction.setAccount(transaction.getAccountNumber());
        currentTransaction.setTxamount(Double.valueOf(transaction.getTransactionAmount()));
        currentTransaction.setBalanceBefore(Double.valueOf(transaction.getBalanceBefore()));
        currentTransaction.setBalance(Double.valueOf(transaction.getBalanceAfter()));
        // Parses the 'T'-separated TMSTAMP value and writes it in the ".0"-suffixed storage form.
        currentTransaction.setTxtime(SAVE_DATE_TIMEFORMAT.format(Utils.getDateFromString(transaction.getTransactionDateAndTime(), INPUT_DATE_FORMAT)));
        currentTransaction.setReference(transaction.getUniqueTransactionNumber());
        currentTransaction.setInstruction(transaction.getNarration());
        currentTransaction.setTransactionType(transaction.getTransactionType());
        // The unit name fills both the ATM and branch fields, since the source rows carry only one
        // location.
        currentTransaction.setAtm(transaction.getTransactionLocation());
        currentTransaction.setBranch(transaction.getTransactionLocation());
        currentTransaction.setCustomerName(transaction.getCustomerAccountName());
        currentTransaction.setCustomerPhone(transaction.getPhoneNumber());
        // New rows start with processed, SMS-qualified and email-qualified all set to 0, leaving
        // them to whatever later reads these flags.
        currentTransaction.setProcessed(0);
        currentTransaction.setSmsQualified(0);
        currentTransaction.setEmailQualified(0);
        // The currency's short description goes into the transaction-sign field.
        currentTransaction.setTransactionSign(transaction.getCurrency());
        currentTransaction.setTransactionId("");

        updateSubscription(transaction);

        // Duplicates are judged on account, balance, amount and reference. A row refetched because
        // of the inclusive cursor is only logged, not inserted again.
        if (!transactionExists(currentTransaction)) {
            saveEntity(currentTransaction);
        } else
            logToConsole("Transaction for accuont " + currentTransaction.getAccount() + " with ref " + currentTransaction.getReference() + " already exists.");
    }

    /**
     * Does all its work in one Hibernate transaction: it ensures an all-accounts row exists, then
     * updates the subscription phone or creates a subscription, and commits once. Any exception is
     * printed, and the finally block rolls back whatever was not committed, so a failed step
     * leaves neither record changed. Failures are never passed to the caller, so saving the
     * transaction goes ahead regardless.
     */
    private void updateSubscription(RealTimeTransactionRawData realTimeTransactionRawData) {
        Session session = null;
        Transaction transaction = null;
        try {
            session = getBridge().getAsf().openSession();
            transaction = session.beginTransaction();
            Criteria allAccountCriteria = session.createCriteria(Entity_AllAccounts.class);
            allAccountCriteria.add(Restrictions.eq("account", realTimeTransactionRawData.getAccountNumber()));
            allAccountCriteria.setMaxResults(1);
            List<Entity_AllAccounts> allAccountList = allAccountCriteria.list();

            // A placeholder account row is created the first time an account is seen, with empty
            // currency, style and type and the customer name as description.
            if (allAccountList.size() == 0) {
                Entity_AllAccounts allAccountRecord = new Entity_AllAccounts();
                allAccountRecord.setAccount(realTimeTransactionRawData.getAccountNumber());
                allAccountRecord.setCurrency("");
                allAccountRecord.setStyle("");
                allAccountRecord.setType("");
                allAccountRecord.setDescription(realTimeTransactionRawData.getCustomerAccountName());
                session.save(allAccountRecord);
            }

            Criteria subscriptionCriteria = session.createCriteria(Entity_Subscriptions.class);
            subscriptionCriteria.add(Restrictions.eq("account", realTimeTransactionRawData.getAccountNumber()));
            subscriptionCriteria.setMaxResults(1);
            List<Entity_Subscriptions> list = subscriptionCriteria.list();
            // The phone is normalised by Utils.correctPhone before comparison and storage. A null
            // result blocks both the phone update and a new subscription.
            String phone = Utils.correctPhone(realTimeTransactionRawData.getPhoneNumber());

            if (list.size() == 1) {
                Entity_Subscriptions subscription = list.get(0);
                // Only a changed, non-null phone triggers an update, and each change writes an
                // audit entry that records the old and new numbers.
                if (!StringUtils.equals(subscription.getPhone1(), phone) && phone != null) {
                    String oldphone = subscription.getPhone1();
                    subscription.setPhone1(phone);
                    session.update(subscription);
                    final Entity_AuditLog auditLog = new Entity_AuditLog();
                    auditLog.setUsername("SYSTEM");
                    auditLog.setHost("LOCALHOST");
                    auditLog.setDateAndTime(new Timestamp(new Date().getTime()));
                    auditLog.setAction("PHONE NUMBER FOR ACCOUNT  " + subscription.getAccount() + " CHANGED FROM " + oldphone + " TO " + subscription.getPhone1());
                    auditLog.setEventId("");
                    session.save(auditLog);
                }
            } else if (phone != null) {
                java.sql.Date currentDate = new java.sql.Date(new Date().getTime());
                Entity_Subscriptions subscription = new Entity_Subscriptions();
                // The alias is the second word of the full name, which the SQL builds as title,
                // first name and surname; "TITLE FIRST SURNAME" gives "FIRST". A one-word name
                // uses that word.
                String[] split = realTimeTransactionRawData.getCustomerAccountName().split(" ");
                String alias = split[0];
                if (split.length > 1) alias = split[1];
                subscription.setAccount(realTimeTransactionRawData.getAccountNumber());
                subscription.setPhone1(phone);
                subscription.setAlias(alias);
                subscription.setName(realTimeTransactionRawData.getCustomerAccountName());
                subscription.setPhone2("");
                subscription.setSendsms(1);
                subscription.setSendemail(0);
                subscription.setSendatm(1);
                subscription.setSendothers(1);
                subscription.setSendSmsFrom(Time.valueOf("00:00:00"));
                subscription.setSendSmsTo(Time.valueOf("00:00:00"));
                subscription.setSendEmailFrom(Time.valueOf("00:00:00"));
                subscription.setSendEmailTo(Time.valueOf("00:00:00"));
                subscription.setEmail1("");
                // Email alerts are switched on only when the address passes
                // Utils.isValidEmailFormat; otherwise email stays blank and sending stays off.
                if (Utils.isValidEmailFormat(realTimeTransactionRawData.getEmailAddress())) {
                    subscription.setEmail1(realTimeTransactionRawData.getEmailAddress());
                    subscription.setSendemail(1);
                }
                subscription.setEmail2("");
                subscription.setLoanRepayment(0);
                subscription.setNextRepaymentDate(currentDate);
                subscription.setFinalRepaymentDate(currentDate);
                subscription.setReminderMessageTypes(0);
                subscription.setRepaymentIntervalUnit("M");
                subscription.setRepaymentIntervalCount(0);
                subscription.setRepaymentReminderBeforeDays(0);
                subscription.setRemoteSyncStatus(0);
                // New subscriptions start with 1000.0 as each alert minimum, and a monthly SMS
                // quota from DEFAULT_SUBSCRIPTION_QUOTA_SIZE, which defaults to 5.
                subscription.setAtmminimum(1000.0);
                subscription.setOtherscrminimum(1000.0);
                subscription.setOthersdrminimum(1000.0);
                subscription.setMonthlySmsCount(0L);
                subscription.setMonthlySmsQuota(Long.valueOf(getContext().getSystemProperties().getProperty("DEFAULT_SUBSCRIPTION_QUOTA_SIZE", "5")));
                subscription.setLanguage(Integer.valueOf(1));
                subscription.setLastEmailDate(null);
                subscription.setLastSmsDate(null);
                final Entity_AuditLog auditLog = new Entity_AuditLog();
                auditLog.setUsername("SYSTEM");
                auditLog.setHost("LOCALHOST");
                auditLog.setDateAndTime(new Timestamp(new Date().getTime()));
                auditLog.setAction("NEW SUBSCRIPTION ADDED FOR ACCOUNT " + subscription.getAccount() + " WITH PHONE " + subscription.getPhone1());
                auditLog.setEventId("");
                // The subscription and its audit entry are saved in the same transaction, so they
                // are committed together or not at all.
                session.save(subscription);
                session.save(auditLog);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
        } finally {

            // After a failure the commit was never reached, so this undoes the account and
            // subscription writes made earlier in the session.
            if (transaction != null && !transaction.wasCommitted()) {
                transaction.rollback();
            }

            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Opens a short-lived session just for the lookup. A query failure is printed and treated as
     * "not found", so the transaction is then saved rather than skipped.
     */
    private boolean transactionExists(Entity_Currenttransactions transaction) {
        Session session = null;
        try {
            session = getBridge().getAsf().openSession();
            Criteria transactionCriteria = session.createCriteria(Entity_Currenttransactions.class);
            transactionCriteria.add(Restrictions.eq("account", transaction.getAccount()));
            // Balance and amount are compared as Double values with exact equality, so both must
            // equal the values parsed by saveTransactionRecord.
            transactionCriteria.add(Restrictions.eq("balance", transaction.getBalance()));
            transactionCriteria.add(Restrictions.eq("txamount", transaction.getTxamount()));
            transactionCriteria.add(Restrictions.eq("reference", transaction.getReference()));
            transactionCriteria.setMaxResults(1);

            List list = transactionCriteria.list();
            return list.size() > 0;
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            return false;
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Overwrites the file with only the timestamp and no newline; loadPtidFromFile reads it back
     * as the first line.
     */
    public void updatePtidFile(final String ptid, final String file) throws Exception {
        final PrintStream FileStream = new PrintStream(new FileOutputStream(file));
        FileStream.print(ptid);
        FileStream.close();
    }

    /**
     * Returns the stored cursor, or midnight of the current day when there is no file or it cannot
     * be read, so a first run picks up every transaction of the day. The default pattern quotes
     * 00:00:00 as literal text, giving the date followed by 00:00:00. A line that fails to parse
     * has already replaced the default by the time the exception is caught, so that line is what
     * gets returned.
     */
    public String loadPtidFromFile(final String file) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd '00:00:00'");
        String ptid = simpleDateFormat.format(new Date());
        Scanner s;
        try {
            s = new Scanner(new File(file));
            if (s.hasNextLine()) {
                ptid = s.nextLine();
            }
            // Validates the format the SQL comparison relies on; a null parse result is treated as
            // an error and logged.
            Date dateFromString = Utils.getDateFromString(ptid, "yyyy-MM-dd HH:mm:ss");
            if (dateFromString == null) {
                throw new MoonlightException("Invalid date from ptid cache");
            }
            return ptid;
        } catch (final Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            logToConsole("Could not read ptid file " + e.getMessage() + ". Assuming current date");
            return ptid;
        }
    }
}
