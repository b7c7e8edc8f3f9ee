/*
 * Command-line batch job that turns per-subscription SMS counts over a date range into a
 * fixed-width charge file. main prepares the configuration, database pool and context as the other
 * charge generators do, then calls runCharges. runCharges checks the output folder before querying
 * and returns without creating a file when no rows match. Otherwise it writes a type 1 header, one
 * type 3 detail record per subscription and a type 5 footer holding the record count and the
 * charge total. Every record is right-padded with spaces to 200 characters.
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

import org.apache.commons.lang3.StringUtils;

public class CentenaryProfitsChargeGenerator extends CoreObject {

	public CentenaryProfitsChargeGenerator(MoonlightContext context) {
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
			ConnectionManager = new DatabaseConnectionPoolManager();
			ConnectionManager.setSystemProperties(Properties);
			ConnectionManager.createPool(Properties.getProperty("DbDriver"), Properties.getProperty("DbUrl"),
					Properties.getProperty("DbUser"), Properties.getProperty("DbPassword"), System.out);
		}

		ConnectionManager.setSystemProperties(Properties);

		SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
				Integer.parseInt(Properties.getProperty("MinSpawnPoolSize", "2")),
				Integer.parseInt(Properties.getProperty("MaxSpawnPoolSize", "1000")),
				Integer.parseInt(Properties.getProperty("SpawnThreadLifeTime", "60")), TimeUnit.SECONDS, queue,
				new ThreadPoolExecutor.CallerRunsPolicy());

		MoonlightContext context = new MoonlightContext(Properties, ConnectionManager, null, null, threadPool);

		CentenaryProfitsChargeGenerator centenaryProfitsChargeGenerator = new CentenaryProfitsChargeGenerator(context);

		centenaryProfitsChargeGenerator.initLogs();
		centenaryProfitsChargeGenerator.runCharges(args);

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

		// Validate the dates. Format must be year-month-day

		if (args.length == 2) {

			if (Utils.getDateFromString(args[0], "yyyy-MM-dd") == null)
				throw new Exception("Wrong start date format. Format should be : yyyy-MM-dd");

			startDate = args[0];

			if (Utils.getDateFromString(args[1], "yyyy-MM-dd") == null)
				throw new Exception("Wrong end date format. Format should be : yyyy-MM-dd");

			// A date-only end date takes in the whole of that day.
			endDate = args[1] + " 23:59:59";
		}

		// With no arguments, the period runs from the first day of the current month up to the
		// current moment.
		if (startDate == null) {
			startDate = Utils.DB_DATE_FORMAT.format(Utils.firstDayOfMonth()); // first day date of the month

			endDate = Utils.DB_DATE_TIME_FORMAT.format(new Date()); // current time
		}

		// getdir
		String folder = this.getContext().getSystemProperties().getProperty("CENTENARY_CHARGES_FOLDER_PATH", ".");

		// The folder is checked before the query runs, so a bad path fails without touching the
		// database.
		File outgoingFolder = new File(folder);

		if (!outgoingFolder.isDirectory())
			throw new Exception("Output folder " + folder + " does not exist");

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
				.append("on sub.id = summary.subscriptionId");

		System.out.println("Extracting using " + extractor.toString());

		CachedRowSet dbResult = this.getDbResult(extractor.toString());

		// Returning here means an empty period leaves no file behind at all.
		if (dbResult.size() == 0) {
			System.out.println("No records found");
			// Nothing to do. System closes
			return;
		}

		String filename = this.getContext().getSystemProperties().getProperty("CENTENARY_CHARGES_FILE_FORMAT", "SMSCHARGES.DAT.{DATE}");
		
		SimpleDateFormat dateString = new SimpleDateFormat("yyyyMMdd");

		// {DATE} becomes the run day as yyyyMMdd, so the default name is SMSCHARGES.DAT. followed
		// by those eight digits.
		filename = folder + File.separator + filename.replaceAll("\\{DATE\\}", dateString.format(new Date()));

		PrintStream printStream = new PrintStream(new FileOutputStream(filename), false);

		// Write
		// Header
		
		// 1 - Header Record
		String recordType = "1";
		String organizationCode = "00000";
		// The header carries the end date without its time of day. The twelve-character serial
		// number holds both dates as yyMMdd.
		String endDay = endDate.substring(0, 10);
		// expiryDate is the end day as eight digits, yyyyMMdd.
		String expiryDate = StringUtils.replace(endDay, "-", "");
		// Each date loses its dashes and its first two digits, leaving yyMMdd; the two 6-digit
		// halves already fill 12 characters, so the left pad changes nothing for well-formed
		// dates.
		String fileSerialNumber = StringUtils.leftPad(StringUtils.replace(startDate, "-", "").substring(2) + StringUtils.replace(endDay, "-", "").substring(2), 12, "0");
		
		// The header content is 1 + 5 + 8 + 12 = 26 characters before padding.
		String headerLine = StringUtils.rightPad(recordType + organizationCode + expiryDate + fileSerialNumber, 200, " ");
		
		printStream.println(headerLine);
		
		// Both totals are updated once per detail record and feed the footer.
		Integer fileRecords = 0;
		Integer chargeTotal = 0;
		
		// Now lines
		while (dbResult.next()) {

			// For example, 12 messages fall in the 11–15 tier and are charged 2000, and 21
			// messages are charged 15000.
			int smscount = dbResult.getInt("smscount");

			Integer charge = 0;

			/**
			 * Charge by number of SMS alerts:
			 * 
			 * 1 - 5 messages: 500
			 * 6 - 10 messages: 1,000
			 * 11 - 15 messages: 2,000
			 * 16 - 20 messages: 3,000
			 * More than 20 messages: 15,000
			 **/
			if (smscount <= 5)
				charge = 500;
			else if (smscount <= 10)
				charge = 1000;
			else if (smscount <= 15)
				charge = 2000;
			else if (smscount <= 20)
				charge = 3000;
			else
				charge = 15000;
		
			// 3 data
			recordType = "3";
			String paymentType = "01";
			String paymentPeriod = "000000";
			// StringUtils.rightPad does not cut longer input, so an account over 40 characters is
			// written whole and moves every later field along.
			String accountNumber = StringUtils.rightPad(dbResult.getString("account"), 40, " ");
					
			// Appending "00" writes the amount in hundredths, so a charge of 1000 becomes 100000
			// and then 000000100000 after padding.
			String amount = StringUtils.leftPad(charge + "00", 12, "0");
			
			// Only a count of exactly 1 takes the singular word.
			String alertsQualifier = smscount ==1 ? "Alert" : "Alerts";
			
			String comments = StringUtils.rightPad("SMS ALERT CHARGE-" + smscount + " " + alertsQualifier, 40, " ");
			
			// The detail content is 1 + 2 + 6 + 40 + 12 + 40 = 101 characters before padding to
			// 200.
			String detailLine = StringUtils.rightPad(recordType + paymentType + paymentPeriod + accountNumber + amount + comments, 200, " ");

			printStream.println(detailLine);
			
			fileRecords++;
			chargeTotal = chargeTotal + charge;
			

		}

		
		//Footer
		recordType = "5";
		// The footer content is 1 + 12 + 12 = 25 characters, and its total uses the same "00"
		// hundredths form as the detail amounts.
		String fileRecordsString = StringUtils.leftPad(fileRecords + "", 12, "0");
		String chargeTotalString = StringUtils.leftPad(chargeTotal + "00", 12, "0");
		String footerLine = StringUtils.rightPad(recordType + fileRecordsString + chargeTotalString, 200, " ");
		
		printStream.println(footerLine);
		
		

		// Flush
		printStream.flush();
		// The printed count is the number of detail records written; the header and footer are not
		// included in it.
		printStream.close();

		System.out.println(dbResult.size() + " Charge records flushed to " + filename);

	}

}
