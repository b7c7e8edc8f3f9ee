/*
 * Reads a batch of unprocessed rows from currentTransactions, joined with each account's
 * subscription settings, and decides per row whether to send an email and an SMS alert. It queues
 * those alerts and updates stored counters. The Runnable built in setServiceRules loops while the
 * service is enabled, calling ProcessTransactions and then sleeping five seconds. Within one call,
 * an accountBuffer keyed by account tracks SMS counts, so later rows for the same account see
 * earlier sends. Most outcomes end by setting processed=1 with a randomised transactionId; a row
 * that throws before any such update keeps processed=0 and is selected again on a later pass.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.AccountQuotaHolder;
import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.helpers.HLB;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import javax.sql.rowset.CachedRowSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * This Service is responsible for Processing transactions from the central
 * currentTransactions table.
 *
 *
 */
public class QueuerService extends LocalService {

	public QueuerService(MoonlightContext m, HLB bridge) {
		super(m, bridge);
		// The module runs unless ENABLEQUEUERMODULE is set to something other than YES, compared
		// case-insensitively; a missing property counts as YES.
		this.shouldRunService = "YES".equalsIgnoreCase(this.getContext().getSystemProperties().getProperty("ENABLEQUEUERMODULE","YES"));
	}

	/**
	 * Process the first N (the configured queue limit) unprocessed transactions in the
	 * currentTransactions table.
	 * 
	 * @throws Exception
	 */
	public void ProcessTransactions() throws Exception {
		// The inner select takes at most getQueueLimit() rows with processed=0 and adds txtime2,
		// reformatted with the transactionDateFormat property. The left join keeps rows for
		// accounts without a subscription; their sid comes back null and is handled further down.
		CachedRowSet unProcessed = this
				.getDbResult("select unprocessedC.*, S.id AS sid, S.account, S.`name`, S.alias, S.phone1, S.phone2, S.email1, S.email2, S.sendemail, S.sendatm, S.sendothers, S.atmminimum, S.othersdrminimum, S.otherscrminimum, S.sendsms, S.sendEmailFrom, S.sendEmailTo, S.sendSmsFrom, S.sendSmsTo, S.monthlySmsQuota, S.monthlySmsCount, S.`language` from "
						+ "(SELECT C.id AS txid, C.account AS thisAccount, C.reference, C.instruction, "
						+ "C.balanceBefore, C.balance, C.txamount, C.branch, C.atm, C.txtime, C.emailQualified, "
						+ "C.transactionType, date_format(str_to_date(C.txtime, '%Y-%m-%d %H:%i:%S.0'), '"
						+ this.getContext().getSystemProperties().getProperty("transactionDateFormat")
						+ "') as txtime2 from currentTransactions C "
						+ "where processed=0 LIMIT "
						+ this.getContext().getSystemProperties().getQueueLimit()
						+ ") unprocessedC left join subscriptions S on unprocessedC.thisAccount=S.account");

		// With an empty batch the method returns before any map or buffer is built; the idle
		// message is logged only at LogLevel ALL.
		if (unProcessed.size() == 0) {
			if ("ALL".equals(this.getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL")))
				this.logToConsole("No Transactions pending processing");
			return;
		}
		// One map is reused for every row and filled by Utils.rowToMap on each iteration; the
		// catch block also reads txid and thisAccount from it for its log line.
		HashMap<String, String> transactionMap = new HashMap<String, String>();

		// Lives only for this call: each subscribed account gets one AccountQuotaHolder, seeded
		// from its stored monthlySmsCount on its first row in the batch.
		HashMap<String, AccountQuotaHolder> accountBuffer = new HashMap<String, AccountQuotaHolder>();

		while (unProcessed.next()) {
			try {
				Utils.rowToMap(unProcessed, transactionMap);

				if ("YES".equals(this.getContext().getSystemProperties().getProperty("BMMODE", "NO"))) {
					transactionMap.put("transactionType",
							"bbbd".equals(transactionMap.get("branch")) ? "ATM" : "Other");
					if ("ATM".equals(transactionMap.get("transactionType")))
						transactionMap.put("atm", this.getContext().getSystemProperties().getAtms()
								.get(transactionMap.get("atm")));
					else
						transactionMap.put("atm", this.getContext().getSystemProperties().getBranches()
								.get(transactionMap.get("branch")));
					transactionMap.put("branch", this.getContext().getSystemProperties().getBranches()
							.get(transactionMap.get("branch")));
				} else
					transactionMap.put("branch", transactionMap.get("atm"));

				// Templates see the reformatted time, not the raw database text.
				transactionMap.put("txtime", transactionMap.get("txtime2"));
				transactionMap.put("alias", Utils.ucFirst(transactionMap.get("alias")));

				// The random float makes the id differ each time the same row is handled, even
				// with identical txid, amount, reference and account.
				String transactionId = Utils.md5(
						transactionMap.get("txid") + transactionMap.get("txamount") + transactionMap.get("reference")
								+ transactionMap.get("thisAccount") + new Random().nextFloat());

				if ("ALL".equals(this.getContext().getSystemProperties().getProperty("LogLevel", "MINIMAL")))
					this.logToConsole(
						"Processing transaction for " + transactionMap.get("thisAccount"));

				// Unsubscribed rows are closed at once, so no subscription field is read for them
				// below.
				if (transactionMap.get("sid") == null || "".equals(transactionMap.get("sid"))) {
					this.logToConsole(
							"Account " + transactionMap.get("thisAccount") + " not subscribed");
					this.executeDbUpdateNoResults(
							"UPDATE currentTransactions SET processed=1, transactionId='" + transactionId + "' WHERE id="
									+ transactionMap.get("txid") + " LIMIT 1");
					continue;
				}

				// Seeding only on the first row keeps increments from earlier rows of the same
				// account within this batch.
				if (!accountBuffer.containsKey(transactionMap.get("thisAccount")))
					accountBuffer.put(transactionMap.get("thisAccount"), new AccountQuotaHolder(
							Integer.parseInt(transactionMap.get("monthlySmsCount"))));

				String cleanedPhone = Utils.correctPhone(transactionMap.get("phone1"));

				// A null from correctPhone turns SMS off for this row only, through the map. A
				// different non-null value is written back to the subscription so later batches
				// read the cleaned number.
				if (cleanedPhone == null) {
					transactionMap.put("sendsms", "0");
					this.logToConsole("SMS turned off due to invalid phone " + transactionMap.get("phone1")
							+ " for account " + transactionMap.get("thisAccount"));
				} else if (!cleanedPhone.equals(transactionMap.get("phone1"))) {
					transactionMap.put("phone1", cleanedPhone);
					// update subscribers phone with cleaned phone.
					this.executeDbUpdateNoResults("UPDATE subscriptions set phone1='" + transactionMap.get("phone1")
							+ "' where id=" + transactionMap.get("sid") + " limit 1");
				}

				// Turns off SMS for transactions with a blacklisted instruction
				this.checkBlackListedInstructions(transactionMap);

				// Every reversal ends at one of the continue statements inside this block, so none
				// of the alert rules below apply to it.
				if ("reversal".equals(transactionMap.get("transactionType").toLowerCase())) {

					// With reversal processing off, the row is just marked processed, with no
					// refund and no message.
					if (!"YES"
							.equals(this.getContext().getSystemProperties().getProperty("ENABLEREVERSALPROCESSING", "YES"))) {
						//set transaction as processed and exit; reversal turned off.
						this.executeDbUpdateNoResults(
								"UPDATE currentTransactions SET processed=1, transactionId='" + transactionId
										+ "' WHERE id=" + transactionMap.get("txid") + " LIMIT 1");
						continue;
					}

					if (accountBuffer.get(transactionMap.get("thisAccount"))
							.getCurrentQuota() < Integer.parseInt(transactionMap.get("monthlySmsQuota"))) {
						this.logToConsole("Processing REVERSAL for account " + transactionMap.get("thisAccount"));

						// Reversals are measured against the debit minimum on the absolute amount.
						// For example, amount -50 with othersdrminimum 100 gives 50 < 100, so the
						// row is closed without refunding.
						if (Math.abs(unProcessed.getFloat("txamount")) < new Float(transactionMap.get("othersdrminimum"))) {
							
							this.executeDbUpdateNoResults(
									"UPDATE currentTransactions SET processed=1, transactionId='" + transactionId
											+ "' WHERE id=" + transactionMap.get("txid") + " LIMIT 1");

							this.logToConsole("Reversal Processing skipped for account " + transactionMap.get("thisAccount")
									+ " due to Threshold Limit");
							continue;
						}

						// deduct usage from last confirmed tx.
						this.executeDbUpdateNoResults("UPDATE subscriptions SET monthlySmsCount=monthlySmsCount-1"
								+ " where id='" + transactionMap.get("sid") + "' and monthlySmsCount>0 limit 1");

						// credit quota handler buffer
						if (accountBuffer.get(transactionMap.get("thisAccount")).getCurrentQuota() > 0)
							accountBuffer.get(transactionMap.get("thisAccount")).DecrementQuota(1);

						// mark tx to SMS qualified
						this.executeDbUpdateNoResults(
								"UPDATE currentTransactions SET smsQualified=1 WHERE id="
										+ transactionMap.get("txid") + " LIMIT 1");

						// The refund undoes one SMS in the stored count, the buffer and
						// chargePoints. Each decrement is guarded so it stops at zero.
						this.executeDbUpdateNoResults("UPDATE equinoxChargeUpdate"
								+ " set chargePoints=chargePoints-1 where account='" + transactionMap.get("thisAccount")
								+ "' and chargePoints>0 limit 1");

						// The reversal notice is built from the capitalised alias and the raw
						// txamount text.
						String Msg = "Dear " + WordUtils.capitalizeFully(transactionMap.get("alias"))
								+ ", Your last transaction of " + transactionMap.get("txamount")
								+ " has been auto-reversed. Your SMS credits have been refunded.";

						// The notice is scheduled one minute from now. It carries sid "0" and an
						// empty transactionId, and it is queued only when sendsms is still 1 after
						// the phone and blacklist checks.
						Date d = new Date();

						Calendar cal = Calendar.getInstance();
						cal.setTime(d);
						cal.add(Calendar.MINUTE, 1);

						if ("1".equals(transactionMap.get("sendsms")))
							this.queueScheduledMessage(0, transactionMap.get("phone1"), "", "0", Msg, "",
									cal.getTime(), "");
					}

					this.executeDbUpdateNoResults(
							"UPDATE currentTransactions SET processed=1, transactionId='" + transactionId
									+ "' WHERE id=" + transactionMap.get("txid") + " LIMIT 1");
					continue;
				}

				// Per-subscriber switches: sendatm governs ATM rows and sendothers governs every
				// other type; a value of "0" closes the row.
				if (("ATM".equals(transactionMap.get("transactionType"))
						&& "0".equals(transactionMap.get("sendatm")))
						|| (!"ATM".equals(transactionMap.get("transactionType"))
								&& "0".equals(transactionMap.get("sendothers")))) {
					this.logToConsole("[" + transactionMap.get("txid") + "] - Alerts disabled by this tx type");

					this.executeDbUpdateNoResults(
							"UPDATE currentTransactions SET processed=1, transactionId='" + transactionId
									+ "' WHERE id=" + transactionMap.get("txid") + " LIMIT 1");
					continue;
				}

				// Only the exact text "0" matches here; other zero spellings go on to the minimum
				// checks below.
				if ("0".equals(transactionMap.get("txamount"))) {
					this.logToConsole("[" + transactionMap.get("txid") + "] - Amount does not qualify for this tx");

					this.executeDbUpdateNoResults(
							"UPDATE currentTransactions SET processed=1, transactionId='" + transactionId
									+ "' WHERE id=" + transactionMap.get("txid") + " LIMIT 1");
					continue;
				}

				// ATM rows compare the absolute amount with atmminimum; for example, -20 against a
				// minimum of 50 is closed.
				if ("ATM".equals(transactionMap.get("transactionType"))
						&& Math.abs(unProcessed.getFloat("txamount")) < new Float(transactionMap.get("atmminimum"))) {
					this.logToConsole("[" + transactionMap.get("txid") + "] - Amount "
							+ Utils.formatAmount(transactionMap.get("txamount")) + " does not qualify for this tx");

					this.executeDbUpdateNoResults(
							"UPDATE currentTransactions SET processed=1, transactionId='" + transactionId
									+ "' WHERE id=" + transactionMap.get("txid") + " LIMIT 1");
					continue;
				}

				// For non-ATM rows, negative amounts use othersdrminimum and non-negative ones use
				// otherscrminimum. For example, 30 with otherscrminimum 20 passes, while -30 with
				// othersdrminimum 50 is closed.
				if (!"ATM".equals(transactionMap.get("transactionType"))) {
					
					if(Math.abs(unProcessed.getFloat("txamount")) < new Float(transactionMap.get("othersdrminimum"))
							&& unProcessed.getFloat("txamount") < 0){
						this.logToConsole("[" + transactionMap.get("txid") + "] - Amount "
								+ Utils.formatAmount(transactionMap.get("txamount")) + " does not qualify for this tx");

						this.executeDbUpdateNoResults(
								"UPDATE currentTransactions SET processed=1, transactionId='" + transactionId
										+ "' WHERE id=" + transactionMap.get("txid") + " LIMIT 1");
						continue;
					}
					else if(Math.abs(unProcessed.getFloat("txamount")) < new Float(transactionMap.get("otherscrminimum"))
							&& unProcessed.getFloat("txamount") >= 0){
						this.logToConsole("[" + transactionMap.get("txid") + "] - Amount ["
								+ Utils.formatAmount(transactionMap.get("txamount")) + "] does not qualify for this tx");

						this.executeDbUpdateNoResults(
								"UPDATE currentTransactions SET processed=1, transactionId='" + transactionId
										+ "' WHERE id=" + transactionMap.get("txid") + " LIMIT 1");
						continue;
					}
				}
				// Subject stays empty unless the email branch below builds it; the same variable
				// is later passed to the immediate SMS call.
				String Subject = "";
				// A row whose email went out on an earlier pass, before a later step failed, gets no
				// second one.
				if ("1".equals(transactionMap.get("sendemail")) && !"".equals(transactionMap.get("email1"))
						&& !"1".equals(transactionMap.get("emailQualified"))) {

					// Body and subject are both filled from the row's map through the configured
					// email templates.
					String Msg = this.applyMessageTemplate(
							this.getContext().getSystemProperties().getEmailTemplate(), transactionMap);
					Subject = this.applyMessageTemplate(
							this.getContext().getSystemProperties().getEmailSubjectTemplate(), transactionMap);

					// Inside the subscriber's email window the message is queued now; outside it,
					// the message is scheduled for the slot from getNextTimeSlot.
					if (Utils.isTimeBetween(transactionMap.get("sendEmailFrom"), transactionMap.get("sendEmailTo"))) {
						this.logToConsole("[" + transactionMap.get("txid") + "] - Email Queued for account "
								+ transactionMap.get("thisAccount"));
						this.queueImmediateMessage(1, transactionMap.get("email1"), transactionMap.get("email2"),
								transactionMap.get("sid"), Msg, transactionId, Subject);
					} else {
						this.logToConsole("[" + transactionMap.get("txid") + "] - Email Scheduled for account "
								+ transactionMap.get("thisAccount"));

						this.queueScheduledMessage(1, transactionMap.get("email1"), transactionMap.get("email2"),
								transactionMap.get("sid"), Msg, transactionId,
								Utils.getNextTimeSlot(transactionMap.get("sendEmailFrom"), transactionMap.get("sendEmailTo")),
								Subject);
					}

					// Setting emailQualified here is what the guard above checks when a failed row
					// is read again.
					this.executeDbUpdateNoResults(
							"UPDATE currentTransactions SET emailQualified=1 WHERE id=" + transactionMap.get("txid")
									+ " LIMIT 1");

					this.executeDbUpdateNoResults("UPDATE subscriptions SET lastEmailDate=now()"
							+ " where id='" + transactionMap.get("sid") + "' limit 1");
				}

				// This check comes after the email step, so an account with no SMS credits left
				// still gets its email. For example, with quota 10 and a buffer at 10, the row is
				// closed here.
				if ("YES".equals(this.getContext().getSystemProperties().getProperty("ENABLEBUNDLEPROCESSING", "YES"))
						&& accountBuffer.get(transactionMap.get("thisAccount"))
							.getCurrentQuota() >= Integer.parseInt(transactionMap.get("monthlySmsQuota"))) {
					this.logToConsole("[" + transactionMap.get("txid") + "] - Account "
							+ transactionMap.get("thisAccount") + " has no credits left for this month.");
					this.executeDbUpdateNoResults(
							"UPDATE currentTransactions SET processed=1, transactionId='" + transactionId
									+ "' WHERE id=" + transactionMap.get("txid") + " LIMIT 1");
					continue;
				}

				// The SMS path runs only when sendsms is still 1 after the invalid-phone and
				// blacklist checks.
				if ("1".equals(transactionMap.get("sendsms"))) {

					// pick the SMS template for the subscriber's language.
					String templateToUse = getContext().getSystemProperties().getSmsTemplates()
							.get(transactionMap.get("language"));

					String Msg = this.applyMessageTemplate(templateToUse, transactionMap);

					// The SMS goes now inside the subscriber's window; otherwise it is scheduled
					// for the next slot within it.
					if (Utils.isTimeBetween(transactionMap.get("sendSmsFrom"), transactionMap.get("sendSmsTo"))) {
						this.logToConsole("[" + transactionMap.get("txid") + "] - SMS Queued for account "
								+ transactionMap.get("thisAccount"));
						this.queueImmediateMessage(0, transactionMap.get("phone1"), transactionMap.get("phone2"),
								transactionMap.get("sid"), Msg, transactionId, Subject);
					} else {
						this.logToConsole("[" + transactionMap.get("txid") + "] - SMS Scheduled for account "
								+ transactionMap.get("thisAccount"));

						this.queueScheduledMessage(0, transactionMap.get("phone1"), transactionMap.get("phone2"),
								transactionMap.get("sid"), Msg, transactionId,
								Utils.getNextTimeSlot(transactionMap.get("sendSmsFrom"), transactionMap.get("sendSmsTo")),
								"");
					}

					// After queuing, the row is flagged smsQualified. The stored monthly count and
					// lastSmsDate are updated, and the account charge procedure is called.
					this.executeDbUpdateNoResults(
							"UPDATE currentTransactions SET smsQualified=1 WHERE id=" + transactionMap.get("txid")
									+ " LIMIT 1");

					this.executeDbUpdateNoResults("UPDATE subscriptions"
							+ " SET monthlySmsCount=monthlySmsCount+1,lastSmsDate=now()"
							+ " where id='" + transactionMap.get("sid") + "' limit 1");

					// Apply the operator charge for this account.
					this.executeDbUpdateNoResults("CALL addAccountCharge('" + transactionMap.get("thisAccount") + "')");

					// The in-memory count moves with the stored one, so the next row for this
					// account in the batch sees this send.
					accountBuffer.get(transactionMap.get("thisAccount")).IncrementQuota(1);

					if ("YES"
							.equals(this.getContext().getSystemProperties().getProperty("ENABLEBUNDLEPROCESSING", "YES")) 
							&& accountBuffer.get(transactionMap.get("thisAccount"))
								.getCurrentQuota() == Integer.parseInt(transactionMap.get("monthlySmsQuota"))) {
						this.logToConsole("[" + transactionMap.get("txid") + "] - Account "
								+ transactionMap.get("thisAccount") + " has used up all credits now");

						Msg = this.applyMessageTemplate(
								this.getContext().getSystemProperties().getQuotaUsedupSmsTemplate(), transactionMap);

						Date d = new Date();
						Calendar cal = Calendar.getInstance();
						cal.setTime(d);
						cal.add(Calendar.MINUTE, 1);

						// Like the reversal notice, it goes one minute later with sid "0" and no
						// transactionId.
						this.queueScheduledMessage(0, transactionMap.get("phone1"), "", "0", Msg, "", cal.getTime(), "");

					}
				}

				// Reached by every row that passes all the checks, whether or not any message was
				// queued.
				this.executeDbUpdateNoResults(
						"UPDATE currentTransactions SET processed=1, transactionId='" + transactionId + "' WHERE id="
								+ transactionMap.get("txid") + " LIMIT 1");

			} catch (Exception e) {
				// A failure affects only this row. Its updates up to the failure stay in place,
				// and if processed was not yet set, the row returns in a later batch.
				e.printStackTrace(this.getContext().getErrorStream());

				this.logToConsole("[" + transactionMap.get("txid") + "] - Tx for Account "
						+ transactionMap.get("thisAccount") + " Failed to be processed: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Reads a comma-separated list of instruction fragments. A row whose instruction contains any
	 * fragment, ignoring case, has SMS turned off in its map. A blank list does nothing, and email
	 * is not affected.
	 */
	private void checkBlackListedInstructions(HashMap<String, String> transactionMap) {
		String blacklists = this.getProperty("BlackListedInstructionList", "");
		if(StringUtils.isBlank(blacklists))
			return;
		String[] split = StringUtils.split(blacklists, ",");
		
		for (String blackList : split) {
			// Each match logs separately; several matches just set sendsms to "0" again.
			if(StringUtils.containsIgnoreCase(transactionMap.get("instruction"), blackList)) {
				this.logToConsole("Skipping alert for black listed instruction " + transactionMap.get("instruction"));
				transactionMap.put("sendsms", "0");
			}
		}		
	}

	/**
	 * Builds the polling loop and hands it to setServiceRunnable; this method does not start the
	 * loop itself.
	 */
	@Override
	public void setServiceRules() {

		// Transaction Queue Processor Thread.
		Runnable Queuer_Runnable = new Runnable() {

			@Override
			public void run() {

				getContext().getOutputStream().println(Utils.currentDate() + " ### queueService is now starting.");

				// isServiceEnabled is checked before each cycle, so the loop exits after the
				// current cycle ends or its sleep finishes.
				while (isServiceEnabled()) {

					try {
						// While the date or license error flag is set, processing is skipped and
						// the check repeats every seven seconds.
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

						// Polls again five seconds after each batch.
						ProcessTransactions();

						Thread.sleep(5000);
					} catch (Exception ex) {

						// Any exception from a batch is printed and followed by a seven-second
						// pause. An interrupt during that pause is ignored, and the loop condition
						// is checked again.
						ex.printStackTrace(getContext().getErrorStream());

						try {
							Thread.sleep(7000);
						} catch (InterruptedException ex1) {

						}
					}

				}
				// Logged once the enabled flag is false and the loop has ended.
				getContext().getOutputStream().println(Utils.currentDate() + " ### QUEUER Service is now exiting.");
			}
		};
		this.setServiceRunnable(Queuer_Runnable);
	}

}
