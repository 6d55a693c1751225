package cl.random.dte.mail;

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

public class EnvioEmail {
	
	public static void postMail(String dte) {
		String recipients[]={Util.getParamConfig("retry.mail.to")};
		String subject=Util.getParamConfig("retry.mail.subject");

		String message=Util.getParamConfig("retry.mail.content")+"\n";
		message+="\n";
		message+="Folio: "+Util.get(dte, "Folio")+"\n";
		message+="Tipo: "+Util.get(dte, "TipoDTE")+"\n";
		message+="Rut Emisor: "+Util.get(dte, "RutEmisor")+"\n";
		message+="Rut Receptor: "+Util.get(dte, "RutReceptor")+"\n";
		message+="Fecha Emision: "+Util.get(dte, "FchEmis")+"\n";

		String from=Util.getParamConfig("retry.mail.from");

		postMail( recipients, subject, message , from,dte);
	}
	
	public static void postMail( String recipients[ ], String subject,
                                 String message , String from,String xml) {
		String logtail="EM/";
		try {
			boolean debug = false;

			//Set the host smtp address
			Properties props = new Properties();
			props.put("mail.smtp.host", Util.getParamConfig("retry.mail.host"));

			// create some properties and get a Session of its own
			Session session = Session.getInstance(props, null);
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

			// Optional : You can also set your custom headers in the Email if you Want
			msg.addHeader("MyHeaderName", "myHeaderValue");

			// Setting the Subject and Content Type
			msg.setSubject(subject);
			// create and fill the first message part
			MimeBodyPart mbp1 = new MimeBodyPart();
			mbp1.setText(message);

			// create the second message part, carrying the xml as attachment
			MimeBodyPart atachment=new MimeBodyPart();
			MimePart mbox=new MimeBodyPart();
			mbox.setText(xml);

			MimePartDataSource datamb=new MimePartDataSource(mbox);
			atachment.setFileName("SobreSII.xml");
			atachment.setText(xml);

			// create the Multipart and add its parts to it
			Multipart mp = new MimeMultipart();
			mp.addBodyPart(mbp1);
			mp.addBodyPart(atachment);

			
			// add the Multipart to the message
			msg.setContent(mp);

			// send the message
			Transport.send(msg);
		} catch (Exception mex) {
			System.out.println("SmtpException: " + mex.getMessage());
			mex.printStackTrace();
		}

	}
}
