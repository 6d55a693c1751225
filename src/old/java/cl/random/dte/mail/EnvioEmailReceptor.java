/*
 * Emails a DTE's XML to its receiver. The two-argument postMail looks up the receiver's address
 * with Database.getDatosReceptor, fills the subject and body templates from the receptor.mail
 * settings with values cut from the XML by Util.get, and hands off to the five-argument postMail.
 * That overload builds a two-part MIME message, with the text body first and the XML as an
 * attachment, and sends it over SMTP. It logs in with receptor.mail.user and receptor.mail.pass
 * only when a user is set. Failures inside that overload are caught and printed rather than
 * thrown.
 */
package cl.random.dte.mail;

import cl.random.dte.Database;
import cl.random.dte.util.Util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;

public class EnvioEmailReceptor {

	public static void postMail(String dte,String rutReceptor) {
		// There is only one recipient: the address the database holds for this receiver RUT.
		String recipients[]={Database.getDatosReceptor(rutReceptor)};
		System.out.println("Enviando correo a:"+recipients[0]);
		String subject=Util.getParamConfig("receptor.mail.subject");
		String cuerpo=Util.getParamConfig("receptor.mail.content")+"\n";
		// replaceAll reads its replacement text as a pattern, so a $ or \ in a company name is
		// interpreted rather than copied. A null from Util.get (tag not found) throws here, before
		// any try block.
		subject=subject.replaceAll("_FOLIO_",Util.get(dte, "Folio"));
		subject=subject.replaceAll("_EMPRESAEMI_",Util.get(dte, "RznSoc"));
		// Only the body gets the receiver company name; the subject gets the folio and the issuer
		// name.
		cuerpo=cuerpo.replaceAll("_EMPRESAREC_",Util.get(dte, "RznSocRecep"));

		String message=cuerpo+"\n";
		message+="Folio: "+Util.get(dte, "Folio")+"\n";
		message+="Tipo: "+Util.get(dte, "TipoDTE")+"\n";
		message+="Rut Emisor: "+Util.get(dte, "RutEmisor")+"\n";
		message+="Rut Receptor: "+Util.get(dte, "RutReceptor")+"\n";
		message+="Fecha Emision: "+Util.get(dte, "FchEmis")+"\n";

		String from=Util.getParamConfig("receptor.mail.from");

		postMail( recipients, subject, message , from,dte);
	}
	
	public static void postMail( String recipients[ ], String subject,
                                 String message , String from,String xml) {
		String logtail="EM/";
		try {
			boolean debug = false;

			//Set the host smtp address
			Properties props = new Properties();
			// The host is read here and read again when connecting below; each read reopens
			// conf/dte.properties.
			props.put("mail.smtp.host", Util.getParamConfig("receptor.mail.host"));
			System.out.println("host-->"+Util.getParamConfig("receptor.mail.host"));
			String user=Util.getParamConfig("receptor.mail.user");
			String pass= Util.getParamConfig("receptor.mail.pass");
			Session session=null;
			// create some properties and get a Session of its own
			if(user!=null && user.length()>0) {
				// mail.smtp.auth makes the transport authenticate. No Authenticator is given, so
				// the credentials only go in through transport.connect.
				props.put("mail.smtp.auth", "true");
				session = Session.getInstance(props);
			}else {
				// Without a user, no auth property is set and Transport.send connects without
				// logging in.
				session = Session.getInstance(props, null);
			}
			System.out.println("Enviando correo...");
			session.setDebug(debug);

			// create a message
			Message msg = new MimeMessage(session);

			// set the from and to address
			InternetAddress addressFrom = new InternetAddress(from);
			msg.setFrom(addressFrom);

			InternetAddress[] addressTo = new InternetAddress[recipients.length];
			for (int i = 0; i < recipients.length; i++) {
				addressTo[i] = new InternetAddress(recipients[i]);
			}
			msg.setRecipients(Message.RecipientType.TO, addressTo);

			// Asks the receiver's mail client to send a read receipt to the sender address.
			msg.addHeader("Disposition-Notification-To", from);

			msg.setSubject(subject);
			// create and fill the first message part
			MimeBodyPart mbp1 = new MimeBodyPart();
			mbp1.setText(message);

			// create the second message part, carrying the xml as attachment
			MimeBodyPart atachment=new MimeBodyPart();
			MimePart mbox=new MimeBodyPart();
			

			mbox.setText(xml);

			MimePartDataSource datamb=new MimePartDataSource(mbox);
			// The attachment carries the XML as text content under a fixed file name.
			atachment.setFileName("SobreReceptor.xml");
			atachment.setText(xml);

			// create the Multipart and add its parts to it
			Multipart mp = new MimeMultipart();
			mp.addBodyPart(mbp1);
			mp.addBodyPart(atachment);

			
			// add the Multipart to the message
			msg.setContent(mp);

			// send the message
			if(user!=null && user.length()>0) {
				// With credentials, the transport is opened by hand so user and pass can reach
				// connect.
				Transport transport=session.getTransport("smtp");
				transport.connect(Util.getParamConfig("receptor.mail.host"), user, pass);
				try {
					// sendMessage, unlike the static Transport.send, does not update headers such
					// as Message-ID and content type itself, so saveChanges must run first.
					msg.saveChanges();
					transport.sendMessage(msg, msg.getAllRecipients());
				} finally {
					// Closed in finally so the connection is released even when sending fails.
					transport.close();
				}
			}else {
				Transport.send(msg);
			}
		} catch (Exception mex) {
			// Errors end here: the caller gets no sign that the mail was not sent.
			System.out.println("SmtpException: " + mex.getMessage());
			mex.printStackTrace();
		}

	}

}
