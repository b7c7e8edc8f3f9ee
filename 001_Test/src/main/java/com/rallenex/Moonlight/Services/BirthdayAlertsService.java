/*
 * Polls for customer birthdays and queues SMS greetings for them. setServiceRules registers a loop
 * that, while the service is enabled, calls processBirthdays at a configurable interval, unless
 * the system properties report a date or licence error. processBirthdays reads today's due rows
 * from customer_birthdays and fills the message template from each row. It then queues the message
 * at once or for the next slot in the 08:00–18:00 window, and stamps last_sent_date so the row is
 * skipped for the rest of that year. processBirthdayFromEquinoxData handles one row supplied by
 * the caller and guards against repeats by looking in messageQueue instead of stamping a date.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.Log;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.helpers.HLB;

import java.util.HashMap;

import javax.sql.rowset.CachedRowSet;

public class BirthdayAlertsService extends LocalService {

	/**
	 * The module runs only when ENABLEBIRTHDAYALERTSMODULE equals YES in any letter case; when the
	 * property is absent the default NO leaves it off.
	 */
	public BirthdayAlertsService(MoonlightContext m, HLB bridge) {
		super(m, bridge);

		this.shouldRunService = "YES".equalsIgnoreCase(this.getContext().getSystemProperties().getProperty("ENABLEBIRTHDAYALERTSMODULE", "NO"));
	}

	/**
	 * Used only when BIRTHDAYSMSTEMPLATE is not set; the braced placeholders are handed to
	 * applyMessageTemplate together with the row map.
	 */
	final String DEFAULT_TEMPLATE = "HAPPY BIRTHDAY!\n" + "Dear {ACCOUNTDESCRIPTION}, We would like to wish you a Happy Birthday, Enjoy your day. {BANKNAME}";
	
	/**
	 * A row qualifies when its birth month and day match today, it is enabled, and its
	 * last_sent_date year differs from the current year, so stamping a row keeps it out of every
	 * later poll that year.
	 */
	public void processBirthdays() throws Exception {
			
			CachedRowSet birthdays = getDbResult("select * from customer_birthdays where "
					+ "month(date_of_birth)=month(now()) and day(date_of_birth)=day(now()) and enabled=1 and year(last_sent_date)<>year(NOW())");
			
			if (birthdays.size() == 0) {
				logToConsole(Log.VERBOSE, "No birthday entries to process at this time");
				return;
			}
			
			while (birthdays.next()) {
				// Each row has its own try, so one failing row is logged and the loop moves on; if
				// the failure comes before the final update, that row stays unstamped and is
				// selected again on the next poll.
				try {
					logToConsole(" - Processing birthday for customer " + birthdays.getString("customer_name"));
					HashMap<String, String> TransactionMap = new HashMap<String, String>();
					String phone = Utils.correctPhone(birthdays.getString("phone1"));
					
					
					// A null from Utils.correctPhone is treated as an unusable number, and the row
					// is stamped anyway so it is not re-read on every poll.
					if (phone == null) {
						// Mark as sent to avoid sending again
						this.executeDbUpdateNoResults("update customer_birthdays set last_sent_date=now() where id=" + birthdays.getString("id") + " limit 1");
						logToConsole(" - Birthday alert not process for " + birthdays.getString("customer_name") + " due to invalid contact " + birthdays.getString("phone1"));
						continue;
					}
					
					
					// All row columns are copied first, so the puts that follow overwrite
					// same-named columns; phone1 then holds the corrected number instead of the
					// raw column value.
					Utils.rowToMap(birthdays, TransactionMap);
					String TemplateToUse = getContext().getSystemProperties().getProperty("BIRTHDAYSMSTEMPLATE", DEFAULT_TEMPLATE);
					TransactionMap.put("sendSmsFrom", "08:00:00");
					TransactionMap.put("sendSmsTo", "18:00:00");
					TransactionMap.put("name", birthdays.getString("customer_name"));
					TransactionMap.put("phone1", phone);
					TransactionMap.put("sid", "0");
					String Msg = applyMessageTemplate(TemplateToUse, TransactionMap);
	
					// Inside the 08:00:00–18:00:00 window the message is queued for immediate
					// sending; outside it, the message is scheduled for the slot that
					// Utils.getNextTimeSlot derives from the same window.
					if (Utils.isTimeBetween(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo"))) {
						logToConsole(" [" + TransactionMap.get("id") + "] - Birthday SMS Queued for account " + TransactionMap.get("name"));
						queueImmediateMessage(0, TransactionMap.get("phone1"), "", TransactionMap.get("sid"), Msg, "", "");
					} 
					else {
						logToConsole(" [" + TransactionMap.get("id") + "] - Birthday SMS Queued for account " + TransactionMap.get("name"));
						queueScheduledMessage(0, TransactionMap.get("phone1"), "", TransactionMap.get("sid"), Msg, 
								"", Utils.getNextTimeSlot(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo")), "");
					}
	
					// Stamping happens only after queuing succeeds, so an exception while queuing
					// leaves the row eligible for a retry.
					this.executeDbUpdateNoResults("update customer_birthdays set last_sent_date=now() where id=" + birthdays.getString("id") + " limit 1");				
				} catch (Exception e) {
					e.printStackTrace(getContext().getErrorStream());

					logToConsole(" - Error processing DB alert for " + birthdays.getString("customer_name"));
				}
			}
	}
	
	
	
	/**
	 * Queue birthday message from its appropriate customer details
	 * @param birthdays
	 */
	public void processBirthdayFromEquinoxData(CachedRowSet birthdays) throws Exception {
		// Reads only the row the caller's cursor is on and never advances it; every exception is
		// logged here rather than passed back to the caller.
		try {
			logToConsole(" - Processing birthday for customer " + birthdays.getString("CustomerName"));
			HashMap<String, String> TransactionMap = new HashMap<String, String>();
			String phone = Utils.correctPhone(birthdays.getString("PhoneNo"));

			if (phone == null) {
				logToConsole(" - Birthday alert not processed for " + birthdays.getString("CustomerName")
						+ " due to invalid contact " + birthdays.getString("PhoneNo"));
				return;
			}

			Utils.rowToMap(birthdays, TransactionMap);
			String TemplateToUse = getContext().getSystemProperties().getProperty("BIRTHDAYSMSTEMPLATE",
					DEFAULT_TEMPLATE);
			
			// The alias is the text before the first space, so "FIRST LAST" gives "FIRST"; a name
			// without spaces is used whole.
			String alias = birthdays.getString("CustomerName").split(" ")[0];

			TransactionMap.put("sendSmsFrom", "08:00:00");
			TransactionMap.put("sendSmsTo", "18:00:00");
			TransactionMap.put("name", birthdays.getString("CustomerName"));
			TransactionMap.put("alias", alias);
			TransactionMap.put("phone1", phone);
			TransactionMap.put("sid", "0");
			String Msg = applyMessageTemplate(TemplateToUse, TransactionMap);
			
			
			// Make sure this is not a duplicate birthday message
			CachedRowSet priorCreatedMessage = getDbResult("select id from messageQueue where subscriptionId=0 and to1='" + TransactionMap.get("phone1") + "' and message='" + Utils.escapeLine(Msg) + "' limit 1");
			if (priorCreatedMessage.size() == 1) {
				logToConsole("Birthday message for phone " + TransactionMap.get("phone1") + " already created.");
				return;
			}
			

			if (Utils.isTimeBetween(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo"))) {
				logToConsole(" [" + TransactionMap.get("id") + "] - Birthday SMS Queued for account "
						+ TransactionMap.get("name"));
				queueImmediateMessage(0, TransactionMap.get("phone1"), "", TransactionMap.get("sid"), Msg, "", "");
			} else {
				logToConsole(" [" + TransactionMap.get("id") + "] - Birthday SMS Queued for account "
						+ TransactionMap.get("name"));
				queueScheduledMessage(0, TransactionMap.get("phone1"), "", TransactionMap.get("sid"), Msg, "",
						Utils.getNextTimeSlot(TransactionMap.get("sendSmsFrom"), TransactionMap.get("sendSmsTo")),
						"");
			}

		} catch (Exception e) {
			e.printStackTrace(getContext().getErrorStream());

			logToConsole(" - Error processing DB alert for " + birthdays.getString("CustomerName"));
		}
	}
	
	

	
	
	/**
	 * This only builds the loop and registers it through setServiceRunnable; nothing is started
	 * here.
	 */
	@Override
	public void setServiceRules() {
		
		Runnable Birthday_Runnable = new Runnable() {
			public void run() {				 
				getContext().getOutputStream().println(Utils.currentDate() + " ### Birthday service is now starting.");
				// isServiceEnabled is checked once per cycle, so a stop request takes effect only
				// after the current processing run and sleep finish.
				while(isServiceEnabled())
				{  // Start processing birthdays
					try
					{
						// The date error is checked before the licence error; either one skips
						// processing and retries after 7 seconds.
						if (getContext().getSystemProperties().isDateError()) {
							getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check system date!!");
							Thread.sleep(7000);
						}							
						else if (getContext().getSystemProperties().isLicenseError()) {
							getContext().getOutputStream().println(Utils.currentDate() + "Module Error: Check or update License!!");
							Thread.sleep(7000);
						}
						else {
							processBirthdays();
							// BDServiceInterval is in milliseconds, with a default of 180000,
							// which is three minutes; a non-numeric value throws after processing
							// and falls into the 7-second back-off below.
							Thread.sleep(Integer.parseInt(getContext().getSystemProperties().getProperty("BDServiceInterval", "180000")));
						}
					} catch (Exception ex)
					{
						// Any exception from a cycle is printed and followed by a 7-second pause;
						// an interrupt during that pause is ignored, so the loop keeps running.
						ex.printStackTrace(getContext().getErrorStream());
						try {
							Thread.sleep(7000);
						} catch (InterruptedException ex1) {
						}
					}
				}
				getContext().getOutputStream().println(Utils.currentDate() + " ### Birthday Alerts service is now exiting.");
			}
		};
		
		
		
		this.setServiceRunnable(Birthday_Runnable);
	}

}
