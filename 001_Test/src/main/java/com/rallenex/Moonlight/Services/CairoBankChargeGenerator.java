/*
 * Command-line batch job that turns per-subscription SMS counts over a date range into a
 * pipe-separated charge file. main loads MC.conf, builds a database pool, a thread pool and a
 * context, calls initLogs, and then hands over to runCharges. runCharges settles the period from
 * zero or two arguments and runs one aggregate query over cummulativeSmsQueue and smsQueue. It
 * maps each count to a fixed charge tier and writes one line per subscription into a file named
 * with today's date in the configured folder.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.DatabaseConnectionPoolManager;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.SystemProperties;
import com.rallenex.Moonlight.Core.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.rowset.CachedRowSet;

/**
 * Generate batch transactions for SMS Charges to be collected at the respective
 * accounts
 */
public class CairoBankChargeGenerator extends CoreObject {

	public CairoBankChargeGenerator(MoonlightContext context) {
		super(context);
	}

	public static void main(String[] args) throws Exception {

		SystemProperties Properties = new SystemProperties("MC.conf");
		try (FileInputStream configStream = new FileInputStream(Properties.getConfigFile())) {
			Properties.load(configStream);
		}
		Properties.setOutputStream(System.out);
		Properties.setErrorStream(System.err);
		Properties.setSendEmail(true);

		DatabaseConnectionPoolManager ConnectionManager = null;

		if (ConnectionManager != null)
			ConnectionManager.shutdownConnectionPool();
		// instantiate DB Library
		if (ConnectionManager == null) {
			// The pool is built from the DbDriver, DbUrl, DbUser and DbPassword properties.
			ConnectionManager = new DatabaseConnectionPoolManager();
			ConnectionManager.setSystemProperties(Properties);
			ConnectionManager.createPool(Properties.getProperty("DbDriver"), Properties.getProperty("DbUrl"),
					Properties.getProperty("DbUser"), Properties.getProperty("DbPassword"), System.out);
		}

		ConnectionManager.setSystemProperties(Properties);

		// A SynchronousQueue holds no tasks, so each submission either reaches an idle thread or
		// spawns one up to MaxSpawnPoolSize; beyond that, CallerRunsPolicy runs the task on the
		// submitting thread.
		SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
				Integer.parseInt(Properties.getProperty("MinSpawnPoolSize", "2")),
				Integer.parseInt(Properties.getProperty("MaxSpawnPoolSize", "1000")),
				Integer.parseInt(Properties.getProperty("SpawnThreadLifeTime", "60")), TimeUnit.SECONDS, queue,
				new ThreadPoolExecutor.CallerRunsPolicy());

		MoonlightContext context = new MoonlightContext(Properties, ConnectionManager, null, null, threadPool);

		CairoBankChargeGenerator cairoBankChargeGenerator = new CairoBankChargeGenerator(context);

		cairoBankChargeGenerator.initLogs();
		cairoBankChargeGenerator.runCharges(args);

	}

	/**
	 * Accepts exactly zero or two arguments and throws for any other count.
	 */
	private void runCharges(String[] args) throws Exception {

		/**
		 * Without arguments the period runs from the first day of the current month
		 * until now
		 */
		if (args.length != 2 && args.length != 0)
			throw new Exception(
					"Program must be run with no arguments or two arguments. Usage: __ [Start Date] [End Date]");

		String startDate = null;
		String endDate = null;
		Date startDateDate = null;

		// Validate the dates. Format must be year-month-day

		if (args.length == 2) {

			// The parsed start date is kept because it later supplies the month and year written
			// on every line.
			startDateDate = Utils.getDateFromString(args[0], "yyyy-MM-dd");
			if (startDateDate == null)
				throw new Exception("Wrong start date format. Format should be : yyyy-MM-dd");

			startDate = args[0];

			if (Utils.getDateFromString(args[1], "yyyy-MM-dd") == null)
				throw new Exception("Wrong end date format. Format should be : yyyy-MM-dd");

			// A date-only end date takes in the whole of that day.
			endDate = args[1] + " 23:59:59";
		}

		// With no arguments, the start is the first day of the current month in DB_DATE_FORMAT and
		// the end is the current moment in DB_DATE_TIME_FORMAT.
		if (startDate == null) {
			startDate = Utils.DB_DATE_FORMAT.format(Utils.firstDayOfMonth()); // first day date of the month

			endDate = Utils.DB_DATE_TIME_FORMAT.format(new Date()); // current time
		}

		// Both range bounds are inclusive and rows with subscriptionId 0 are left out. UNION drops
		// rows that are identical in every column across the two tables. The inner join keeps only
		// subscriptions that have at least one message in the range.
		StringBuilder extractor = new StringBuilder()
				.append("select sub.account, sub.phone1, sub.name, summary.smscount from subscriptions sub ")
				.append("inner join( ")
				.append("select subscriptionId, count(subscriptionId) as smscount from ")
				// UNION to get all sent messages including from cumm sms queue
				.append("( " + "select * from cummulativeSmsQueue where subscriptionId<>0 and " + "creationTime>='"
						+ startDate + "' and creationTime<='" + endDate + "' ")
				.append("UNION ")
				.append("select * from smsQueue where subscriptionId<>0 and " + "creationTime>='" + startDate
						+ "' and creationTime<='" + endDate + "' ")
				.append(") bulk ")
				.append("group by " + " subscriptionId " + ") summary ")
				.append("on sub.id = summary.subscriptionId ");

		System.out.println("Extracting using " + extractor.toString());

		CachedRowSet dbResult = this.getDbResult(extractor.toString());

		// An empty result is only reported; the run goes on and still writes a file with no lines.
		if (dbResult.size() == 0) {
			System.out.println("No records found");
		}

		// get folder

		String folder = this.getContext().getSystemProperties().getProperty("CAIRO_CHARGES_FOLDER_PATH", ".");

		File outgoingFolder = new File(folder);

		if (!outgoingFolder.isDirectory())
			throw new Exception("Output folder " + folder + " does not exist");

		String filename = this.getContext().getSystemProperties().getProperty("CAIRO_CHARGES_FILE_FORMAT",
				"alertscharge{DATE}.chg");

		SimpleDateFormat dateString = new SimpleDateFormat("yyyyMMdd");

		// {DATE} becomes the run day as yyyyMMdd, not the charged period, so the default name is
		// alertscharge, then the run day's digits, then .chg.
		filename = folder + File.separator + filename.replaceAll("\\{DATE\\}", dateString.format(new Date()));
		/**
		 * Each line is : ACCOUNT|CHARGE|Trans Alert Charge|MM|YYYY
		 */
		SimpleDateFormat periodFormat = new SimpleDateFormat("MM|yyyy");

		// Without arguments the label is the current MM|yyyy; with arguments it is the start
		// date's month, so a range spanning two months is labelled with the first.
		String narrativePeriod = "";

		if (args.length == 0) {
			narrativePeriod = periodFormat.format(new Date());

		} else {
			narrativePeriod = periodFormat.format(startDateDate);
		}

		// FileOutputStream replaces any existing file of that name; autoflush is off, so output
		// goes out at the explicit flush.
		PrintStream printStream = new PrintStream(new FileOutputStream(filename), false);

		// Write
		while (dbResult.next()) {

			// Counts are at least 1 because each comes from grouped rows; for example, 7 messages
			// fall in the 6–10 tier and are charged 1100, and 21 messages are charged 16500.
			int smscount = dbResult.getInt("smscount");

			String charge = "";

			/**
			 * Charge by number of SMS sent:
			 * 1 - 5: 880
			 * 6 - 10: 1,100
			 * 11 - 15: 1,650
			 * 16 - 20: 2,750
			 * More than 20: 16,500
			 */
			if (smscount <= 5)
				charge = "880";
			else if (smscount <= 10)
				charge = "1100";
			else if (smscount <= 15)
				charge = "1650";
			else if (smscount <= 20)
				charge = "2750";
			else
				charge = "16500";

			String account = dbResult.getString("account");
			// A 15-character account is split into fields of 2, 6, 3, 2 and 2 characters, so
			// AABBBBBBCCCDDEE becomes AA|BBBBBB|CCC|DD|EE; accounts of any other length are
			// written unchanged.
			if (account.length() == 15)
				account = account.substring(0, 2) + "|" + account.substring(2, 8) + "|" + account.substring(8, 11) + "|"
						+ account.substring(11, 13) + "|" + account.substring(13);

			// For example, 12 messages give the account fields, then 1650, then Trans Alert
			// Charge, then the MM|yyyy period.
			String lineString = account + "|" + charge + "|Trans Alert Charge|" + narrativePeriod;

			printStream.println(lineString);

		}

		// Flush
		printStream.flush();
		// Closing releases the file, and the printed count equals the number of lines written
		// because each row produces exactly one line.
		printStream.close();

		System.out.println(dbResult.size() + " Charge records flushed to " + filename);

	}

}
