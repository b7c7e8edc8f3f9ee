/*
 * Base class for background services that run a job and send notifications: it queues SMS and
 * other messages as database rows, sends email over SMTP through Apache Commons Email or plain
 * JavaMail, fills message templates from a map of transaction fields, and keeps small values in
 * text files. Construction may set up logs and then applies service rules; later, start hands the
 * runnable stored through setServiceRunnable to spawnJob unless shouldRunService is false. SMTP,
 * sniffer and template settings are read from properties on each call, so a changed setting
 * applies to the next message. Most failures in the send and queue methods are printed to the
 * context's error stream and reported as false, null or a failure code rather than thrown.
 */
package com.rallenex.Moonlight.Core;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public abstract class Service extends CoreObject implements MoonlightService {

	/**
	 * Cleared by stop; start does not read it and checks shouldRunService instead, so the two
	 * flags are independent.
	 */
	private boolean ServiceEnabled = true;

	/**
	 * Read and written only through isBusy and setBusy; no method in this class changes it.
	 */
	private boolean Busy;
        
        /**
         * Checked by start to decide whether to spawn the service job; stop does not change it.
         */
        protected boolean shouldRunService = true;
        
	public Service(MoonlightContext m) {
		super(m);
                
                // Initialize logs only if no output stream has been set.
                if (m.getOutputStream() == null) {
                    // Any exception from initLogs is swallowed, so construction still succeeds
                    // without logs.
                    try {
                        initLogs();
                    } catch (Exception e) {
                        
                    }
                }
                
                setServiceRules();
	}
        
        /**
         * The runnable must be set through setServiceRunnable beforehand; it is passed to spawnJob
         * as is, so calling start first hands over null.
         */
        public void start() {
            if (shouldRunService) {
                spawnJob(getServiceRunnable());
            } else {
                logToConsole("Service " + getClass().getSimpleName() + " is not enabled.");
            }
        }
        
        /**
         * Only clears ServiceEnabled; nothing here interrupts or waits for the job that start
         * spawned.
         */
        public void stop() {
            setServiceEnabled(false);
        }

	/**
	 * Stores one message for later delivery and reports the outcome in an OperationReturn: code 0
	 * with "Message Queued" when the row was written, code 60 otherwise. Type 0 goes to smsQueue
	 * through a prepared statement; any other type goes to messageQueue with type fixed at 1 and
	 * maturity set to now, so it is due at once.
	 */
	public OperationReturn queueImmediateMessage(int MessageType, String to1, String to2, String sid, String msg,
			String txid, String Subject) {
		OperationReturn Return = new OperationReturn();
		// The id hashes recipient, subscription, text, the current time and a random float, so two
		// identical calls within the same second are very unlikely to share an id.
		String msgId = Utils.md5(to1 + sid + msg + new Date().toString() + new Random().nextFloat());
		// Without a caller transaction id, the message id doubles as the transaction id.
		txid = (txid == null) ? msgId : txid;
		String Q;
		boolean queued;
		if (MessageType == 0) {
			Q = "INSERT INTO smsQueue (messageId, address1, address2, messageText, status, creationTime, subscriptionId, transactionId) VALUES (?, ?, ?, ?, 'PENDING', now(), ?, ?)";
			try (Connection c = getContext().getPoolManager().getConnection(); PreparedStatement s = c.prepareStatement(Q)) {
				String[] values = {msgId, to1, to2, msg, sid, txid};
				// Values are bound in the column order of the statement, index i + 1 for
				// values[i], since JDBC parameter indexes start at 1.
				for (int i = 0; i < values.length; i++) {
					s.setString(i + 1, values[i]);
				}
				// Success requires exactly one affected row.
				queued = s.executeUpdate() == 1;
			} catch (Exception e) {
				e.printStackTrace(getContext().getErrorStream());
				queued = false;
			}
		} else {
			// Unlike smsQueue, this table takes a numeric type and status 0; text fields go
			// through Utils.escapeLine before being placed between quotes.
			Q = "INSERT INTO messageQueue (to1, to2, type, message, messageId, subscriptionId, transactionId, maturityTime, creationTime, subject, status) VALUES ('"
					+ escapeValue(to1) + "', '" + escapeValue(to2) + "', 1,'" + Utils.escapeLine(msg) + "', '" + msgId + "', '"
					+ escapeValue(sid) + "', '" + escapeValue(txid)
					+ "', now(), now(), '" + Utils.escapeLine(Subject) + "', 0) ";
			queued = executeDbUpdateNoResults(Q);
		}
		if (queued) {
			Return.SetCodeAndMessage(0, "Message Queued");
		} else {
			Return.SetCodeAndMessage(60, "Message Queuing failed");
		}
		return Return;
	}

	/**
	 * Queues a message in messageQueue to mature at maturityDate, keeping the caller's MessageType
	 * instead of forcing 1; returns the same 0 or 60 codes as queueImmediateMessage.
	 */
	public OperationReturn queueScheduledMessage(int MessageType, String to1, String to2, String sid, String msg,
			String txid, Date maturityDate, String Subject) {
		OperationReturn Return = new OperationReturn();
		// This id has no random part; it mixes in the message type and the current time to the
		// second.
		String msgId = Utils.md5(to1 + sid + msg + MessageType + new Date().toString());
		txid = (txid == null) ? msgId : txid;
		// maturityDate must be non-null: format throws on null and nothing in this method catches
		// it.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String Q = "INSERT INTO messageQueue (to1, to2, type, message, messageId, subscriptionId, transactionId, maturityTime, creationTime, subject, status) VALUES ('"
				+ escapeValue(to1) + "', '" + escapeValue(to2) + "', " + MessageType + ",'" + Utils.escapeLine(msg) + "', '" + msgId + "', '" + escapeValue(sid)
				+ "', '" + escapeValue(txid) + "', '" + formatter.format(maturityDate) + "', now(), '" + Utils.escapeLine(Subject)
				+ "', 0) ";
		if (executeDbUpdateNoResults(Q)) {
			Return.SetCodeAndMessage(0, "Message Queued");
		} else {
			Return.SetCodeAndMessage(60, "Message Queuing failed");
		}
		return Return;
	}

	/**
	 * Keeps null as null instead of passing it to Utils.escapeLine.
	 */
	private static String escapeValue(String value) {
		return value == null ? null : Utils.escapeLine(value);
	}

	/**
	 * Picks the transport by SMTPSendAsNtlm: YES in any case uses sendEmailWithNtlm, anything
	 * else, including a missing value, uses the Commons Email path. On a failed send it records on
	 * e whether a ConnectException appears anywhere in the cause chain, so callers can tell a
	 * connection problem from other errors.
	 */
	public boolean sendEmail(EMAIL e) {
		if (StringUtils.equalsIgnoreCase("YES", getProperty("SMTPSendAsNtlm"))) {
			return this.sendEmailWithNtlm(e);
		} else {
			HtmlEmail email = buildEmail(e.getAddress(), e.getSubject(), e.getText(), e.getAttachments());
			if (email == null) {
				return false;
			}
			try {
				// Points the thread's context class loader at JavaMail's own loader before
				// sending, since JavaMail looks up providers and content handlers through it.
				Thread.currentThread().setContextClassLoader(Message.class.getClassLoader());
				email.send();
				return true;
			} catch (Exception ex) {
				ex.printStackTrace(getContext().getErrorStream());
				logToConsole("Failed to send email" + ex.getMessage());
				e.setConnectionFailure(ExceptionUtils.indexOfThrowable(ex, ConnectException.class) >= 0);
				return false;
			}
		}
	}

	/**
	 * Builds and sends in one step; unlike sendEmail(EMAIL), it neither switches the context class
	 * loader nor records a connection failure.
	 */
	@Override
	public boolean sendEmail(String Address, String subject, String Message, String Attachment) {

		HtmlEmail email = buildEmail(Address, subject, Message, Attachment);
		if (email == null) {
			return false;
		}
		try {
			email.send();
			return true;
		} catch (Exception e) {
			e.printStackTrace(getContext().getErrorStream());
			logToConsole("Failed to send email" + e.getMessage());
			return false;
		}

	}

	/**
	 * Sends a plain-text message through JavaMail with SMTP authentication, taking host, port and
	 * credentials from properties with empty defaults; attachments on e are not used. Returns true
	 * only after sendMessage completes.
	 */
	protected boolean sendEmailWithNtlm(EMAIL e) {
		Properties properties = new Properties();
		properties.put("mail.transport.protocol", "smtp");
		properties.put("mail.smtp.host", getProperty("SMTPAddress", ""));
		properties.put("mail.smtp.port", getProperty("SMTPServerPort", ""));
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.debug", "true");
		String username = getProperty("SMTPUsername", "");
		String password = getProperty("SMTPPassword", "");
		Authenticator authenticator = new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, password);
			}
		};

		Transport transport = null;
		try {

			Session session = Session.getInstance(properties, authenticator);
			MimeMessage mimeMessage = new MimeMessage(session);
			mimeMessage.setText(e.getText());
			mimeMessage.setFrom(new InternetAddress(getProperty("SMTPSenderEmail")));
			// Recipients may be separated by spaces, commas or semicolons; StringUtils.split drops
			// empty tokens, so "one;two ,three" gives three recipients.
			String[] split = StringUtils.split(e.getAddress(), " ,;");
			for (String s : split)
				mimeMessage.addRecipients(Message.RecipientType.TO, s);

			
			mimeMessage.setSubject(e.getSubject());
			transport = session.getTransport();
			// Credentials go to both the Authenticator and connect; connect takes host and port
			// from the session properties.
			transport.connect(username, password);
			transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());

		} catch (Exception ex) {
			ex.printStackTrace(getContext().getErrorStream());
			return false;
		} finally {
			// The transport is closed on every path; an error from close is ignored so it cannot
			// change the result.
			if (transport != null) {
				try {
					transport.close();
				} catch (MessagingException e1) {

				}
			}
		}
		return true;
	}

	/**
	 * Assembles but does not send an HtmlEmail; returns null if anything outside the sniffer and
	 * per-attachment blocks throws, such as a missing or non-numeric SMTPServerPort. Address is a
	 * comma-separated list and Attachment a comma-separated list of file paths, with "" meaning
	 * none; a null Attachment ends in the outer catch and a null result.
	 */
	@Override
	public HtmlEmail buildEmail(String Address, String subject, String Message, String Attachment) {
		EmailAttachment attachment = null;
		try {
			HtmlEmail email = new HtmlEmail();
			email.setHostName(getContext().getSystemProperties().getProperty("SMTPAddress"));
			email.setSmtpPort(Integer.parseInt(getContext().getSystemProperties().getProperty("SMTPServerPort")));
			// Authentication is on only for the exact lowercase value true; TLS and SSL are
			// likewise matched exactly, and any other SMTPSecurity value leaves both off.
			if ("true".equals(getContext().getSystemProperties().getProperty("SMTPAuthentication"))) {
				email.setAuthenticator(new DefaultAuthenticator(
						getContext().getSystemProperties().getProperty("SMTPUsername"),
						getContext().getSystemProperties().getProperty("SMTPPassword")));
			}
			if ("TLS".equals(getContext().getSystemProperties().getProperty("SMTPSecurity"))) {
				email.setTLS(true);
			} else if ("SSL".equals(getContext().getSystemProperties().getProperty("SMTPSecurity"))) {
				email.setSSL(true);
			}
			String[] split = Address.split(",");
			for (String aSplit : split) {
				// Entries that fail Utils.isValidEmailFormat are skipped without notice.
				if (Utils.isValidEmailFormat(aSplit)) {
					email.addTo(aSplit);
				}
			}
			try {

				// When enableEmailSniffer is YES, a blind copy goes to snifferForwardTo if the
				// first address, lowercased and trimmed, is in the sniffed list and the target is
				// well formed. Errors here are only printed, so the email is still built without
				// the copy.
				if ("YES".equalsIgnoreCase(
						getContext().getSystemProperties().getProperty("enableEmailSniffer", "NO"))) {
					if (getContext().getSystemProperties().getSniffedEmailAddresses()
							.contains(split[0].toLowerCase().trim())
							&& Utils.isValidEmailFormat(getContext().getSystemProperties()
									.getProperty("snifferForwardTo", ""))) {
						email.addBcc(getContext().getSystemProperties().getProperty("snifferForwardTo", ""));
					}
				}
			} catch (Exception e) {
				e.printStackTrace(getContext().getErrorStream());
			}
			email.setFrom(getContext().getSystemProperties().getSystemEmail(),
					getContext().getSystemProperties().getSystemSenderName());

			// Reply-To is set only when SMTPReplyTo is present and well formed, under the system
			// sender name.
			if (getContext().getSystemProperties().getProperty("SMTPReplyTo") != null
					&& Utils.isValidEmailFormat(getContext().getSystemProperties().getProperty("SMTPReplyTo"))) {
				email.addReplyTo(getContext().getSystemProperties().getProperty("SMTPReplyTo"),
						getContext().getSystemProperties().getSystemSenderName());
			}
			// The subject must be set before addMailBody, because the template path reads it back
			// from email to fill {MESSAGE_SUBJECT}.
			email.setSubject(subject);
			addMailBody(Message, email);
			if (!"".equals(Attachment)) {
				split = Attachment.split(",");
				// Each path becomes a file attachment; a path that fails is logged and skipped, so
				// the email keeps the others.
				for (String aSplit : split) {
					try {
						attachment = new EmailAttachment();
						attachment.setPath(aSplit);
						attachment.setDisposition(EmailAttachment.ATTACHMENT);
						if (attachment != null) {
							email.attach(attachment);
						}
					} catch (Exception e) {
						logToConsole("Failed to add attachment " + aSplit);
					}
				}

			}
			return email;
		} catch (Exception e) {
			e.printStackTrace(getContext().getErrorStream());
			logToConsole("Failed to build email" + e.getMessage());
			return null;
		}
	}

	/**
	 * YES in any case for EMAIL_USE_TEMPLATE_WRAPPER selects the HTML template; anything else, or
	 * no value, selects the plain body.
	 */
	private void addMailBody(String Message, HtmlEmail email) throws EmailException {
		if ("YES".equalsIgnoreCase(
				getContext().getSystemProperties().getProperty("EMAIL_USE_TEMPLATE_WRAPPER", "NO"))) {
			addTemplateMailBody(Message, email);
		} else {
			addPlainMailBody(Message, email);
		}
	}
        
    /**
     * Overwrites filename with the text of value, adding no line ending.
     */
    protected void updateValueToFile(String value, String filename) throws Exception {
        PrintStream FileStream = new PrintStream(
                new FileOutputStream(filename));
        FileStream.print(value);
        FileStream.close();

    }

    /**
     * Returns the first whitespace-delimited token of the file, or defaultValue when the file is
     * empty or cannot be read; a file holding "42 extra" yields "42".
     */
    protected String loadValueFromFile(String filename, String defaultValue) {
        String value = defaultValue;
        try {
            Scanner s = new Scanner(new File(filename));
            if (s.hasNext()) {
                value = s.next();
            }
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            logToConsole("Could not read ptid file " + e.getMessage() + ". Assuming 0");
        }
        return value;
    }    

	/**
	 * Appends a rule and the logo, embedded from Logo.jpg in the working directory and referenced
	 * by the content id that embed returns; if embedding fails, the body goes out without it.
	 * Newlines become <BR /> after the append, so line breaks in the text show in HTML.
	 */
	private void addPlainMailBody(String Message, HtmlEmail email) throws EmailException {
		try {

			Message += "<hr><img src=cid:" + email.embed(new File("Logo.jpg"), "logo") + ">";
		} catch (Exception e) {
			e.printStackTrace(getContext().getErrorStream());
		}
		email.setHtmlMsg(Message.replaceAll("\n", "<BR />"));
	}

	private void addTemplateMailBody(String Message, HtmlEmail email) throws EmailException {

		File templateFile = new File(
				getContext().getSystemProperties().getProperty("HTML_EMAIL_TEMPLATE_WRAPPER"));
		// A missing template file falls back to the plain body.
		if(!templateFile.exists())
		{
			addPlainMailBody(Message, email);
			return;
		}
		try {

			// An embedding failure is only printed, and the template is still used.
			email.embed(new File("Logo.jpg"), "logo");
		} catch (Exception e) {
			e.printStackTrace(getContext().getErrorStream());
		}
		try {

			// The template is read in the platform default charset; each placeholder is replaced
			// at every occurrence, the body with its newlines turned into <BR />.
			String templateHtml = Files.toString(templateFile, Charset.defaultCharset());
			templateHtml = templateHtml.replaceAll("\\{MESSAGE_BODY\\}", Message.replaceAll("\n", "<BR />"));
			templateHtml = templateHtml.replaceAll("\\{MESSAGE_SUBJECT\\}", email.getSubject());
			templateHtml = templateHtml.replaceAll("\\{MESSAGE_LOGO\\}", "<img src='cid:logo' alt='' title=''>");

			email.setHtmlMsg(templateHtml);

		} catch (Exception e) {
			// Any failure while reading or filling the template falls back to the plain body.
			e.printStackTrace(getContext().getErrorStream());
			addPlainMailBody(Message, email);
		}
	}

	/**
	 * Same setup as buildEmail, but sends at once and uses Message as the HTML body exactly as
	 * given, with no template, logo or newline conversion. Returns false on any failure outside
	 * the sniffer and per-attachment blocks.
	 */
	public boolean sendHtmlEmail(String Address, String subject, String Message, String Attachment) {
		EmailAttachment attachment = null;
		try {
			HtmlEmail email = new HtmlEmail();
			email.setHostName(getContext().getSystemProperties().getProperty("SMTPAddress"));
			email.setSmtpPort(Integer.parseInt(getContext().getSystemProperties().getProperty("SMTPServerPort")));
			if ("true".equals(getContext().getSystemProperties().getProperty("SMTPAuthentication"))) {
				email.setAuthenticator(new DefaultAuthenticator(
						getContext().getSystemProperties().getProperty("SMTPUsername"),
						getContext().getSystemProperties().getProperty("SMTPPassword")));
			}
			if ("TLS".equals(getContext().getSystemProperties().getProperty("SMTPSecurity"))) {
				email.setTLS(true);
			} else if ("SSL".equals(getContext().getSystemProperties().getProperty("SMTPSecurity"))) {
				email.setSSL(true);
			}
			String[] split = Address.split(",");
			for (String aSplit : split) {
				if (Utils.isValidEmailFormat(aSplit)) {
					email.addTo(aSplit);
				}
			}

			try {

				if ("YES".equalsIgnoreCase(
						getContext().getSystemProperties().getProperty("enableEmailSniffer", "NO"))) {
					if (getContext().getSystemProperties().getSniffedEmailAddresses()
							.contains(split[0].toLowerCase().trim())
							&& Utils.isValidEmailFormat(getContext().getSystemProperties()
									.getProperty("snifferForwardTo", ""))) {
						email.addBcc(getContext().getSystemProperties().getProperty("snifferForwardTo", ""));
					}
				}
			} catch (Exception e) {
				e.printStackTrace(getContext().getErrorStream());
			}
			email.setFrom(getContext().getSystemProperties().getSystemEmail(),
					getContext().getSystemProperties().getSystemSenderName());

			if (getContext().getSystemProperties().getProperty("SMTPReplyTo") != null
					&& Utils.isValidEmailFormat(getContext().getSystemProperties().getProperty("SMTPReplyTo"))) {
				email.addReplyTo(getContext().getSystemProperties().getProperty("SMTPReplyTo"),
						getContext().getSystemProperties().getSystemSenderName());
			}
			email.setSubject(subject);
			email.setHtmlMsg(Message);

			if (!"".equals(Attachment)) {
				split = Attachment.split(",");
				for (String aSplit : split) {
					try {
						attachment = new EmailAttachment();
						attachment.setPath(aSplit);
						attachment.setDisposition(EmailAttachment.ATTACHMENT);

						if (attachment != null) {
							email.attach(attachment);
						}
					} catch (Exception e) {
						logToConsole("Failed to add attachment " + aSplit);
					}
				}

			}
			email.send();
			return true;
		} catch (Exception e) {
			e.printStackTrace(getContext().getErrorStream());
			logToConsole("Failed to send email" + e.getMessage());
			return false;
		}
	}

	/**
	 * Builds a message like buildEmail, but adds every comma-separated address without a format
	 * check, skips the sniffer and Reply-To, and sets the body with setMsg after appending the
	 * logo.
	 */
	public boolean sendEmailWithSession(Transport t, String Address, String subject, String Message,
			String Attachment) {

		EmailAttachment attachment = null;
		try {
			HtmlEmail email = new HtmlEmail();
			email.setHostName(getContext().getSystemProperties().getProperty("SMTPAddress"));
			email.setSmtpPort(Integer.parseInt(getContext().getSystemProperties().getProperty("SMTPServerPort")));
			if ("true".equals(getContext().getSystemProperties().getProperty("SMTPAuthentication"))) {
				email.setAuthenticator(new DefaultAuthenticator(
						getContext().getSystemProperties().getProperty("SMTPUsername"),
						getContext().getSystemProperties().getProperty("SMTPPassword")));
			}
			if ("TLS".equals(getContext().getSystemProperties().getProperty("SMTPSecurity"))) {
				email.setTLS(true);
			} else if ("SSL".equals(getContext().getSystemProperties().getProperty("SMTPSecurity"))) {
				email.setSSL(true);
			}
			String[] split = Address.split(",");
			for (String aSplit : split) {
				email.addTo(aSplit);
			}
			email.setFrom(getContext().getSystemProperties().getSystemEmail(),
					getContext().getSystemProperties().getSystemSenderName());
			email.setSubject(subject);

			try {

				Message += "<hr><img src=cid:" + email.embed(new File("Logo.jpg"), "logo") + ">";
			} catch (Exception e) {
				e.printStackTrace(getContext().getErrorStream());
			}
			email.setMsg(Message);
			if (!"".equals(Attachment)) {
				split = Attachment.split(",");
				for (String aSplit : split) {
					try {
						attachment = new EmailAttachment();
						attachment.setPath(aSplit);
						attachment.setDisposition(EmailAttachment.ATTACHMENT);

						if (attachment != null) {
							email.attach(attachment);
						}
					} catch (Exception e) {
						logToConsole("Failed to add attachment " + aSplit);
					}
				}

			}
			return true;
		} catch (Exception e) {
			e.printStackTrace(getContext().getErrorStream());
			logToConsole("Failed to send email");
			return false;
		}
	}

	/**
	 * Fills {NAME} placeholders in Template from map and system properties and returns the result;
	 * a placeholder whose source is null stays in the text. The map is changed in place:
	 * signPhrase is set, and a numeric txamount is replaced by its formatted form, so the caller
	 * sees those values afterwards.
	 */
	public String applyMessageTemplate(String Template, HashMap<String, String> map) {
		String Return = Template;
		String ShortTransactionType = "";
		String LongTransactionType = "";
		String LocationString = "";
		// Only the exact values ATM and Teller give transaction labels; Teller becomes OTC and
		// Counter / Teller, and any other value leaves both labels empty, which still removes
		// their placeholders.
		if ("ATM".equals(map.get("transactionType"))) {
			ShortTransactionType = "ATM";
			LongTransactionType = "ATM";
		} else if ("Teller".equals(map.get("transactionType"))) {
			ShortTransactionType = "OTC";
			LongTransactionType = "Counter / Teller";
		} else {
			ShortTransactionType = "";
			LongTransactionType = "";
		}
		// This default sign phrase stays unless txamount parses as a number.
		map.put("signPhrase", getProperty("DEFAULT_SIGN_PHRASE", " has been made on "));
        LocationString = map.get("atm") != null ? WordUtils.capitalizeFully(map.get("atm")) : LocationString;
		if ((map.get("txamount") != null) && (Utils.isDouble(map.get("txamount")))) {

			// A negative amount takes DR_SIGN_PHRASE, and zero or more takes CR_SIGN_PHRASE, both
			// defaulting to empty. For txamount -250 with qualifier position RIGHT, the stored
			// amount becomes Utils.formatAmount of -250 followed by " DR"; LEFT puts DR in front,
			// and any other setting keeps only the formatted amount.
			if (Double.parseDouble(map.get("txamount")) < 0) {
				map.put("signPhrase", getProperty("DR_SIGN_PHRASE", ""));
			} else {
				map.put("signPhrase", getProperty("CR_SIGN_PHRASE", ""));
			}

			if("LEFT".equals(getContext().getSystemProperties().getProperty("transactionAmountQualifierPosition"))){
				map.put("txamount", (Double.parseDouble(map.get("txamount")) < 0) ? "DR " + Utils.formatAmount(map.get("txamount"))
						: "CR " + Utils.formatAmount(map.get("txamount")));	
			}else if("RIGHT".equals(getContext().getSystemProperties().getProperty("transactionAmountQualifierPosition"))){
				map.put("txamount", (Double.parseDouble(map.get("txamount")) < 0) ? Utils.formatAmount(map.get("txamount")) + " DR"
						: Utils.formatAmount(map.get("txamount")) + " CR");
			}else
				map.put("txamount", Utils.formatAmount(map.get("txamount")));
			
		}
                
        Return = map.get("alias") != null ? Return.replaceAll("\\{ALIAS\\}", 
                WordUtils.capitalizeFully(Matcher.quoteReplacement(map.get("alias")))) : Return;
        if (map.get("thisAccount") != null) {
                // Masking needs exactly YES in uppercase, unlike the case-insensitive checks
                // elsewhere; the percentage string defaults to 70 and is passed to
                // Utils.maskAccount as is.
                if ("YES".equals(getContext().getSystemProperties().getProperty("MASKACCOUNTNUMBER", "NO"))) {
                    Return = Return.replaceAll("\\{ACCOUNTNUMBER\\}", Utils.maskAccount(
                            map.get("thisAccount"), getContext().getSystemProperties().getProperty("MASKACCOUNTNUMBERPERCENTAGE", "70")));
                } else {
                    Return = Return.replaceAll("\\{ACCOUNTNUMBER\\}", map.get("thisAccount"));
                }
            }
        Return = getContext().getSystemProperties().getBankName() != null ? Return.replaceAll("\\{BANKNAME\\}", 
                Matcher.quoteReplacement(getContext().getSystemProperties().getBankName())) : Return;
        // These three are replaced on every call, with empty text when no type or atm location is
        // known.
        Return = Return.replaceAll("\\{SHORTTRANSACTIONTYPE\\}", 
                Matcher.quoteReplacement(ShortTransactionType));
        Return = Return.replaceAll("\\{LONGTRANSACTIONTYPE\\}", 
                Matcher.quoteReplacement(LongTransactionType));
        Return = Return.replaceAll("\\{TRANSACTIONLOCATION\\}", 
                Matcher.quoteReplacement(LocationString));
        
        // {TRANSACTIONTYPE} is left in place when transactionType is blank or missing.
        if(!StringUtils.isBlank(map.get("transactionType")))
        {
            Return = Return.replaceAll("\\{TRANSACTIONTYPE\\}", 
                    Matcher.quoteReplacement(map.get("transactionType")));
        }
        Return = getContext().getSystemProperties().getSystemEmail() != null ? Return.replaceAll("\\{SYSTEMEMAIL\\}", 
                Matcher.quoteReplacement(getContext().getSystemProperties().getSystemEmail())) : Return;
        Return = map.get("txtime") != null ? Return.replaceAll("\\{TRANSACTIONTIME\\}", 
                map.get("txtime")) : Return;
        Return = map.get("txamount") != null ? Return.replaceAll("\\{TRANSACTIONAMOUNT\\}", 
                map.get("txamount")) : Return;
        // balanceBefore is inserted as given, while balance is first passed through
        // Utils.formatAmount.
        Return = map.get("balanceBefore") != null ? Return.replaceAll("\\{BALANCEBEFORE\\}",
                map.get("balanceBefore")) : Return;
        Return = map.get("balance") != null ? Return.replaceAll("\\{BALANCEAFTER\\}", 
                Utils.formatAmount(map.get("balance"))) : Return;
        // Each pair of spaces is deleted before insertion, so "PAY  TO" becomes "PAYTO" and three
        // spaces shrink to one.
        Return = map.get("instruction") != null ? Return.replaceAll("\\{NARRATION\\}", 
                Matcher.quoteReplacement(map.get("instruction").replaceAll("  ", ""))) : Return;             
        Return = map.get("name") != null ? Return.replaceAll("\\{ACCOUNTDESCRIPTION\\}", 
                WordUtils.capitalizeFully(Matcher.quoteReplacement(map.get("name")))) : Return;   
        Return = map.get("monthlySmsQuota") != null ? Return.replaceAll("\\{MONTHLYSMSQUOTA\\}",
                map.get("monthlySmsQuota")) : Return;
        Return = map.get("reference") != null ? Return.replaceAll("\\{TRANSACTIONREFERENCE\\}", 
                Matcher.quoteReplacement(map.get("reference"))) : Return;
        Return = map.get("nextRepaymentDate") != null ? Return.replaceAll("\\{NEXTREPAYMENTDATE\\}", 
                map.get("nextRepaymentDate")) : Return;
        Return = map.get("numberofcoupons") != null ? Return.replaceAll("\\{NUMBEROFCOUPONS\\}", 
                map.get("numberofcoupons")) : Return;
        Return = map.get("promotionName") != null ? Return.replaceAll("\\{PROMOTIONNAME\\}", 
                Matcher.quoteReplacement(map.get("promotionName"))) : Return;   
        Return = map.get("signPhrase") != null ? Return.replaceAll("\\{AMOUNT_SIGN_PHRASE\\}",
                Matcher.quoteReplacement(map.get("signPhrase"))) : Return;
        Return = map.get("transactionSign") != null ? Return.replaceAll("\\{TRANSACTION_SIGN\\}",
                Matcher.quoteReplacement(map.get("transactionSign"))) : Return;

		return Return;
	}

	public boolean isServiceEnabled() {
		return ServiceEnabled;
	}

	public void setServiceEnabled(boolean ServiceEnabled) {
		this.ServiceEnabled = ServiceEnabled;
	}

	public boolean isBusy() {
		return Busy;
	}

	public void setBusy(boolean Busy) {
		this.Busy = Busy;
	}

    /**
     * @return the serviceRunnable
     */
    public Runnable getServiceRunnable() {
        return serviceRunnable;
    }

    /**
     * @param serviceRunnable the serviceRunnable to set
     */
    public void setServiceRunnable(Runnable serviceRunnable) {
        this.serviceRunnable = serviceRunnable;
    }
        
        /**
         * Job that start passes to spawnJob; null until setServiceRunnable is called.
         */
        private Runnable serviceRunnable;

}
