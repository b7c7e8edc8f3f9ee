/*
 * Polls a mailbox on a loop and turns each new email into a saved staging record plus one queued
 * SMS per configured recipient, then flags the email for deletion. The constructor reads an enable
 * flag, and setServiceRules builds the runnable whose loop calls syncPendingMessages between idle
 * sleeps. syncPendingMessages connects to the store, uses getSavedMessageByUid to skip UIDs
 * already stored, and fills a record with getRecordFromMessage. It then hands the record to
 * processReceivedMessage, which saves the record and the SMS rows in one call and flags the
 * message. Flagged messages are only removed when the inbox is closed with expunge in the finally
 * block.
 */
package com.rallenex.Moonlight.Services;

import com.rallenex.Moonlight.Core.LocalService;
import com.rallenex.Moonlight.Core.Log;
import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.MoonlightException;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.entities.Entity_PrideEmailToSmsRecords;
import com.rallenex.Moonlight.entities.Entity_Smsqueue;
import com.rallenex.Moonlight.helpers.HLB;
import com.sun.mail.pop3.POP3Folder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Store;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class PrideEmailToSmsSyncService extends LocalService
{

	public PrideEmailToSmsSyncService(MoonlightContext m, HLB bridge)
	{
		super(m, bridge);
		try
		{
		    // Only YES, in any case, enables the module; a missing property gives NO, and an
		    // exception while reading is swallowed, leaving shouldRunService as it was.
		    shouldRunService =  "YES".equalsIgnoreCase(getContext().getSystemProperties().getProperty("ENABLEPRIDEEMAILTOSMSSYNCMODULE", "NO"));
		}
		catch(Exception e)
		{
		}
	}

	@Override
	public void setServiceRules()
	{	
			Runnable PrideEmailToSms_Runnable = new Runnable(){
			@Override
			public void run(){
				getContext().getOutputStream().println(Utils.currentDate() + " ### Pride Email To Sms Sync service is now starting.");
				// The loop ends only when isServiceEnabled turns false; every error path logs and
				// sleeps instead of rethrowing, so the thread keeps polling.
				while(isServiceEnabled()){
					try
					{				
						//skip this cycle if there are any errors
						if(getContext().getSystemProperties().isDateError())
						{
							// While the date or license error flag is set, the sync is skipped and
							// the check repeats every 7 seconds.
							getContext().getOutputStream().println(Utils.currentDate() 
									+ "Module Error: Check system date!!");
							Thread.sleep(7000L); //7 seconds;
							continue;
						}
						if(getContext().getSystemProperties().isLicenseError())
						{
							getContext().getOutputStream().println(Utils.currentDate() 
									+ "Module Error: Check or update License!!");
							Thread.sleep(7000L); //7 seconds;
							continue;
						}
						
						try
						{
							// Errors from the sync are caught here so that the idle sleep below
							// still runs.
							syncPendingMessages();						
						}
						catch (Exception e)
						{
							e.printStackTrace(getContext().getErrorStream());							
						}
						// The idle time is in milliseconds and defaults to 5000; a non-numeric
						// value throws, and the outer catch then sleeps 7 seconds instead.
						Thread.sleep(Integer.parseInt(getContext().getSystemProperties().getProperty("PrideEmailToSmsSyncIdleTime", "5000")));
					}
					catch (Exception ex)
					{
						ex.printStackTrace(getContext().getErrorStream());
						try
						{
							Thread.sleep(7000L); //7 seconds;
						} catch (InterruptedException e1) {}
					}
				}
				getContext().getOutputStream().println(Utils.currentDate() + " ### Pride Email To Sms Sync "
						+ " service is now exiting.");
			}
		};
		setServiceRunnable(PrideEmailToSms_Runnable);
	}

	/**
	 * Returns the first stored record whose uuid equals the UID, or null when there is none or the
	 * query fails; a failed lookup therefore makes the caller treat the message as new.
	 */
	private Entity_PrideEmailToSmsRecords getSavedMessageByUid(String uid) {
		Session session = null;
		try
		{
			session = getBridge().getAsf().openSession();
			Criteria criteria = session.createCriteria(Entity_PrideEmailToSmsRecords.class);
			criteria.add(Restrictions.eq("uuid", uid));
			criteria.setMaxResults(1);

			@SuppressWarnings("unchecked")
			List<Entity_PrideEmailToSmsRecords> list = criteria.list();

			if (list.size() > 0) return list.get(0);
			else return null;
		}
		catch(Exception e){
			e.printStackTrace(getContext().getErrorStream());
			return null;
		}
		finally
		{
			if(session!=null) session.close();
		}
	}

	public void syncPendingMessages() 
	{
		logToConsole("Going to fetch new messages from email server");

		Store store = null;
		POP3Folder inbox = null;
		try
		{
			Properties props = new Properties();
			//Set pop3 props
			props.put("mail.store.protocol", getContext().getSystemProperties().getProperty("PrideEmailToSmsStoreProtocol","pop3"));
			String prideEmailToSmsEmailHost = getContext().getSystemProperties().getProperty("PrideEmailToSmsEmailHost","");
			// The settings go to the store type that is opened below (pop3s by default).
			String storeType = getContext().getSystemProperties().getProperty("PrideEmailToSmsStoreType","pop3s");
			// Property keys are built from the store type, so the default pop3s gives
			// mail.pop3s.host and mail.pop3s.port set to 995.
			props.put("mail." + storeType + ".host", prideEmailToSmsEmailHost);
			props.put("mail." + storeType + ".port", getContext().getSystemProperties().getProperty("PrideEmailToSmsEmailPort","995"));
			props.put("mail." + storeType + ".starttls.enable", getContext().getSystemProperties().getProperty("PrideEmailToSmsEnableStartTls","true"));

			javax.mail.Session emailSession = javax.mail.Session.getDefaultInstance(props);
			// Debug output is on unless the property is set to something other than true, and it
			// goes to the context output stream.
			emailSession.setDebug("true".equalsIgnoreCase(getContext().getSystemProperties().getProperty("PrideEmailToSmsDebug","true")));
			emailSession.setDebugOut(getContext().getOutputStream());

			store = emailSession.getStore(storeType);
			// Host, username and password default to empty strings when not configured.
			store.connect(prideEmailToSmsEmailHost, 
					getContext().getSystemProperties().getProperty("PrideEmailToSmsUsername","")
					, getContext().getSystemProperties().getProperty("PrideEmailToSmsPassword",""));

			Folder emailFolder = store.getFolder("Inbox");
			//POP3Folder is needed to read the message UIDs
			inbox = (POP3Folder)emailFolder;
			inbox.open(Folder.READ_WRITE); //We need write access to delete the message from server

			// Every message in the inbox is read on each cycle, so a message left unflagged by a
			// failure is fetched and retried on the next cycle.
			Message messages[] = inbox.getMessages();
			logToConsole("messages.length---" + messages.length);
			for (int i = 0; i < messages.length; i++) {
				Message message = messages[i];
				logToConsole("---------------------------------");
				Entity_PrideEmailToSmsRecords stagingRecord = new Entity_PrideEmailToSmsRecords(); 

				//Check if message has already been inserted based on UID. If uid exists, delete it from the server and skip it
				//If UID doesn't exist, copy the message, create sms message and add it to the database. Also insert the staging entities (i.e. email data) into db
				String uid = inbox.getUID(message);						
				// A UID already in the database means the email was saved before, so it is only
				// flagged for deletion and not queued again.
				Entity_PrideEmailToSmsRecords existingMessageByUid = getSavedMessageByUid(uid);
				if(existingMessageByUid !=null)
				{
					logToConsole("Message with UID " + uid + " already exists! ");
					setMessageAsDeleted(message);
					continue;
				}
				//No such message in the database, lets now grab it
				stagingRecord.setUuid(uid);
				// getRecordFromMessage fills the same record in place and returns it, so the UID
				// set above is kept.
				stagingRecord = getRecordFromMessage(stagingRecord, message);				
				stagingRecord.setDateSynced(new Date());

				// The record is marked PROCESSED before it is saved together with its SMS rows in
				// processReceivedMessage.
				stagingRecord.setStatus("PROCESSED");
				stagingRecord.setDateProcessed(new Date());

				try
				{
					// A MoonlightException is raised before the message is flagged, so it stays on
					// the server; a MessagingException from here, or an IOException from parsing,
					// ends the whole cycle.
					processReceivedMessage(message, stagingRecord);
				}
				catch (MoonlightException e)
				{
					e.printStackTrace(getContext().getErrorStream());
					logToConsole("Problem processing a message");
				}								
			}

		}
		catch (NoSuchProviderException e)
		{
			e.printStackTrace(getContext().getErrorStream());
		}
		catch (MessagingException e)
		{
			e.printStackTrace(getContext().getErrorStream());
		}
		catch (IOException e)
		{
			e.printStackTrace(getContext().getErrorStream());
		}catch(Exception e)
		{
			//some other unidentified error
			e.printStackTrace(getContext().getErrorStream());
		}
		finally
		{
			// ----- Closing steps ----- //
			// close the inbox, expunging the messages flagged for deletion, and the store
			try
			{
				// Closing with expunge deletes the flagged messages, including those flagged
				// before an exception broke the loop.
				if (inbox != null && inbox.isOpen()) inbox.close(true);
				if (store != null) store.close();
			}
			catch (MessagingException e)
			{
				e.printStackTrace(getContext().getErrorStream());
			}
		}
	}
	
	private void processReceivedMessage(Message message, Entity_PrideEmailToSmsRecords stagingRecord) throws MoonlightException, MessagingException
	{
		// StringUtils.split drops empty tokens, so an empty property yields no SMS, yet the
		// staging record is still saved and the email is flagged.
		String[] prideEmailToSmsRecipientses = StringUtils.split(getContext().getSystemProperties().getProperty("PrideEmailToSmsRecipients",""), ",");
		ArrayList<Object> toSave = new ArrayList<Object>();
		toSave.add(stagingRecord);
		
		//Create a sms message for each recipient and add it to the database
		for(String recipient : prideEmailToSmsRecipientses)
		{
			// Each entry is trimmed and normalized by Utils.correctPhone; a null result marks it
			// invalid, and it is skipped.
			String correctPhone = Utils.correctPhone(StringUtils.trim(recipient));
			if(correctPhone==null)
			{
				logToConsole("Skipping Sms queue for invalid phone " + recipient);
				continue;
			}
			Entity_Smsqueue sms = new Entity_Smsqueue();
			// The SMS text is the subject, a newline, then the parsed body text.
			sms.setMessageText(stagingRecord.getSubject() + "\n" + stagingRecord.getMessageText());				
			sms.setAddress1(correctPhone);
			sms.setAddress2("");
			sms.setRemoteSyncStatus(0);
			sms.setCreationTime(new Date());
			sms.setDeliveryStatus("PENDING");
			sms.setStatus("PENDING");		
			// The id is the md5 of the creation time, the phone and E2SMS- plus the UID, so each
			// recipient of one email gets a distinct id.
			sms.setMessageId(Utils.md5(sms.getCreationTime() + sms.getAddress1() + "E2SMS-" + stagingRecord.getUuid()));
			sms.setSubscriptionId(Long.valueOf("0"));
			sms.setTransactionId("Email2Sms");							

			//Add the record to the database
			toSave.add(sms);
		}

		// The staging record comes first, followed by the SMS rows, all passed to a single
		// saveEntities call.
		Object[] toSaveList = new Object[toSave.size()];
		toSaveList = toSave.toArray(toSaveList);
		saveEntities(toSaveList);
		
		//delete the original message from the email server as well
		setMessageAsDeleted(message);
	}

	/**
	 * Only sets the flag; the server removes the message when the folder is closed with expunge.
	 */
	private void setMessageAsDeleted(Message message) throws MessagingException {
		message.setFlag(Flags.Flag.DELETED, true);
	}

	/**
	 * Copies the sender, first recipient, subject and text of the message into the record.
	 * @param record
	 * @param p
	 * @throws MessagingException
	 * @throws IOException
	 */
	public Entity_PrideEmailToSmsRecords getRecordFromMessage(Entity_PrideEmailToSmsRecords record, Part p) throws MessagingException, IOException 
	{
		logToConsole("Going to parse a message");

		//Lets get Header stuff out of the way

		if(p instanceof Message)
		{
			Message message = (Message)p;
			Address [] a;
			// Only the first From address is stored; the loop breaks after one pass.
			if ((a = message.getFrom()) != null) {
				for (int j = 0; j < a.length; j++)
				{
					record.setFromAddress(a[j].toString());
					break;
				}
			}

			// Likewise only the first TO recipient is stored.
			if ((a = message.getRecipients(Message.RecipientType.TO)) != null) {
				for (int j = 0; j < a.length; j++)
				{
					record.setToAddress(a[j].toString());
					break;
				}
			}
			if(message.getSubject() != null)
				record.setSubject(message.getSubject());

		}


		if (p.isMimeType("text/plain")) {

			logToConsole("Hooray / Plain text");
			String content = (String)p.getContent();
			logToConsole("Text content is " + content);
			//Return the first 160 characters
			record.setMessageText(StringUtils.left(StringUtils.trim(content), 160));
			return record;
		} 


		// The loop returns on its first pass, so only body part 0 is parsed, by recursion; a
		// multipart with no parts falls through to the final return with the text unset.
		if (p.isMimeType("multipart/*")) {
			logToConsole("This is a Multipart");
			logToConsole("---------------------------");
			Multipart mp = (Multipart)p.getContent();
			int count = mp.getCount();
			for (int i = 0; i < count; i++)
			{
				return getRecordFromMessage(record, mp.getBodyPart(i));
			}
		} 

		else {

			Object o = p.getContent();

			if (o instanceof String) {
				logToConsole(Log.DEBUG, "This is a string");
				logToConsole(Log.DEBUG, "---------------------------");
				String htmlText = (String)o;
				//Strip off the HTML portion
				String strippedText = htmlText.replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", " ");									
				String[] split = StringUtils.split(strippedText,"\n");
				// With three or more lines the third is taken as the body, otherwise the first; an
				// empty body gives an empty text.
				if(split.length >= 3)
					record.setMessageText(StringUtils.trim(split[2]));
				else
					record.setMessageText(split.length > 0 ? StringUtils.trim(split[0]) : "");
				
				return record;
			} 


			else if (o instanceof InputStream) {
				logToConsole("This is just an input stream");
				logToConsole("---------------------------");
				InputStream is = (InputStream)o;
				is = (InputStream)o;
				int c;
				// Stream content is copied byte by byte to System.out, and the record's text is
				// left unset.
				while ((c = is.read()) != -1)
					System.out.write(c);
			} 


			else {
				// Content of any other type is only logged, and the record is returned without
				// text.
				logToConsole("This is an unknown type");
				logToConsole("---------------------------");
				logToConsole(o.toString());
			}
		}
		return record;
	}
}
