/*
 * Polls a remote SQL Server table of transaction alerts, copies each new row into the local
 * currentTransactions table, and can also auto-subscribe the account holder and write an AML
 * history record through Hibernate. The background loop built in setServiceRules checks the system
 * date, the license and an hour window, then calls syncTransactions and, inside a separate day and
 * hour window, syncCharges, which pushes accumulated charge points back to the remote side.
 * Progress is tracked by a high-water source ID (currentPtid) held in memory and written to the
 * file pridelast.ptid at the end of each pass with rows. An in-memory map skips rows already
 * inserted during the life of the process.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.Log;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.MoonlightException;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.entities.Entity_PrideAmlTxHistory;
import com.rallenex.Moonlight.helpers.HLB;
import com.rallenex.Moonlight.model.Subscription;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sql.rowset.CachedRowSet;

import org.apache.commons.lang3.time.DateUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class PrideBRIntegrationService extends LocalService {

	/**
	 * Highest source ID inserted locally, used as the exclusive lower bound of the fetch query;
	 * while it is null or not an integer, syncTransactions reloads it from pridelast.ptid.
	 */
	private String currentPtid;
	/**
	 * Date string in yyyyMMdd form, written by setCurrentRunDate.
	 */
	private String currentDate;
	private Date LastPollDate = new Date();
	/**
	 * Keys are account + trimmed amount + trimmed ID, with the same string as the value; it gains
	 * one entry per inserted row and is never cleared here, so its size is the count logged as
	 * processed so far.
	 */
	private HashMap<String, String> currentTransactionsCache = new HashMap<>();
	private BirthdayAlertsService birthdayAlertsService;
	/**
	 * Remote table and column names; the constructor joins them in this order to build the select
	 * list.
	 */
	public static String PRIDE_BR_TABLE_NAME="t_Trx_Alerts_Register";
	public static String COL_ID= "ID";
	public static String COL_CUSTID= "CustID";
	public static String COL_CUSTNAME= "CustName";
	public static String COL_MOBILE= "Mobile";
	public static String COL_EMAIL= "Email";
	public static String COL_CUSTACCTNO= "CustAcctNo";
	public static String COL_TRXNPOINT= "TrxnPoint";
	public static String COL_TRXNTYPE= "TrxnType";
	public static String COL_TRXNTIME= "TrxnTime";
	public static String COL_TRXNID= "TrxnID";
	public static String COL_TRXNREF= "TrxnRef";
	public static String COL_TRXNDESC= "TrxnDesc";
	public static String COL_TRXCURRENCY= "TrxCurrency";
	public static String COL_TRXNAMT= "TrxnAmt";
	public static String COL_BALAFTRTRXN= "BalAftrTrxn";

	/**
	 * Columns read only when an AML history record is built.
	 */
	public static String COL_ACCT_DATE_OPEN= "DtAcctOpened";
	public static String COL_ANNUAL_INCOME= "AnnualIncome";
	public static String COL_DORMANCY_REACTIVATION= "DtDormantActvn";
	public static String COL_BRANCH_WORKING_DT= "BranchWrkingDt";
	public static String COL_DOMICILE_BRANCH= "DomicileBranch";

	/**
	 * Comma-separated select list built once in the constructor.
	 */
	String PRIDE_COLUMNS;
	/**
	 * The trailing ".0" is a literal, since 0 is not a pattern letter, so every time is written
	 * with a zero fraction after the seconds.
	 */
	public static SimpleDateFormat currentTxnDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");


	public PrideBRIntegrationService(MoonlightContext context, HLB bridge) {
		super(context, bridge);

		try {
			// Only a case-insensitive "YES" enables the module; a missing property counts as "NO",
			// and an exception leaves the inherited default in place.
			this.shouldRunService = "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEPRIDEBRMODULE", "NO"));
		} catch(Exception esss){

		}

		this.PRIDE_COLUMNS=
				this.COL_ID+","+
				this.COL_CUSTID+","+
				this.COL_CUSTNAME+","+
				this.COL_MOBILE+","+
				this.COL_EMAIL+","+
				this.COL_CUSTACCTNO+","+
				this.COL_TRXNPOINT+","+
				this.COL_TRXNTYPE+","+
				this.COL_TRXNTIME+","+
				this.COL_TRXNID+","+
				this.COL_TRXNREF+","+
				this.COL_TRXNDESC+","+
				this.COL_TRXCURRENCY+","+
				this.COL_TRXNAMT+","+
				this.COL_BALAFTRTRXN+","+
				this.COL_ACCT_DATE_OPEN+","+
				this.COL_ANNUAL_INCOME+","+
				this.COL_DORMANCY_REACTIVATION+","+
				this.COL_BRANCH_WORKING_DT+","+
				this.COL_DOMICILE_BRANCH;
	}
	/**
	 * Runs the query against PrideBRDbUrl on the shared thread pool and waits up to PrideBRTimeout
	 * seconds (default 60). On interrupt, execution failure or timeout it cancels the task and
	 * returns null, which syncTransactions treats as a failed pass. A non-numeric timeout value
	 * throws NumberFormatException from parseInt.
	 */
	public CachedRowSet getLocalMssqlResult(String query) throws SQLException {
		Callable<CachedRowSet> callable = new Callable<CachedRowSet>() {
			public CachedRowSet call() throws Exception {
				return PrideBRIntegrationService.this.getMSSQLResult(getContext().getSystemProperties().getProperty("PrideBRDbUrl"), query);
			}
		};
		Future<CachedRowSet> future = getContext().getThreadPool().submit(callable);
		CachedRowSet rowset = null;
		try {
			rowset = future.get(Integer.parseInt(getContext().getSystemProperties().getProperty("PrideBRTimeout", "60")), TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// cancel(true) interrupts the worker so that a stuck query does not keep holding a
			// pool thread.
			future.cancel(true);
			e.printStackTrace(getContext().getErrorStream());
		} catch (ExecutionException e) {
			future.cancel(true);
			e.printStackTrace(getContext().getErrorStream());
		} catch (TimeoutException e) {
			future.cancel(true);
			e.printStackTrace(getContext().getErrorStream());
		}
		return rowset;
	}
	/**
	 * Reads the first whitespace-separated token of pridelast.ptid from the working directory. A
	 * missing or unreadable file, or an empty one, yields "0", so the next fetch starts from the
	 * lowest ID.
	 */
	public String loadPtidFromFile(){
				String ptid;
			ptid="0";
			try {
				Scanner s = new Scanner(new File("pridelast.ptid"));
				if (s.hasNext())
					ptid = s.next();
			}
			catch (Exception e) {
				e.printStackTrace(getContext().getErrorStream());
				logToConsole("Could not read ptid file "+e.getMessage()+". Assuming 0");
			}
		return ptid;
	}
	/**
	 * Parses PrideBrServiceTimeFrame as "from-to" hours and returns true when from <= current hour
	 * < to. With the default 7-20, 06:59 gives false, 07:00 true, 19:59 true and 20:00 false. A
	 * malformed value falls back to 7-20, and a window such as 22-6 gives false for every hour.
	 */
	public boolean checkTimeInterval() {
		int from;
		int to;
		try {
			String fr = getContext().getSystemProperties().getProperty("PrideBrServiceTimeFrame", "7-20");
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

		// The hour comes from the JVM's default time zone.
		if (Integer.parseInt(formatter.format(date)) < from || Integer.parseInt(formatter.format(date)) >= to)
			return false;

		return true;
	}

	public void setCurrentRunDate() {
		Date date = new Date();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		setCurrentDate(formatter.format(date));
	}

	/**
	 * Returns the date stored by the previous call and then refreshes it to today, so the caller
	 * sees the date of the preceding call; the first call returns today.
	 */
	public String getCurrentRunDate() {
		if (getCurrentDate() == null) {
			setCurrentRunDate();
			return getCurrentDate();
		}
		String Return = getCurrentDate();
		setCurrentRunDate();
		return Return;
	}
	/**
	 * One sync pass. It fetches rows above currentPtid in ID order, runs the optional
	 * auto-subscription and AML steps, inserts each row locally, and advances the ptid and cache
	 * only on a successful insert. It returns false only when the remote query yields no result
	 * set.
	 */
	public boolean syncTransactions() throws Exception {
		// currentPtid is null on the first pass, so the saved value is loaded before the query is
		// built.
		if (!Utils.isInteger(this.currentPtid))
			this.setCurrentPtid(loadPtidFromFile());

		String auto_sub_query;
		String selector;
		selector = "SELECT ";

		String prideBRFetcherLimit = getContext().getSystemProperties().getProperty("PrideBRFetcherLimit");
		// For example, PrideBRFetcherLimit=500 turns the query into "SELECT TOP 500 ..." and caps
		// the batch; if the property is unset, every row above the ptid is fetched.
		if (prideBRFetcherLimit!=null) selector="SELECT TOP "+prideBRFetcherLimit+" ";

		// Ascending ID order keeps the ptid growing row by row; with ptid 1200 the pass reads IDs
		// 1201 upward.
		String Query = selector+this.PRIDE_COLUMNS + " FROM " + PRIDE_BR_TABLE_NAME + " WHERE " + COL_ID + " > " + getCurrentPtid()+" ORDER BY " + COL_ID;

		CachedRowSet resultset = getLocalMssqlResult(Query);
		if (resultset == null) {
			logToConsole(" ######### Failed to get RESULTSET FROM BR..");
			return false;
		}
		// An empty result returns true without rewriting the ptid file.
		if (resultset.size() == 0) {
			if ("ALL".equals(getContext().getSystemProperties().getProperty("LogLevel"))) {
				logToConsole(" ######### No BR txns to sync");
			}
			return true;
		}
		String CorrectedPhone;
		while (resultset.next()) {

			try {
				// For example, account "0012", amount "500.00" and ID "77" give the key
				// "0012500.0077". A null amount or ID throws here, and the outer catch skips the
				// row.
				String CacheString = resultset.getString(COL_CUSTACCTNO)+resultset.getString(COL_TRXNAMT).trim()+resultset.getString(COL_ID).trim();
				if (getCurrentTransactionsCache().containsKey(CacheString)) continue; //short circuit un-needed duplicates

				String UpdateQuery ="";
				try {
					// The alias is the last space-separated word of the name, so "A B C" gives
					// "C". A null name throws, and the inner catch then skips auto-subscription
					// and AML, but the local insert is still attempted.
					String[] split = resultset.getString(COL_CUSTNAME).split(" ");
					String alias = split[split.length - 1];

					// A null corrected phone skips the auto-subscription step, with a log line.
					CorrectedPhone = Utils.correctPhone(resultset.getString(COL_MOBILE));
					 auto_sub_query = "CALL AccountAutoSub('" + Utils.escapeLine(resultset.getString(COL_CUSTACCTNO)) + "', '" + Utils.escapeLine(resultset.getString(COL_CUSTNAME)) + "', '" + Utils.escapeLine(alias) + "', '" + CorrectedPhone + "')";

					if (CorrectedPhone != null) {
						logToConsole(" Auto Sub / Update in progress " + resultset.getString(COL_CUSTACCTNO) + "/" + resultset.getString(COL_CUSTNAME) + "/" + alias + "/" + CorrectedPhone);

						// Auto-subscription defaults to enabled when the property is absent.
						if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEAUTOSUBSCRIPTION", "YES"))) {
							executeDbUpdateNoResults(auto_sub_query);
							String emailUpdater = null;
							if (Utils.isValidEmailFormat(resultset.getString(COL_EMAIL))) {
								 emailUpdater = "UPDATE " + Subscription.TABLE_NAME + " SET " + Subscription.COL_EMAIL1 + " = '" + Utils.escapeLine(resultset.getString(COL_EMAIL)) + "', sendemail=1 " + " WHERE " + Subscription.COL_ACCOUNT + " = '" + Utils.escapeLine(resultset.getString(COL_CUSTACCTNO)) + "' AND " + Subscription.COL_EMAIL1 + " <> '" + Utils.escapeLine(resultset.getString(COL_EMAIL)) + "' ";

								// The <> condition limits the update to subscriptions whose stored
								// address differs from the source email.
								emailUpdater = "UPDATE " + Subscription.TABLE_NAME + " SET " + Subscription.COL_EMAIL1 + " = '" + Utils.escapeLine(resultset.getString(COL_EMAIL)) + "' " + " WHERE " + Subscription.COL_ACCOUNT + " = '" + Utils.escapeLine(resultset.getString(COL_CUSTACCTNO)) + "' AND " + Subscription.COL_EMAIL1 + " <> '" + Utils.escapeLine(resultset.getString(COL_EMAIL)) + "' ";

								if (executeDbUpdateNoResults(emailUpdater)) {
									logToConsole(" Updated email for account " + resultset.getString(COL_CUSTACCTNO) + "/" + resultset.getString(COL_EMAIL));
								}
							}
						} else
							logToConsole("Auto subscription is not enabled...skipping AutoSub");
					} else {
						logToConsole(" Auto Sub / Update skipped due to incorrect phone:" + resultset.getString(COL_MOBILE));
					}

					// AML recording defaults to off. A failure there raises MoonlightException,
					// which the catch below absorbs, so the row is still inserted locally.
					if ("YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEPRIDEAMLMODULE", "NO"))) {
						saveTransactionRecordToAmlRecords(resultset);
					}
				} catch (Exception e) {
					this.logToConsole(" ######### Auto subscription failed. " + e.getMessage());
				}

				// A null balance is stored as "0".
				String Balance = resultset.getString(COL_BALAFTRTRXN)==null?"0":resultset.getString(COL_BALAFTRTRXN);
				// Debits get a leading minus, so type "D" with "250.00" becomes "-250.00"; any
				// other type keeps the amount as given.
				String Amount = "D".equals(resultset.getString(COL_TRXNTYPE))?"-"+resultset.getString(COL_TRXNAMT):resultset.getString(COL_TRXNAMT);
				// "insert ignore" turns a duplicate-key error into a silent skip. The source ID
				// goes into reference, TrxnPoint into both atm and branch, TrxnRef into
				// transactionType and the currency into transactionSign.
				UpdateQuery = "insert ignore into currentTransactions " +
						"  (account, txamount, balance, reference, instruction, atm, branch, transactionType, txtime, customerName, customerPhone, transactionSign) " +
						" values ( " +
						" '" + Utils.escapeLine(resultset.getString(COL_CUSTACCTNO)) + "' " +
						", '" + Utils.escapeLine(Amount) + "' " +
						", '" + Utils.escapeLine(Balance) + "' " +
						", '" + Utils.escapeLine(resultset.getString(COL_ID)) + "' " +
						", '" + Utils.escapeLine(resultset.getString(COL_TRXNDESC)) + "' " +
						", '" + Utils.escapeLine(resultset.getString(COL_TRXNPOINT)) + "' " +
						", '" + Utils.escapeLine(resultset.getString(COL_TRXNPOINT)) + "' " +
						", '" + Utils.escapeLine(resultset.getString(COL_TRXNREF)) + "' " +
						", '" + Utils.escapeLine(currentTxnDateFormat.format(resultset.getDate(COL_TRXNTIME))) + "' " +
						", '" + Utils.escapeLine(resultset.getString(COL_CUSTNAME)) + "' " +
						", '" + Utils.escapeLine(resultset.getString(COL_MOBILE)) + "' " +
						"," + " '" + Utils.escapeLine(resultset.getString(COL_TRXCURRENCY)) + "' " +
						") ";


				logToConsole(" ######### Local insert::currentTransactions");
				// The ptid and cache advance only when the insert reports success. A failed row is
				// not recorded, but a later successful row with a higher ID moves the ptid past
				// it, so that row is not fetched again.
				if (!"".equals(UpdateQuery) && executeDbUpdateNoResults(UpdateQuery)) {
					setCurrentPtid(resultset.getString(COL_ID));
					getCurrentTransactionsCache().put(CacheString, CacheString);

				}
			} catch (Exception ex) {
				logToConsole("An error occured while importing a transaction. " + ex.getMessage());
				ex.printStackTrace(getContext().getErrorStream());
			}
		}

		// The ptid is saved once per pass, after the loop; if the process stops mid-pass, the file
		// still holds the previous value and those rows are fetched again after a restart.
		updatePtidFile(getCurrentPtid());
		logToConsole("" + getCurrentTransactionsCache().size() + " Transactions processed so far ");

		return true;
	}

	/**
	 * Maps the row the caller's cursor is on into a history entity and saves it in its own
	 * Hibernate session and transaction. On any error it rolls back and throws MoonlightException,
	 * and the session is closed in every case.
	 */
	private void saveTransactionRecordToAmlRecords(CachedRowSet resultset) throws MoonlightException {
		Session session = getBridge().getAsf().openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			// Save entity
			Entity_PrideAmlTxHistory historyRecord = new Entity_PrideAmlTxHistory();
			historyRecord.setDomicileBranch(resultset.getString(COL_DOMICILE_BRANCH));
			historyRecord.setCustomerName(resultset.getString(COL_CUSTNAME));
			historyRecord.setDateAdded(resultset.getDate(COL_TRXNTIME));

			historyRecord.setAccount(resultset.getString(COL_CUSTACCTNO));
			historyRecord.setAccountDateOpenDate(resultset.getDate(COL_ACCT_DATE_OPEN));
			historyRecord.setLastActivationDate(resultset.getDate(COL_DORMANCY_REACTIVATION));
			// A null balance makes Double.valueOf throw, which rolls the record back.
			historyRecord.setBalanceAfter(Double.valueOf(resultset.getString(COL_BALAFTRTRXN)));

			historyRecord.setLocation(resultset.getString(COL_TRXNPOINT));
			// The transaction type is taken from the TrxnRef column, not from TrxnType.
			historyRecord.setTransactionType(resultset.getString(COL_TRXNREF));

			// New records start as not yet AML-processed (0).
			historyRecord.setAmlProcessed(0);

			String Amount = "D".equals(resultset.getString(COL_TRXNTYPE))?"-"+resultset.getString(COL_TRXNAMT):resultset.getString(COL_TRXNAMT);
			historyRecord.setAmount(Double.valueOf(Amount));
			historyRecord.setAnnualIncome(resultset.getDouble(COL_ANNUAL_INCOME));

			historyRecord.setMemo(resultset.getString(COL_TRXNDESC));
			// Truncates the branch working date to midnight, dropping the time of day.
			historyRecord.setBranchTxnDate(DateUtils.truncate(resultset.getDate(COL_BRANCH_WORKING_DT), Calendar.DATE));

			historyRecord.setTransactionTime(resultset.getDate(COL_TRXNTIME));
			historyRecord.setTransactionId(resultset.getString(COL_TRXNID));

			historyRecord.setCurrency(resultset.getString(COL_TRXCURRENCY));
			historyRecord.setCustomerId(resultset.getString(COL_CUSTID));
			historyRecord.setCustomerPhone(resultset.getString(COL_MOBILE));
			historyRecord.setCustomerEmail(resultset.getString(COL_EMAIL));

			session.save(historyRecord);
			// Do commit
			transaction.commit();
		} catch (Exception e) {
			if (transaction != null) {
				transaction.rollback();
			}
			e.printStackTrace();

			throw new MoonlightException("An error occurred while saving entity to storage");
		} finally {
			session.close();
		}
	}

	/**
	 * Overwrites pridelast.ptid with the given value, which loadPtidFromFile reads back on the
	 * next start.
	 */
	public void updatePtidFile(String ptid) throws Exception {

		PrintStream FileStream = new PrintStream(new FileOutputStream("pridelast.ptid"));
		FileStream.print(ptid);
		FileStream.close();
	}

	public String getCurrentPtid() {
		return currentPtid;
	}

	public void setCurrentPtid(String currentPtid) {
		this.currentPtid = currentPtid;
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
		// The loop re-checks isServiceEnabled before each pass, so turning the service off ends it
		// after the current pass or sleep.
		Runnable PrideBR_Runnable = new Runnable() {
			public void run() {
				getContext().getOutputStream().println(Utils.currentDate() + " ### BR integration service is now starting.");
				while (isServiceEnabled()) {
					try {

						// A date or license error pauses the loop for 7 seconds and retries,
						// skipping all sync work.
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
						// Outside the hour window the loop sleeps 30 minutes, so work can start up
						// to 30 minutes after the window opens.
						if (!checkTimeInterval()) {
							getContext().getOutputStream().println(Utils.currentDate() + "####### Current times is black listed, sleep for 30 minutes");
							Thread.sleep(30 * 60 * 1000);
							continue;
						}
						// The return value is ignored. An exception lands in the catch below,
						// which logs it and backs off 7 seconds.
						syncTransactions();
						// Inside the charges window this runs on every pass. Zeroed rows drop out
						// of the next query, so only new or unsent points are picked up.
						if (checkChargesTimeInterval()) {
							getContext().getOutputStream().println(Utils.currentDate() + " ### Updating charges into equinox.");
							syncCharges();
						}
						// Pause between passes in milliseconds, from PrideBRIdleTime (default
						// 5000).
						Thread.sleep(Integer.parseInt(getContext().getSystemProperties().getProperty("PrideBRIdleTime", "5000")));
					} catch (Exception ex) {
						ex.printStackTrace(getContext().getErrorStream());
						try {
							Thread.sleep(7000);
						} catch (InterruptedException ex1) {
						}
					}
				}

				getContext().getOutputStream().println(Utils.currentDate() + " ### BR integration service is now exiting.");
			}
		};

		setServiceRunnable(PrideBR_Runnable);
	}

	/**
	 * Reads up to 2000 local rows with positive chargePoints and calls the remote procedure once
	 * per row with (account, points). After each remote success it commits and zeroes the local
	 * row. An error on one row is logged and the loop moves on, so that row keeps its points and
	 * is retried on a later pass.
	 */
	public boolean syncCharges() throws SQLException {
		String Query;
		Query = "select * from equinoxChargeUpdate where chargePoints>0 limit 2000";

		CachedRowSet Result = getDbResult(Query);
		if (Result == null) {
			logToConsole(" ######### Failed to get resultset..");
			return false;
		}
		if (Result.size() == 0) {
			logToConsole(" ######### No Charges to update");
			return true;
		}
		Connection c = null;
		try {
			 c = getMSSQLConnection(getContext().getSystemProperties().getProperty("PrideBRDbUrl"));
			if (c == null) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace(getContext().getErrorStream());
			return false;
		}
		// The procedure name comes from PrideChargeDestinationTable, falling back to the default
		// shown, and takes two positional parameters.
		String statementQuery = "EXEC "+getContext().getSystemProperties().getProperty("PrideChargeDestinationTable", "csp_UpdateClientAccountTrxAlertCount")+" ?, ?";
		PreparedStatement statement = c.prepareStatement(statementQuery);
		while(Result.next()){
			try {
				statement.setString(1, Result.getString("account"));
				statement.setInt(2, Result.getInt("chargePoints"));
				statement.execute();
				c.commit();
				logToConsole(" ######### Sent " + Result.getString("chargePoints")+ " charge point(s) for account "+Result.getString("account"));

				// The zeroing runs only after the remote commit. If the remote call succeeds but
				// this update fails, the same points are sent again on the next pass.
				executeDbUpdateNoResults("update equinoxChargeUpdate set chargePoints=0 where account = '"+Utils.escapeLine(Result.getString("account"))+"' LIMIT 1");

			} catch (Exception e) {
				e.printStackTrace(getContext().getErrorStream());
			}
		}

		try {
			Result.close();
		} catch (Exception e) {
			e.printStackTrace(getContext().getErrorStream());
		}
		try {
			statement.close();
		} catch (Exception e) {
			e.printStackTrace(getContext().getErrorStream());
		}
		try {
			c.close();
		} catch (Exception e) {
			e.printStackTrace(getContext().getErrorStream());
		}
		return true;
	}
	/**
	 * Passes only when both windows match. The day of the month must lie in
	 * PrideBRChargesServiceDayFrame, inclusive at both ends (default 0-32, so every day). The hour
	 * must satisfy from <= hour < to from PrideBRChargesServiceTimeFrame (default 18-19, so 18:00
	 * to 18:59). A malformed value falls back to its default.
	 */
	public boolean checkChargesTimeInterval() {
		int fromday;
		int toDay;
		try {
			String fr = getContext().getSystemProperties().getProperty("PrideBRChargesServiceDayFrame", "0-32");
			String[] split = fr.split("-");

			fromday = Integer.parseInt(split[0]);
			toDay = Integer.parseInt(split[1]);

		} catch (Exception e) {
			fromday = 0;
			toDay = 32;
			e.printStackTrace(getContext().getErrorStream());
		}

		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("dd");

		// Unlike the hour check below, the upper day bound is inclusive, so "1-15" allows the
		// 15th.
		if (Integer.parseInt(formatter.format(date)) < fromday || Integer.parseInt(formatter.format(date)) > toDay){
			logToConsole(Log.DEBUG, "Charges shouldnt be sent today");
			return false;
		}
		int from;
		int to;
		try {
			String fr = getContext().getSystemProperties().getProperty("PrideBRChargesServiceTimeFrame", "18-19");
			String[] split = fr.split("-");

			from = Integer.parseInt(split[0]);
			to = Integer.parseInt(split[1]);

		} catch (Exception e) {
			from = 18;
			to = 19;
			e.printStackTrace(getContext().getErrorStream());
		}

		formatter = new SimpleDateFormat("HH");

		if (Integer.parseInt(formatter.format(date)) < from || Integer.parseInt(formatter.format(date)) >= to)
			return false;

		return true;
	}
}
