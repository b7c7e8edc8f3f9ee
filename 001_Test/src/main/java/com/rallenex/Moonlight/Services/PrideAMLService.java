/*
 * Runs a background loop that screens bank transaction history for anti-money-laundering patterns.
 * Each cycle reads unprocessed rows oldest first, folds each into a per-account summary of counts,
 * balance totals and averages, and then marks the row processed. For any non-negative amount,
 * processFlagsForThisAccountAndTransaction first runs six threshold checks against the account's
 * earlier state and the rule settings cached in rulesConfig. Each hit goes through
 * triggerRuleViolation, which stores a violation row and queues email and SMS alerts. Order
 * matters: the checks must see the summary before this transaction updates it, and the
 * split-transaction check sums only rows already marked processed.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.Log;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.MoonlightException;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.entities.Entity_PrideAmlAccountInfo;
import com.rallenex.Moonlight.entities.Entity_PrideAmlRuleViolations;
import com.rallenex.Moonlight.entities.Entity_PrideAmlRules;
import com.rallenex.Moonlight.entities.Entity_PrideAmlTxHistory;
import com.rallenex.Moonlight.helpers.HLB;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Subclass of LocalService. rulesConfig is the only state it keeps across cycles, and the account
 * summary is looked up again from the database for every transaction.
 */
public class PrideAMLService extends LocalService {

    /**
     * Only builds the worker loop and registers it through setServiceRunnable; this class starts
     * no thread itself.
     */
    @Override
    public void setServiceRules() {

        Runnable PrideAML_Runnable = new Runnable() {
            @Override
            public void run() {

                getContext().getOutputStream().println(Utils.currentDate() + " ### Pride AML service is now starting.");

                // isServiceEnabled is tested only at the top of each pass, so a stop takes effect
                // after the current pass and its sleep. A date or license error skips the pass and
                // rechecks after 7 seconds, so no transactions are read until both errors clear.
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

                        // Failures inside a pass are printed here, so the loop still sleeps for
                        // PrideAMLIdleTime milliseconds (5000 when unset) before the next pass.
                        try {

                            processPendingAmlTransactions();

                        } catch (Exception txEx) {
                            txEx.printStackTrace(getContext().getErrorStream());
                        }

                        // wait for x time specified in the config and continue
                        // processing
                        Thread.sleep(Integer.parseInt(getContext().getSystemProperties().getProperty("PrideAMLIdleTime", "5000")));

                    } catch (Exception ex) {
                        // Reached, for example, when PrideAMLIdleTime does not parse as an integer
                        // or a sleep is interrupted. The loop then waits 7 seconds and, because an
                        // interrupt during that wait is swallowed, keeps going while the service
                        // is enabled.
                        ex.printStackTrace(getContext().getErrorStream());
                        try {
                            Thread.sleep(7000);
                        } catch (InterruptedException ex1) {

                        }
                    }
                }

                getContext().getOutputStream().println(Utils.currentDate() + " ### Pride AML  service is now exiting.");
            }
        };

        setServiceRunnable(PrideAML_Runnable);
    }
    /**
     * Rule keys looked up in the map from getRulesConfig, which is keyed by each rule row's
     * getRuleKey() value.
     */
    private static final String RULE_1 = "RULE_1";
    private static final String RULE_2 = "RULE_2";
    private static final String RULE_3 = "RULE_3";
    private static final String RULE_4 = "RULE_4";
    private static final String RULE_5 = "RULE_5";
    private static final String RULE_6 = "RULE_6";
    private static final String RULE_7 = "RULE_7";

    /**
     * Put in place of a missing account open date or last activation date, so the summary update
     * and the day comparisons in rules 4 and 5 receive a date rather than null. It is parsed once,
     * when the class loads.
     */
    private static final Date DEFAULT_DATE = Utils.getDateFromString("2000-01-01", "yyyy-MM-dd");
    /**
     * Rule rows by rule key, filled lazily by getRulesConfig; null means not loaded yet.
     */
    private HashMap<String, Entity_PrideAmlRules> rulesConfig;

    /**
     * The module runs only when ENABLEPRIDEAMLMODULE is YES in any letter case; a missing property
     * counts as NO, and an exception while reading it leaves shouldRunService as it was.
     */
    public PrideAMLService(MoonlightContext m, HLB bridge) {
        super(m, bridge);
        try {
            shouldRunService = "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEPRIDEAMLMODULE", "NO"));
        } catch (Exception ex) {
        }
    }

    /**
     * Processes pending rows in transaction-time order, because each result feeds the account
     * averages, the biggest deposit and the same-day sum that later rows are checked against. If
     * the query fails, it is printed and nothing is processed; unreached rows stay at 0 and are
     * read again next cycle.
     */
    public void processPendingAmlTransactions() {
        Session session = null;
        List<Entity_PrideAmlTxHistory> prideAmlTxHistoryList = null;
        try {
            // Each query gets its own session, closed in finally before any row is processed, so
            // the returned entities are used detached.
            session = getBridge().getAsf().openSession();
            Criteria amlCriteria = session.createCriteria(Entity_PrideAmlTxHistory.class);
            amlCriteria.add(Restrictions.eq("amlProcessed", 0));
            amlCriteria.addOrder(Order.asc("transactionTime"));
            // Caps one pass at 10000 rows; the rest are read in later cycles, since processed rows
            // drop out of the filter.
            amlCriteria.setMaxResults(10000);

            prideAmlTxHistoryList = amlCriteria.list();
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
        } finally {
            if (session != null) {
                session.close();
            }
        }

        // Null only when the query threw; an empty list simply skips the loop.
        if (prideAmlTxHistoryList == null) {
            return;
        }

        logToConsole(Log.DEBUG, "AML service going to process " + prideAmlTxHistoryList.size() + " transactions ");

        // A MoonlightException, such as a failed account lookup, is printed and the loop moves on;
        // that row keeps amlProcessed 0 and is retried next cycle. Any other exception leaves this
        // method and is printed by the runnable, so the rest of the batch waits for the next pass.
        for (Entity_PrideAmlTxHistory history : prideAmlTxHistoryList) {
            try {
                this.processAmlTxTransaction(history);
            } catch (MoonlightException mlex) {
                mlex.printStackTrace(getContext().getErrorStream());
            }
        }

    }

    /**
     * Returns the first matching row, or null when none exists; the caller treats null as a new
     * account. A failed lookup throws, so the transaction stays unprocessed.
     */
    private Entity_PrideAmlAccountInfo getAmlAccountInfoByAccountNumber(String accountNumber) throws MoonlightException {
        Session session = null;

        try {
            session = getBridge().getAsf().openSession();

            Criteria amlCriteria = session.createCriteria(Entity_PrideAmlAccountInfo.class);
            amlCriteria.add(Restrictions.eq("account", accountNumber));
            amlCriteria.setMaxResults(1);

            List<Entity_PrideAmlAccountInfo> list = amlCriteria.list();

            if (list.size() == 0) {
                return null;
            } else {
                return list.get(0);
            }

        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
            throw new MoonlightException(444, "Account lookup failed");
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Updates the account summary from one transaction and marks the row processed, saving both
     * through saveEntities. Rule checks run midway, after name, branch, income and dates are
     * refreshed but before counts, totals, last transaction date and biggest deposit change. Every
     * check therefore compares against the history up to the previous transaction.
     */
    private void processAmlTxTransaction(Entity_PrideAmlTxHistory history) throws MoonlightException {
        logToConsole(Log.DEBUG, "Enter method processAmlTxTransaction");

        logToConsole("AML gonna process txn Transaction " + history.getId() + " - Acct: " + history.getAccount());

        // A row with no amount is marked processed and saved on its own, with no summary update
        // and no rule checks, so it is not read again.
        if (history.getAmount() == null) {
            history.setAmlProcessed(1);
            saveEntity(history);
            return;
        }

        // Only positive amounts count as deposits for the biggest-deposit figure; zero and
        // negative amounts do not.
        final boolean isDeposit = history.getAmount() > 0;
        // A missing balance is treated as 0 so the totals below stay numeric. The row still counts
        // in every transaction count, so it pulls the averages toward zero.
        if (history.getBalanceAfter() == null) {
            history.setBalanceAfter(0d);
        }

        // Defaulted before the account lookup, so the new-account branch and the open-date
        // comparison below always get a non-null transaction date.
        if (history.getAccountDateOpenDate() == null) {
            history.setAccountDateOpenDate(DEFAULT_DATE);
        }
        if (history.getLastActivationDate() == null) {
            history.setLastActivationDate(DEFAULT_DATE);
        }

        Entity_PrideAmlAccountInfo amlAccountInfoByAccountNumber = getAmlAccountInfoByAccountNumber(history.getAccount());
        // No summary row exists for this account yet, so one is started with every count and total
        // at zero and the open date from the transaction. It is written by saveEntities at the
        // end, or earlier if a rule check saves it along with a violation.
        if (amlAccountInfoByAccountNumber == null) {
            logToConsole("Account wasnt found, going to create it in account info");
            amlAccountInfoByAccountNumber = new Entity_PrideAmlAccountInfo();
            amlAccountInfoByAccountNumber.setAccountOpenDate(DEFAULT_DATE);
            amlAccountInfoByAccountNumber.setAccountOpenDate(history.getAccountDateOpenDate());
            amlAccountInfoByAccountNumber.setAccount(history.getAccount());
            amlAccountInfoByAccountNumber.setDateAdded(getCurrentTimestamp());
            amlAccountInfoByAccountNumber.setBiggestDepositToDate(0d);
            amlAccountInfoByAccountNumber.setTransactionCountCurrentMonth(0L);
            amlAccountInfoByAccountNumber.setTransactionCountLastSixMonths(0L);
            amlAccountInfoByAccountNumber.setTransactionCountToDate(0L);
            amlAccountInfoByAccountNumber.setTransactionCountLastThreeMonths(0L);
            amlAccountInfoByAccountNumber.setAverageBalanceCurrentMonth(0d);
            amlAccountInfoByAccountNumber.setAverageBalanceInLastSixMonths(0d);
            amlAccountInfoByAccountNumber.setAverageBalanceInLastThreeMonths(0d);
            amlAccountInfoByAccountNumber.setAverageBalanceTodate(0d);
            amlAccountInfoByAccountNumber.setBalanceTotalToDate(0d);
            amlAccountInfoByAccountNumber.setBalanceTotalForCurrentMonth(0d);
            amlAccountInfoByAccountNumber.setBalanceTotalForLastThreeMonths(0d);
            amlAccountInfoByAccountNumber.setBalanceTotalLastSixMonths(0d);
            amlAccountInfoByAccountNumber.setBiggestDepositToDate(0d);
        }

        // check for account changes
        amlAccountInfoByAccountNumber.setLastDormancyActivationDate(history.getLastActivationDate());
        // The stored annual income follows the transaction's value when one is already stored and
        // differs. The next block sets expected monthly income to a twelfth of the transaction's
        // annual income when that income is non-null and not equal to the stored expected monthly
        // income. Example: an annual income of 1,200,000 gives 100,000.
        if (amlAccountInfoByAccountNumber.getAnnualIncome() != null && !amlAccountInfoByAccountNumber.getAnnualIncome().equals(history.getAnnualIncome())) {
            amlAccountInfoByAccountNumber.setAnnualIncome(history.getAnnualIncome());
        }
        if (history.getAnnualIncome() != null && !history.getAnnualIncome().equals(amlAccountInfoByAccountNumber.getExpectedMonthlyIncome())) {
            amlAccountInfoByAccountNumber.setExpectedMonthlyIncome(history.getAnnualIncome() / 12);
            amlAccountInfoByAccountNumber.setAnnualIncome(history.getAnnualIncome());
        }

        // The comparison ignores case, so only a change of letters rewrites the stored name. The
        // name is stored with each word capitalized and the rest lower case.
        if (!StringUtils.equalsIgnoreCase(amlAccountInfoByAccountNumber.getAccountName(), WordUtils.capitalizeFully(history.getCustomerName()))) {
            amlAccountInfoByAccountNumber.setAccountName(WordUtils.capitalizeFully(history.getCustomerName()));
        }

        if (!StringUtils.equalsIgnoreCase(amlAccountInfoByAccountNumber.getDomicileBranch(), history.getDomicileBranch())) {
            amlAccountInfoByAccountNumber.setDomicileBranch(history.getDomicileBranch());
        }

        // The stored open date follows the transaction's whenever the two fall on different days.
        // isSameDay throws IllegalArgumentException for a null date; the transaction side was
        // defaulted above.
        if (!DateUtils.isSameDay(amlAccountInfoByAccountNumber.getAccountOpenDate(), history.getAccountDateOpenDate())) {
            amlAccountInfoByAccountNumber.setAccountOpenDate(history.getAccountDateOpenDate());
        }
        if (history.getLastActivationDate() != null && !DateUtils.isSameDay(amlAccountInfoByAccountNumber.getLastDormancyActivationDate(), history.getLastActivationDate())) {
            amlAccountInfoByAccountNumber.setLastDormancyActivationDate(history.getLastActivationDate());
        }

        // Must stay before the updates below: rule 1 reads the three-month average and rule 2 the
        // biggest deposit. Moving this call down would let the current transaction raise its own
        // thresholds.
        processFlagsForThisAccountAndTransaction(amlAccountInfoByAccountNumber, history);

        // The month counters restart at 1 with this balance on the account's first transaction, or
        // when Utils.isCurrentMonth is false for the previous transaction date; otherwise they add
        // to the running month. Example: 2 earlier transactions this month totalling 3000, plus a
        // balance of 1500, give 3 and 4500, so the average is 1500.
        if (amlAccountInfoByAccountNumber.getLastTransactionDate() == null) {
            logToConsole("This is the first ever transaction for account " + amlAccountInfoByAccountNumber.getAccount());
            amlAccountInfoByAccountNumber.setTransactionCountCurrentMonth(1L);
            amlAccountInfoByAccountNumber.setBalanceTotalForCurrentMonth(history.getBalanceAfter());
        } else if (!Utils.isCurrentMonth(amlAccountInfoByAccountNumber.getLastTransactionDate())) {
            logToConsole("This is the first transaction for account " + amlAccountInfoByAccountNumber.getAccount() + " for this month ");
            amlAccountInfoByAccountNumber.setTransactionCountCurrentMonth(1L);
            amlAccountInfoByAccountNumber.setBalanceTotalForCurrentMonth(history.getBalanceAfter());
        } else {
            amlAccountInfoByAccountNumber.setTransactionCountCurrentMonth(amlAccountInfoByAccountNumber.getTransactionCountCurrentMonth() + 1);
            amlAccountInfoByAccountNumber.setBalanceTotalForCurrentMonth(amlAccountInfoByAccountNumber.getBalanceTotalForCurrentMonth() + history.getBalanceAfter());
        }

        // The count was just set to 1 or incremented, so for any non-negative stored count the
        // divisor is at least 1.
        amlAccountInfoByAccountNumber.setAverageBalanceCurrentMonth(amlAccountInfoByAccountNumber.getBalanceTotalForCurrentMonth() / amlAccountInfoByAccountNumber.getTransactionCountCurrentMonth());
        logToConsole("Average monthly balance for account " + amlAccountInfoByAccountNumber.getAccount() + " computed from  " + amlAccountInfoByAccountNumber.getBalanceTotalForCurrentMonth()
                + " and " + amlAccountInfoByAccountNumber.getTransactionCountCurrentMonth()
                + " as " + amlAccountInfoByAccountNumber.getAverageBalanceCurrentMonth());

        // The three-month, six-month and to-date counts are set only to 0 for a new account and
        // are otherwise only incremented in this class, so each is at least 1 for the divisions
        // below.
        amlAccountInfoByAccountNumber.setTransactionCountToDate(amlAccountInfoByAccountNumber.getTransactionCountToDate() + 1);
        amlAccountInfoByAccountNumber.setTransactionCountLastThreeMonths(amlAccountInfoByAccountNumber.getTransactionCountLastThreeMonths() + 1);
        amlAccountInfoByAccountNumber.setTransactionCountLastSixMonths(amlAccountInfoByAccountNumber.getTransactionCountLastSixMonths() + 1);

        // Each window total adds the balance after this transaction, not its amount, so the
        // averages are averages of post-transaction balances.
        amlAccountInfoByAccountNumber.setBalanceTotalToDate(amlAccountInfoByAccountNumber.getBalanceTotalToDate() + history.getBalanceAfter());
        amlAccountInfoByAccountNumber.setBalanceTotalForLastThreeMonths(amlAccountInfoByAccountNumber.getBalanceTotalForLastThreeMonths() + history.getBalanceAfter());
        amlAccountInfoByAccountNumber.setBalanceTotalLastSixMonths(amlAccountInfoByAccountNumber.getBalanceTotalLastSixMonths() + history.getBalanceAfter());

        // Example: a three-month total of 9000 over 3 transactions, plus a balance of 3000, gives
        // 12000 / 4 = 3000.
        amlAccountInfoByAccountNumber.setAverageBalanceInLastThreeMonths(amlAccountInfoByAccountNumber.getBalanceTotalForLastThreeMonths() / amlAccountInfoByAccountNumber.getTransactionCountLastThreeMonths());
        logToConsole("Average balance of last three months for account " + amlAccountInfoByAccountNumber.getAccount() + " computed from  " + amlAccountInfoByAccountNumber.getBalanceTotalForLastThreeMonths()
                + " and " + amlAccountInfoByAccountNumber.getTransactionCountLastThreeMonths()
                + " as " + amlAccountInfoByAccountNumber.getAverageBalanceInLastThreeMonths());

        amlAccountInfoByAccountNumber.setAverageBalanceInLastSixMonths(amlAccountInfoByAccountNumber.getBalanceTotalLastSixMonths() / amlAccountInfoByAccountNumber.getTransactionCountLastSixMonths());
        logToConsole("Average balance of last six months for account " + amlAccountInfoByAccountNumber.getAccount() + " computed from  " + amlAccountInfoByAccountNumber.getBalanceTotalLastSixMonths()
                + " and " + amlAccountInfoByAccountNumber.getTransactionCountLastSixMonths()
                + " as " + amlAccountInfoByAccountNumber.getAverageBalanceInLastSixMonths());

        amlAccountInfoByAccountNumber.setAverageBalanceTodate(amlAccountInfoByAccountNumber.getBalanceTotalToDate() / amlAccountInfoByAccountNumber.getTransactionCountToDate());
        logToConsole("Average balance of last six months for account " + amlAccountInfoByAccountNumber.getAccount() + " computed from  " + amlAccountInfoByAccountNumber.getBalanceTotalToDate()
                + " and " + amlAccountInfoByAccountNumber.getTransactionCountToDate()
                + " as " + amlAccountInfoByAccountNumber.getAverageBalanceTodate());

        // A row without a transaction time keeps the previous last transaction date, which the
        // month test reads on the account's next transaction.
        if (history.getTransactionTime() != null) {
            amlAccountInfoByAccountNumber.setLastTransactionDate(history.getTransactionTime());
        }

        // Updated after the rule checks, so rule 2 compared against the previous largest deposit.
        // Example: with 50000 stored, a deposit of 80000 becomes the new value, while a withdrawal
        // of any size is never considered.
        if (isDeposit && history.getAmount() > amlAccountInfoByAccountNumber.getBiggestDepositToDate()) {
            logToConsole("Biggest deposit to date for account " + amlAccountInfoByAccountNumber.getAccount() + " updated to " + history.getAmount());
            amlAccountInfoByAccountNumber.setBiggestDepositToDate(history.getAmount());
        }

        logToConsole("Going to save tokens now");
        // Set before saving so the row leaves the pending query and from then on counts in the
        // rule 7 sum for its working day.
        history.setAmlProcessed(1);

        // Saves the summary and the history row together; any violation raised during the checks
        // was already stored in its own session.
        this.saveEntities(amlAccountInfoByAccountNumber, history);

    }

    /**
     * Runs six rule checks on one transaction against the summary as it stood before that
     * transaction. Each check has its own try, so a missing rule row, a null date or a failed
     * query in one is printed and the rest still run.
     */
    private void processFlagsForThisAccountAndTransaction(Entity_PrideAmlAccountInfo amlAccountInfo, Entity_PrideAmlTxHistory transaction) {

        // The amount is non-null here because processAmlTxTransaction returned earlier on null.
        // Debits skip every check; a zero amount still goes through all of them.
        if (transaction.getAmount() < 0) {
            logToConsole("AML - Skipping debit transaction amount for account " + amlAccountInfo.getAccount());
            return;
        }

        try {
            checkIfTransactionAmountExceedsAverageBalanceForPastThreeMonthsByNTimes(amlAccountInfo, transaction);
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
        }

        try {
            checkIfTransactionGreaterThanNForFirstTime(amlAccountInfo, transaction);
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
        }

        try {
            checkIfTransactionAmountExceedsExpectedMonthlyIncomeByNPercent(amlAccountInfo, transaction);
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());

        }

        try {
            checkIfNewAccountHasReceivedSubstancialDepositsOfNOnFirstDay(amlAccountInfo, transaction);
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
        }

        try {
            checkIfPreviouslyDormantAccountHasTransactedByNOnDayOfActivation(amlAccountInfo, transaction);
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
        }

        try {
            checkForMultipleSplitTransactionsTodayTotallingToN(amlAccountInfo, transaction);
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
        }

    }

    private void checkIfTransactionGreaterThanNForFirstTime(
            Entity_PrideAmlAccountInfo amlAccountInfo,
            Entity_PrideAmlTxHistory transaction) {

        // With no RULE_2 row, get returns null and the next line throws; the caller catches and
        // prints it.
        Entity_PrideAmlRules rule = getRulesConfig().get(RULE_2);
        final Double amountToExceed = rule.getAmountSetting();
        // Flags only when the amount beats both the largest earlier deposit and the configured
        // amount. Example: largest earlier deposit 50000, setting 100000: a deposit of 120000 is
        // flagged, but a later 110000 is not, since the largest is then 120000.
        if (transaction.getAmount().compareTo(amlAccountInfo.getBiggestDepositToDate()) > 0 && transaction.getAmount().compareTo(amountToExceed) > 0) {
            String currency = transaction.getCurrency() == null ? "UGX" : transaction.getCurrency();

            triggerRuleViolation(
                    rule,
                    amlAccountInfo,
                    transaction,
                    "Rule 2 Violated",
                    "First deposit of "
                    + currency + " "
                    + Utils.formatAmount(transaction.getAmount() + "")
                    + " in account transaction history exceeds the set threshold of "
                    + "UGX "
                    + Utils.formatAmount(amountToExceed));
        }
    }

    private void checkIfTransactionAmountExceedsAverageBalanceForPastThreeMonthsByNTimes(
            Entity_PrideAmlAccountInfo amlAccountInfo,
            Entity_PrideAmlTxHistory transaction) {
        // A zero average, as on a new account, skips the rule, since any positive amount would
        // exceed a threshold of zero times the multiplier.
        if (amlAccountInfo.getAverageBalanceInLastThreeMonths() == 0) {
            logToConsole("Skipping rule 1 processing because average balance for last 3 months is zero");
            return;
        }

        Entity_PrideAmlRules rule = getRulesConfig().get(RULE_1);
        // threshold is the configured multiplier times the three-month
        // average balance
        Long exceedTimes = rule.getTransactionCountSetting();
        // The rule's transaction count setting serves as the multiplier. Example: a setting of 3
        // and an average of 2000 give 6000; a deposit of 6500 is flagged, one of exactly 6000 is
        // not.
        double amountToExceed = exceedTimes.longValue() * amlAccountInfo.getAverageBalanceInLastThreeMonths();

        if (transaction.getAmount().compareTo(amountToExceed) > 0) {
            String currency = transaction.getCurrency() == null ? "UGX" : transaction.getCurrency();

            triggerRuleViolation(rule,
                    amlAccountInfo,
                    transaction,
                    "Rule 1 Violated",
                    "Transaction amount of "
                    + currency + " "
                    + Utils.formatAmount(transaction.getAmount() + "")
                    + " exceeds average balance of "
                    + currency
                    + Utils.formatAmount(amlAccountInfo.getAverageBalanceInLastThreeMonths())
                    + " by " + exceedTimes + " times ");
        }

    }

    private void checkIfTransactionAmountExceedsExpectedMonthlyIncomeByNPercent(
            Entity_PrideAmlAccountInfo amlAccountInfo,
            Entity_PrideAmlTxHistory transaction) {
        // Zero expected income skips the rule, which also keeps the percentage computed below from
        // dividing by zero.
        if (amlAccountInfo.getExpectedMonthlyIncome() == 0) {
            logToConsole("Skipping rule 3 processing because expected monthly income is zero");
            return;
        }

        Entity_PrideAmlRules rule = getRulesConfig().get(RULE_3);
        final Double percentageToExceed = rule.getAmountSetting();
        // Example: a setting of 50 and an expected income of 1,000,000 give 1,500,000. A deposit
        // of 2,000,000 is flagged and reported as exceeding by (2,000,000 - 1,000,000) * 100 /
        // 1,000,000 = 100%.
        final double amountToExceed = (100 + percentageToExceed) / 100 * amlAccountInfo.getExpectedMonthlyIncome();

        logToConsole(Log.DEBUG, " Rule 3 Amount to exceed is " + amountToExceed);
        double exceededPercentage = ((transaction.getAmount() - amlAccountInfo.getExpectedMonthlyIncome()) * 100) / amlAccountInfo.getExpectedMonthlyIncome();
        logToConsole(Log.DEBUG, "Rule 3 Exceeded percentage is " + exceededPercentage);

        if (transaction.getAmount() > amountToExceed) {
            System.out.println("Transaction amount " + Utils.formatAmount(transaction.getAmount() + "") + " exceeds expected monthly income of " + Utils.formatAmount(amlAccountInfo.getExpectedMonthlyIncome() + "") + " by " + exceededPercentage + "% ");
            String currency = transaction.getCurrency() == null ? "UGX" : transaction.getCurrency();

            triggerRuleViolation(rule,
                    amlAccountInfo,
                    transaction,
                    "Rule 3 Violated",
                    "Transaction amount "
                    + currency + " "
                    + Utils.formatAmount(transaction.getAmount() + "")
                    + " exceeds expected monthly income of " + Utils.formatAmount(amlAccountInfo.getExpectedMonthlyIncome() + "")
                    + " by " + exceededPercentage + "% ");
        }
    }

    private void checkIfNewAccountHasReceivedSubstancialDepositsOfNOnFirstDay(
            Entity_PrideAmlAccountInfo amlAccountInfo,
            Entity_PrideAmlTxHistory transaction) {
        // Applies only when the working date and the account open date fall on the same day. A
        // null branch transaction date makes isSameDay throw, which the caller catches and prints.
        if (!DateUtils.isSameDay(transaction.getBranchTxnDate(), transaction.getAccountDateOpenDate())) {
            logToConsole(Log.DEBUG, transaction.getId() + " - Rule 4 Skipped, A/C is not new");
            return;
        }

        Entity_PrideAmlRules rule = getRulesConfig().get(RULE_4);
        Double amountToExceed = rule.getAmountSetting();
        // Strictly greater than the setting. The message shows the summary's open date, which was
        // aligned to the transaction's open day before the checks ran.
        if (transaction.getAmount() > amountToExceed) {
            System.out.println("Transaction amount " + Utils.formatAmount(transaction.getAmount() + "") + " exceeds set amount of " + Utils.formatAmount(amountToExceed + ""));
            String currency = transaction.getCurrency() == null ? "UGX" : transaction.getCurrency();

            triggerRuleViolation(rule,
                    amlAccountInfo,
                    transaction,
                    "Rule 4 Violated",
                    "Transaction amount "
                    + currency + " "
                    + Utils.formatAmount(transaction.getAmount() + "")
                    + " exceeds set amount of " + Utils.formatAmount(amountToExceed + "")
                    + " on the day of account openning "
                    + Utils.DB_DATE_FORMAT.format(amlAccountInfo.getAccountOpenDate()));
        }
    }

    private void checkIfPreviouslyDormantAccountHasTransactedByNOnDayOfActivation(
            Entity_PrideAmlAccountInfo amlAccountInfo,
            Entity_PrideAmlTxHistory transaction) {
        // Applies only on the day of the transaction's last activation date, which is DEFAULT_DATE
        // when the row had none.
        if (!DateUtils.isSameDay(transaction.getBranchTxnDate(), transaction.getLastActivationDate())) {
            logToConsole(Log.DEBUG, transaction.getId() + " - Rule 5 Skipped, A/C was not reactivated today");
            return;
        }

        Entity_PrideAmlRules rule = getRulesConfig().get(RULE_5);
        Double amountToExceed = rule.getAmountSetting();

        // Unlike rules 2, 3 and 4, an amount equal to the setting is flagged here. Example: with a
        // setting of 500000, a deposit of exactly 500000 is flagged.
        if (transaction.getAmount() >= amountToExceed) {
            System.out.println("Transaction amount " + Utils.formatAmount(transaction.getAmount() + "") + " exceeds set amount of " + Utils.formatAmount(amountToExceed + "") + " on first day of dormancy reactivation");
            String currency = transaction.getCurrency() == null ? "UGX" : transaction.getCurrency();

            triggerRuleViolation(rule,
                    amlAccountInfo,
                    transaction,
                    "Rule 5 Violated",
                    "Account has transacted "
                    + currency + Utils.formatAmount(transaction.getAmount())
                    + "; which is in excess of " + currency + " "
                    + Utils.formatAmount(amountToExceed + "")
                    + " "
                    + " on the day of dormancy reactivation");
        }
    }

    /**
     * Adds the current amount to the day's earlier processed deposits and flags when the result
     * reaches the configured amount. The current row still has amlProcessed 0 while checks run, so
     * the query leaves it out and it is added separately.
     */
    private void checkForMultipleSplitTransactionsTodayTotallingToN(
            Entity_PrideAmlAccountInfo amlAccountInfo,
            Entity_PrideAmlTxHistory transaction) {
        logToConsole(Log.DEBUG, "Going to check rule 7 for account " + amlAccountInfo.getAccount() + " amount " + transaction.getAmount());
        // truncate the transaction date
        Date currentTransactionDate = DateUtils.truncate(transaction.getBranchTxnDate(), Calendar.DATE);
        // The window runs from midnight to the next midnight, start included and end excluded,
        // matching the >= and < bounds in the query.
        Date nextDate = DateUtils.truncate(DateUtils.addDays(currentTransactionDate, 1), Calendar.DATE);

        Session session = null;
        Double transactionSumToday = null;

        try {
            session = getBridge().getAsf().openSession();

            // Only rows with a positive amount and aml_processed equal to 1 are summed, so debits
            // and pending rows, including the current one, are left out.
            String sql = "select sum(amount) as txsum from pride_aml_tx_history "
                    + "  where account=:acc "
                    + " and branch_txn_date >=:date1"
                    + " and branch_txn_date <:date2"
                    + " and branch_txn_date <:date2"
                    + " and pride_aml_tx_history.aml_processed=:amlp and amount >:amt ";
            logToConsole(Log.DEBUG, "Rule 7 query params are " + amlAccountInfo.getAccount() + ", " + currentTransactionDate + ", " + nextDate);
            SQLQuery query = session.createSQLQuery(sql);
            query.setString("acc", amlAccountInfo.getAccount());
            query.setDate("date1", currentTransactionDate);
            query.setDate("date2", nextDate);
            query.setDouble("amt", 0);
            query.setDouble("amlp", 1);

            List<BigDecimal> list = query.list();
            // A SUM with no GROUP BY returns one row even when nothing matches, with a SQL NULL
            // sum, so the null test below is the usual path for the day's first deposit.
            if (list.size() == 0) {
                transactionSumToday = 0d;
                logToConsole(Log.DEBUG, "Rule 7 check - Account " + amlAccountInfo.getAccount() + " hasnt transacted yet for this day " + Utils.WEB_DATE_TIME_FORMAT.format(currentTransactionDate));
                return;
            } else {
                logToConsole(Log.DEBUG, "Rule 7 aggregation has number of records " + list.size());
            }

            BigDecimal sum = list.get(0);
            // With no earlier processed deposit that day, the method returns before the threshold
            // comparison, so rule 7 flags only when at least one such deposit exists.
            if (sum == null) {
                logToConsole(Log.DEBUG, "Rule 7 check - Sum is null hence Account " + amlAccountInfo.getAccount() + " hasnt transacted yet for this day " + Utils.WEB_DATE_TIME_FORMAT.format(currentTransactionDate));
                return;
            } else {
                logToConsole(Log.DEBUG, "Rule 7 aggregation has total as " + sum);
            }
            // Converts through the decimal string, turning the BigDecimal sum into the nearest
            // double.
            transactionSumToday = Double.valueOf(String.valueOf(sum));
            logToConsole(Log.DEBUG, "Rule 7 check - Account " + amlAccountInfo.getAccount() + " has transacted a total " + transactionSumToday + " of for the date " + Utils.WEB_DATE_TIME_FORMAT.format(currentTransactionDate));
        } catch (Exception ex) {
            // A failed query abandons only this rule; the remaining checks and the summary update
            // go on.
            logToConsole("Error running sum projection - abandoning rule 7");
            ex.printStackTrace(getContext().getErrorStream());
            return;
        } finally {
            if (session != null) {
                session.close();
            }
        }

        Entity_PrideAmlRules rule = getRulesConfig().get(RULE_7);
        Double amountToExceed = rule.getAmountSetting();

        // Example: earlier processed deposits of 300000 and 400000 that day, a current 500000 and
        // a setting of 1000000 give 1200000, which is flagged; equality also flags.
        double sumToDate = transactionSumToday + transaction.getAmount();
        if (sumToDate >= amountToExceed) {
            String currency = transaction.getCurrency() == null ? "UGX" : transaction.getCurrency();

            triggerRuleViolation(rule,
                    amlAccountInfo,
                    transaction,
                    "Rule 7 Violated",
                    "Transaction amount "
                    + currency + " "
                    + Utils.formatAmount(transaction.getAmount() + "")
                    + " is part of multiple transactions exceeding " + Utils.formatAmount(amountToExceed + "")
                    + " for the transaction date " + Utils.WEB_DATE_TIME_FORMAT.format(currentTransactionDate));
        } else {
            logToConsole(Log.DEBUG, "Rule 7 check - Account " + amlAccountInfo.getAccount() + " hasnt violdated rule 7 for the day " + Utils.WEB_DATE_TIME_FORMAT.format(currentTransactionDate));
        }
    }

    /**
     * Stores one violation row, records it as the account's latest flag, then queues one email and
     * one SMS per recipient phone. Everything shares one session, and any exception is printed
     * rather than thrown, so the caller's remaining checks still run. Steps completed before a
     * failure are not reversed here.
     */
    private void triggerRuleViolation(Entity_PrideAmlRules rule,
            Entity_PrideAmlAccountInfo amlAccountInfo,
            Entity_PrideAmlTxHistory transaction,
            String description,
            String details) {
        Session session = null;
        try {
            session = getBridge().getAsf().openSession();

            Entity_PrideAmlRuleViolations violation = new Entity_PrideAmlRuleViolations();
            violation.setAccount(amlAccountInfo.getAccount());
            violation.setRuleId(rule.getId());
            violation.setViolationDate(transaction.getBranchTxnDate());
            // New violations start with reported at 0; nothing in this class changes it.
            violation.setReported(0);
            violation.setTransId(transaction.getId());
            violation.setDescription(description);
            violation.setDetails(details);

            session.save(violation);

            // Read after session.save, so the id is whatever that save left on the entity. The
            // summary is saved here too, so a new account's row can first be written by this call.
            amlAccountInfo.setLastFlagDate(violation.getViolationDate());
            amlAccountInfo.setLastFlagId(violation.getId());

            session.saveOrUpdate(amlAccountInfo);

            // send them some alerts
            String subject = "AML Rule Violation - A/C " + amlAccountInfo.getAccount();

            subject = rule.getRuleKey() + " Violation in " + transaction.getLocation() + " through " + transaction.getTransactionType();

            String message = "A/C " + amlAccountInfo.getAccount()
                    + " (" + amlAccountInfo.getAccountName() + ") has violated rule '" + rule.getRuleDescription() + "'\n";
            message = message + violation.getDetails();

            message = "Violation description: " + violation.getDetails() + "\n";
            message = message + "\nAccount Number: " + amlAccountInfo.getAccount();
            message = message + "\nCustomer Name: " + amlAccountInfo.getAccountName();
            message = message + "\nCustomer Mobile: " + transaction.getCustomerPhone();
            message = message + "\nCustomer Email: " + transaction.getCustomerEmail();
            message = message + "\nTrans ID: " + transaction.getTransactionId();
            message = message + "\nTransaction Amount: " + Utils.formatAmount(transaction.getAmount());
            message = message + "\nTransaction Narration: " + transaction.getMemo();
            message = message + "\nTransaction Date / Time: " + Utils.WEB_DATE_TIME_FORMAT.format(transaction.getTransactionTime());
            message = message + "\nWorking Date: " + Utils.DB_DATE_FORMAT.format(transaction.getBranchTxnDate());
            message = message + "\nTransaction Channel: " + transaction.getTransactionType();
            message = message + "\nTransaction Location: " + transaction.getLocation();

            // Email recipients are comma-separated. Empty entries and any failing
            // Utils.isValidEmailFormat are dropped, and the rest are joined with commas. Example:
            // three entries where the middle one fails give the first and third joined by a comma.
            String[] split = StringUtils.split(StringUtils.defaultString(rule.getViolationRecipientEmails()), ",");
            String toAddress = "";
            for (String aSplit : split) {
                String trim = StringUtils.trim(aSplit);
                if (Utils.isValidEmailFormat(trim)) {
                    toAddress += (toAddress == "" ? trim : "," + trim);
                }
            }

            // The first argument is 1 here and 0 for the SMS below. An empty address string is
            // still passed when no email entry is valid.
            queueImmediateMessage(1, toAddress, "", "0", message, "aml", subject);

            String sms = rule.getRuleKey() + " Violated for A/C " + amlAccountInfo.getAccount()
                    + " Amount: " + Utils.formatAmount(transaction.getAmount())
                    + " Time: " + Utils.DB_DATE_TIME_FORMAT.format(transaction.getTransactionTime())
                    + " TrxnID:" + transaction.getTransactionId()
                    + " Location:" + transaction.getLocation()
                    + " Channel:" + transaction.getTransactionType();
            // Phone recipients are split on whitespace, because split without separator characters
            // uses whitespace. Each entry passes through Utils.correctPhone and is skipped when
            // that returns null.
            split = StringUtils.split(StringUtils.defaultString(rule.getViolationRecipientPhones()));
            for (String aSplit : split) {
                String trim = StringUtils.trim(aSplit);
                trim = Utils.correctPhone(trim);
                if (trim != null) {
                    this.queueImmediateMessage(0, trim, "", "0", sms, "aml", "");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(getContext().getErrorStream());
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Current wall-clock time, stored as the date a new account summary is added.
     */
    private Timestamp getCurrentTimestamp() {
        return new Timestamp(new Date().getTime());
    }

    /**
     * Loaded once and cached for the life of the service, keyed by rule key; a later row with a
     * duplicate key replaces the earlier one. If loading fails, this call gets an empty map, so its
     * rule lookups return null, and nothing is cached: the next call loads the rules again.
     */
    public HashMap<String, Entity_PrideAmlRules> getRulesConfig() {
        if (this.rulesConfig == null) {
            rulesConfig = new HashMap();
            Session session = null;

            try {
                session = getBridge().getAsf().openSession();
                Criteria amlCriteria = session.createCriteria(Entity_PrideAmlRules.class);

                List<Entity_PrideAmlRules> list = amlCriteria.list();
                for (Entity_PrideAmlRules entity_prideAmlRules : list) {
                    rulesConfig.put(entity_prideAmlRules.getRuleKey(), entity_prideAmlRules);
                }
            } catch (Exception ex) {
                ex.printStackTrace(getContext().getErrorStream());
                rulesConfig = null;
                return new HashMap();
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        }
        return rulesConfig;
    }

    /**
     * Replacing the map changes the rules every later check reads; passing null makes the next
     * getRulesConfig call reload them from the database.
     */
    public void setRulesConfig(HashMap<String, Entity_PrideAmlRules> rulesConfig) {
        this.rulesConfig = rulesConfig;
    }
}
