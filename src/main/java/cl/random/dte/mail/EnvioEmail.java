/*
 * Sends a notification mail built from configuration values and fields of a DTE XML, attaching the
 * XML itself. The one-argument postMail reads recipient, subject, body and sender from config
 * keys, appends folio, type, RUTs and issue date taken from the XML, and passes everything to the
 * five-argument overload, which builds a two-part MIME message and sends it through the configured
 * SMTP host.
 */
package cl.random.dte.mail;

import cl.random.dte.util.Util;

import java.security.Security;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;

public class EnvioEmail { 

	public static void postMail(String xml) 
	{ 

		// Sets a JVM-wide security property on every call, so it affects all later crypto use in
		// the process, not only this mail.
		Security.setProperty("crypto.policy", "unlimited");
		
		String[] to = new String[1];
		// Only a single recipient, taken from configuration.
		to[0] = Util.getParamConfig("retry.mail.to");

		String subject = Util.getParamConfig("retry.mail.subject");
		String msgBody = Util.getParamConfig("retry.mail.content");
		
		msgBody += "\n";
		
		msgBody += "\n";
		msgBody += "Folio: " + Util.get(xml, "Folio") + "\n";
		msgBody += "Tipo: " + Util.get(xml, "TipoDTE") + "\n";
		msgBody += "Rut Emisor: " + Util.get(xml, "RutEmisor") + "\n";
		msgBody += "Rut Receptor: " + Util.get(xml, "RutReceptor") + "\n";
		msgBody += "Fecha Emision: " + Util.get(xml, "FchEmis") + "\n";

		postMail(to, subject, msgBody, Util.getParamConfig("retry.mail.from"),xml); 
	}

	public static void postMail(String recipients[], String subject,
			String message, String from, String xml) { 

		try {
			boolean debug = false;

			// Set the host smtp address 
			Properties props = new Properties(); 
			props.put("mail.smtp.host", Util.getParamConfig("retry.mail.host"));

			// A session of its own, so this host is used whatever sessions the JVM made before.
			Session session = Session.getInstance(props, null); 
			session.setDebug(debug); //Define message 

			MimeMessage msg = new MimeMessage(session); 
			msg.setFrom(new InternetAddress(from)); 

			InternetAddress[] addressTo = new InternetAddress[recipients.length]; 
			for (int i = 0; i < recipients.length; i++) 
			{ 
				addressTo[i] = new InternetAddress(recipients[i]); 
			} 
			msg.setRecipients(MimeMessage.RecipientType.TO, addressTo); 

			// Setting the Subject
			msg.addHeader("MyHeaderName", "myHeaderValue"); 
			msg.setSubject(subject);

			// create the message part 
			MimeBodyPart messageBodyPart = new MimeBodyPart(); 
			//fill message 
			messageBodyPart.setText(message);
			
			// XML attachment
			MimeBodyPart mbp = new MimeBodyPart();
			
			MimePart p = new MimeBodyPart();
			p.setText(xml);
			
			MimePartDataSource doc = new MimePartDataSource(p);
			// The second part carries the whole XML as text under the file name SobreSII.xml; the
			// first part holds the plain body.
			mbp.setFileName("SobreSII.xml");
			mbp.setText(xml);
			
			Multipart multipart = new MimeMultipart(); 
			multipart.addBodyPart(messageBodyPart); 
			
			multipart.addBodyPart(mbp); 

			msg.setContent(multipart); // Send message 
			Transport.send(msg); 

		} catch (Exception mex) { 
			System.out.println("SmtpException: " + mex.getMessage()); 

			mex.printStackTrace(); 
		} 

	} 
}
