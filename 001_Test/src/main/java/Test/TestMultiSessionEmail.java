/*
 * Sends two HTML test emails using SMTP settings from a configuration file, after installing an
 * SSL context backed by the JVM's default trust store as the process-wide default. The first
 * message goes out through HtmlEmail.send, which builds the mail session. The second reuses that
 * session, builds its MIME message by hand and sends it over an explicit Transport.
 */
package Test;

import com.rallenex.Moonlight.Core.SystemProperties;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.HtmlEmail;

public class TestMultiSessionEmail
{

	public static void main(String[] args) throws Exception
	{
		try
		{
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			tmf.init((KeyStore) null);
			final TrustManager[] trustManagers = tmf.getTrustManagers();
			final SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustManagers, new SecureRandom());
			SSLContext.setDefault(sc);
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch (final KeyManagementException kme)
		{
			// Setup failures are only printed; multi still runs with whatever default context the
			// JVM already has.
			kme.printStackTrace(System.err);
		}
		catch (final NoSuchAlgorithmException nsae)
		{
			nsae.printStackTrace(System.err);
		}
		multi();
	}

	public static void multi() throws Exception
	{
		SystemProperties p = new SystemProperties("D:\\projects\\Client\\MC\\MC.conf");
		p.setSystemEmail("info@bank.example");
		p.setSystemSenderName("Example Bank");
		p.setOutputStream(System.out);
		p.setErrorStream(System.err);

		HtmlEmail email = new HtmlEmail();
		email.setHostName(p.getProperty("SMTPAddress"));
		// Integer.parseInt throws if SMTPServerPort is missing or not a number.
		email.setSmtpPort(Integer.parseInt(p.getProperty("SMTPServerPort")));

		email.setFrom("info@bank.example", "example bank");
		// Authentication is added only when the property is exactly true; SMTPSecurity then picks
		// TLS, SSL or, for any other value, neither.
		if ("true".equals(p.getProperty("SMTPAuthentication")))
		{
			email.setAuthenticator(new DefaultAuthenticator(p.getProperty("SMTPUsername"), p.getProperty("SMTPPassword")));
		}
		if ("TLS".equals(p.getProperty("SMTPSecurity")))
		{
			email.setTLS(true);
		}
		else if ("SSL".equals(p.getProperty("SMTPSecurity")))
		{
			email.setSSL(true);
		}

		email.setSubject("Email 1");
		email.setHtmlMsg("Email 1 text");
		email.addTo("user@mail.example");
		email.send();

		p.getOutputStream().println("Email 1 sent");

		// the second message reuses the first message's mail session
		Session mailSession = email.getMailSession();

		HtmlEmail email2 = new HtmlEmail();
		email2.setFrom("info@bank.example", "example bank");
		email2.setMailSession(mailSession);
		email2.addTo("user@mail.example");
		email2.setSubject("Email 2");
		email2.setHtmlMsg("Email 2 text");
		// Recipients, subject and body are read from this built message, so they have to be set
		// before buildMimeMessage.
		email2.buildMimeMessage();
		MimeMessage mimeMessage = email2.getMimeMessage();
		Transport transport = null;
		transport = mailSession.getTransport("smtp");
		// connect with no arguments takes its settings from the reused session.
		transport.connect();
		try
		{
			transport.sendMessage(email2.getMimeMessage(), mimeMessage.getAllRecipients());
		}
		finally
		{
			// The transport is closed even when sending throws.
			transport.close();
		}
	}
}
