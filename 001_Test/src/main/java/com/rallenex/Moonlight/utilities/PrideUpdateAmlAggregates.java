/*
 * Recomputes per-account aggregates from pride_aml_tx_history and writes them onto matching
 * Entity_PrideAmlAccountInfo records, as a standalone program. main builds configuration,
 * connection pool, thread pool, context and HLB bridge, then calls updateTokens for four look-back
 * windows in turn. updateTokens runs one grouped native query per window; for each row
 * updateAccountTokens fetches the account entity in its own session, sets that window's three
 * fields and saves it. A failed query ends that window with nothing written.
 */
package com.rallenex.Moonlight.utilities;

import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.MoonlightException;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.entities.Entity_PrideAmlAccountInfo;
import com.rallenex.Moonlight.helpers.HLB;

import java.io.FileInputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class PrideUpdateAmlAggregates extends LocalService {
    
    /**
     * Each mode picks both the start of the window in updateTokens and which trio of entity fields
     * updateAccountTokens writes; main runs them in this numeric order.
     */
    private static final int TOKEN_MODE_TO_DATE = 0;
    private static final int TOKEN_MODE_THIS_MONTH = 1;
    private static final int TOKEN_MODE_THREE_MONTHS = 2;
    private static final int TOKEN_MODE_SIX_MONTHS = 3;
    
    public PrideUpdateAmlAggregates(MoonlightContext m, HLB bridge) {
        super(m, bridge);
    }
    
    public static void main(String[] args) throws Exception {
        SystemProperties Properties = new SystemProperties("MC.conf");
        try (FileInputStream configStream = new FileInputStream(Properties.getConfigFile())) {
            Properties.load(configStream);
        }
        // These settings are applied after the file load, so they replace any file values for the
        // same keys, including LOGTOSYSTEM and LOGLEVEL.
        Properties.setOutputStream(System.out);
        Properties.setErrorStream(System.err);
        Properties.setSmsRetries("5");
        Properties.setSendEmail(true);
        Properties.put("LOGTOSYSTEM", "YES");
        Properties.put("LOGLEVEL", "DEBUG");
        
        
        DatabaseConnectionPoolManager ConnectionManager = null;
        
        if (ConnectionManager != null) {
            ConnectionManager.shutdownConnectionPool();
        }
        if (ConnectionManager == null) {
            ConnectionManager = new DatabaseConnectionPoolManager();
            ConnectionManager.setSystemProperties(Properties);
            ConnectionManager.createPool(Properties.getProperty("DbDriver"), Properties.getProperty("DbUrl"), Properties.getProperty("DbUser"), Properties.getProperty("DbPassword"), System.out);
        }
        
        ConnectionManager.setSystemProperties(Properties);
        // A SynchronousQueue holds no waiting tasks, so once MaxSpawnPoolSize threads are busy
        // CallerRunsPolicy runs a new task on the submitting thread; defaults are 2 core, 1000
        // maximum and 60 seconds idle life.
        SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(Integer.parseInt(Properties.getProperty("MinSpawnPoolSize", "2")), Integer.parseInt(Properties.getProperty("MaxSpawnPoolSize", "1000")),
                Integer.parseInt(Properties.getProperty("SpawnThreadLifeTime", "60")), TimeUnit.SECONDS, queue, new ThreadPoolExecutor.CallerRunsPolicy());
        
        
        MoonlightContext M = new MoonlightContext(Properties, ConnectionManager, System.out, System.err, threadPool);
        
        HLB H = new HLB();
        H.setPoolManager(M.getPoolManager());
        PrideUpdateAmlAggregates PDC = new PrideUpdateAmlAggregates(M, H);
                
        PDC.updateTokens(TOKEN_MODE_TO_DATE);
        PDC.updateTokens(TOKEN_MODE_THIS_MONTH);
        PDC.updateTokens(TOKEN_MODE_THREE_MONTHS);
        PDC.updateTokens(TOKEN_MODE_SIX_MONTHS);
    }
    
    @Override
    public void setServiceRules() {        
    }
    
    public void updateTokens(int tokenMode) {
        logToConsole("Process start " + new Date());
        Date systemDate = new Date();
        Date startDate;
		//get start date
        switch (tokenMode) {
            case TOKEN_MODE_TO_DATE:
                startDate = Utils.getDateFromString("1900-01-01", "yyyy-MM-dd");
                break;
            case TOKEN_MODE_THIS_MONTH:
                startDate = DateUtils.addMonths(systemDate, -1);
                break;
            case TOKEN_MODE_THREE_MONTHS:
                startDate = DateUtils.addMonths(systemDate, -3);
                break;
            case TOKEN_MODE_SIX_MONTHS:
                startDate = DateUtils.addMonths(systemDate, -6);
                break;
            default:
                startDate = Utils.getDateFromString("1900-01-01", "yyyy-MM-dd");
        }
		
        // Only rows with date_added strictly after the start date count; an account with
        // balance_after values 100, 200 and 300 in the window yields count 3, total 600, average
        // 200, in that column order.
        String sql = "select account, count(account) as transaction_count, sum(balance_after) as balance_total, avg(balance_after) as average_balance from pride_aml_tx_history where date_added>:fromDate group by account ";
        Session session = null;
        List<Object[]> list = null;
        try {
            session = getBridge().getAsf().openSession();
            SQLQuery query = session.createSQLQuery(sql);
            
			//set dates
            String sDate = Utils.DB_DATE_FORMAT.format(startDate);
            
            // The start date is bound as text in Utils.DB_DATE_FORMAT, so date_added is compared
            // against that string form.
            query.setString("fromDate", sDate);
            
            list = query.list();            
        } catch (Exception e) {
            // On failure the trace goes to the context's error stream and list stays null, so the
            // check below returns without updating any account or logging the finish.
            e.printStackTrace(getContext().getErrorStream());
        } finally {
            if (session != null) {
                session.close();
            }
        }
        
        
        if (list == null) {
            return;
        }
        
        for (Object[] row : list) {
            try {
                Object account = row[0];
                // Null aggregates become "0" and each value is parsed from its toString. A
                // NumberFormatException from these parses is not a MoonlightException, so it
                // leaves the loop and the method.
                Object transactionCount = row[1] == null ? "0" : row[1];
                Object balanceTotal = row[2] == null ? "0" : row[2];
                Object averageBalance = row[3] == null ? "0" : row[3];
                updateAccountTokens(tokenMode, account.toString(), Long.valueOf(transactionCount.toString()), Double.valueOf(balanceTotal.toString()), Double.valueOf(averageBalance.toString()));
            } catch (MoonlightException e) {
                // This trace goes to standard error, not the context's error stream used
                // elsewhere, and the next row is processed.
                e.printStackTrace();
            }
        }
        logToConsole("Process finish " + new Date());
    }
    
    private void updateAccountTokens(int tokenMode, String accountNumber, Long transactionCount, Double amlBalanceTotal, Double averageBalanceTotal) throws MoonlightException {
        Entity_PrideAmlAccountInfo cus = getAmlAccountInfoByAccountNumber(accountNumber);
        // Accounts with no info record, or whose lookup failed, are skipped silently; no record is
        // created.
        if (cus == null) {
            return;
        }
        // Only this mode's three fields change; other windows keep their stored values. An unknown
        // mode sets nothing, yet the entity is still saved.
        if (tokenMode == TOKEN_MODE_TO_DATE) {
            cus.setTransactionCountToDate(transactionCount);
            cus.setBalanceTotalToDate(amlBalanceTotal);
            cus.setAverageBalanceTodate(averageBalanceTotal);
        }
        if (tokenMode == TOKEN_MODE_THIS_MONTH) {
            cus.setTransactionCountCurrentMonth(transactionCount);
            cus.setBalanceTotalForCurrentMonth(amlBalanceTotal);
            cus.setAverageBalanceCurrentMonth(averageBalanceTotal);
        }
        if (tokenMode == TOKEN_MODE_THREE_MONTHS) {
            cus.setTransactionCountLastThreeMonths(transactionCount);
            cus.setBalanceTotalForLastThreeMonths(amlBalanceTotal);
            cus.setAverageBalanceInLastThreeMonths(averageBalanceTotal);
        }
        if (tokenMode == TOKEN_MODE_SIX_MONTHS) {
            cus.setTransactionCountLastSixMonths(transactionCount);
            cus.setBalanceTotalLastSixMonths(amlBalanceTotal);
            cus.setAverageBalanceInLastSixMonths(averageBalanceTotal);
        }
        saveEntity(cus);
    }
        
    /**
     * Matches on the account property with at most one result; if several records share an
     * account, the database picks which returns. The session closes before return, so the entity
     * is detached and written only through saveEntity. Any exception yields null, same as not
     * found.
     */
    private Entity_PrideAmlAccountInfo getAmlAccountInfoByAccountNumber(String accountNumber) {
        Session session = null;
        try {
            session = getBridge().getAsf().openSession();
            Criteria amlCriteria = session.createCriteria(Entity_PrideAmlAccountInfo.class);
            
            amlCriteria.add(Restrictions.eq("account", accountNumber));
            amlCriteria.setMaxResults(1);
            
            List<Entity_PrideAmlAccountInfo> list = amlCriteria.list();
            if (list.size() == 0) {
                return null;
            }
            return list.get(0);
            
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            return null;
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
    
}
