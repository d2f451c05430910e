/*
 * Builds and sends one email over authenticated SMTP with STARTTLS enabled. Callers fill an
 * instance through the setters (host and credentials, recipients, optional file attachments,
 * subject and body), then call post, which reads that stored state to build a MimeMessage and
 * hands it to Transport. postSimpleMessage shows the needed order: setSMTPHost comes first,
 * because it also sets the sender to the login name, and any setFrom must follow it. With
 * attachments, the body and the files become parts of a multipart/related message, and each file
 * is tagged with a Content-ID so an HTML body can reference it.
 */
package debugger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mail
{
  private String m_smtpHost;
  private String m_user;
  private String m_from;
  private String m_password;
  /**
   * Maps each attachment id, used as both the file name and the Content-ID, to the path the file
   * is read from; adding an id again replaces the earlier path.
   */
  private Map<String, String> m_files = new HashMap<String, String>();
  private List<String> m_recipients = new ArrayList<String>();
  private String m_subject;
  private String m_message;
  private String m_mime;

	// sending a simple email with plain text
	static void postSimpleMessage(String smtpHost,
																String user,
																String password,
																String recipient,
																String subject, 
																String message) throws MessagingException
	{
		Mail mail = new Mail();
		mail.setSMTPHost(smtpHost, user, password);
		mail.addRecipient(recipient);
		mail.setMessage(subject, message, "text/plain");
		mail.post();
	}
	
	public void setSMTPHost(String smtpHost, String user, String password)
	{
		this.m_smtpHost = smtpHost;
		this.m_user = user;
		// The sender defaults to the login name; a later setFrom overrides it, but calling
		// setSMTPHost again resets it to the login.
		this.m_from = user;
		this.m_password = password;
	}
	
	public void addFile(String fileid, String filename)
	{
		m_files.put(fileid, filename);
	}

	public void addRecipient(String recipient)
	{
		m_recipients.add(recipient);
	}

	public void setFrom(String from)
	{
		this.m_from = from;
	}
	
	public void setMessage(String subject, String message, String mime)
	{
		this.m_subject = subject;
	  this.m_message = message;
	  this.m_mime = mime;
	}

	public void post() throws MessagingException
	{
    Properties props = new Properties();
    props.put("mail.transport.protocol", "smtp");
    props.put("mail.smtp.starttls.enable","true");
    props.put("mail.smtp.host", m_smtpHost);
    props.put("mail.smtp.auth", "true");

    Authenticator auth = new SMTPAuthenticator(m_user, m_password);
    Session session = Session.getInstance(props, auth);

    Message msg = new MimeMessage(session);
    msg.setFrom(new InternetAddress(m_from));
    
    // Each recipient string is parsed into its own TO address, so a malformed entry makes post
    // throw before anything is sent.
    InternetAddress[] addressTo = new InternetAddress[m_recipients.size()]; 
    Iterator<String> itr = m_recipients.iterator();
    int i = 0;
    while (itr.hasNext()) {
       String recipient = itr.next();
       addressTo[i] = new InternetAddress(recipient);
       i++;
    }
    msg.setRecipients(Message.RecipientType.TO, addressTo);
    msg.setSubject(m_subject);
    msg.setSentDate(new Date());

    // Without attachments the body goes in directly with the given MIME type, e.g. text/plain from
    // postSimpleMessage.
    if (m_files.isEmpty())
    {
    	msg.setContent(m_message, m_mime);
    }
    else
    {
	    MimeMultipart multipart = new MimeMultipart("related");
	
      BodyPart messageBodyPart = new MimeBodyPart();
      messageBodyPart.setContent(m_message, m_mime);
      multipart.addBodyPart(messageBodyPart);
	
	    Set<String> fileids = m_files.keySet();
	    Iterator<String> it = fileids.iterator();
	    while (it.hasNext())
	    {
	    	String fileid = it.next();
	    	String filename = m_files.get(fileid);
	
		    messageBodyPart = new MimeBodyPart();
		
		    DataSource fds = new FileDataSource(filename);
		
		    messageBodyPart.setDataHandler(new DataHandler(fds));
		    messageBodyPart.setFileName(fileid);
		    // The angle brackets form a Content-ID, so an HTML body can embed the file with a src
		    // of cid: plus the id, the form Report writes in its mail format.
		    messageBodyPart.setHeader("Content-ID","<" + fileid + ">");
		
		    multipart.addBodyPart(messageBodyPart);
	    }
	
	    msg.setContent(multipart);
    }
    Transport.send(msg);
  }
	
	/**
	 * Hands the stored login and password to the mail session whenever it asks, which it does
	 * because mail.smtp.auth is set to true.
	 */
	private class SMTPAuthenticator extends Authenticator
	{
	  String m_login;
	  String m_password;
	
	  SMTPAuthenticator(String login, String password)
	  {
	    m_login = login;
	    m_password = password;
	  }
	
	  public PasswordAuthentication getPasswordAuthentication()
	  {
	      return new PasswordAuthentication(m_login, m_password);
	  }
	}
}
