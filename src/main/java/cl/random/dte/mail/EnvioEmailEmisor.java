/*
 * Sends mail with an XML reply attached, or forwards an existing message, using SMTP settings read
 * from configuration. The four-argument postMail chooses subject, body and attachment name from
 * what the XML contains. It then hands everything to the long postMail, which configures a
 * Session, assembles a two-part message and sends it. forwardMail repeats the session setup for a
 * message built elsewhere. Every method logs its errors and rethrows them, so callers must handle
 * them.
 */
package cl.random.dte.mail;

import cl.random.dte.util.Util;

import java.util.Properties;

import javax.mail.Authenticator;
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

import org.apache.log4j.Logger;

public class EnvioEmailEmisor {

	/**
	 * Shared by all methods; progress messages go both to this logger and to standard output.
	 */
	static Logger logger = Logger.getLogger(EnvioEmailEmisor.class);
	
	/**
	 * Envia por correo un acuse o respuesta XML, con asunto y texto tomados de la configuracion
	 * @param xml_acuse XML que se adjunta al correo
	 * @param nombre_archivo_xml
	 * @param emailDestino
	 * @param emisorEmailText texto que reemplaza _EMPRESAREC_ en el cuerpo
	 * @throws Exception
	 */
	public static void postMail(String xml_acuse,String nombre_archivo_xml,
			String emailDestino,String emisorEmailText) throws Exception{
		String[] recipients = new String[1];
		recipients[0] = emailDestino;
		System.out.println( "Enviando correo a:" + recipients[ 0 ] );
		logger.debug( "Enviando correo a:" + recipients[ 0 ] );
		
		String subject = "";
		String bodyText = "";
		String attachment = "";		
		// Subject and body default to the acuse texts; only the ResultadoDTE and EnvioRecibos
		// branches replace them.
		subject = Util.getParamConfig("emisor.mail.acuse.subject");
		bodyText = Util.getParamConfig("emisor.mail.acuse.content")+"\n";//acuse de recibo
		attachment = "Respuesta_Acuse.xml";
		//resultados revision del sii
		if (xml_acuse.indexOf("ResultadoDTE")>0){
			// Taken when indexOf finds ResultadoDTE past position 0, and it wins over EnvioRecibos
			// if both appear. The name joins three XML values: TipoDTE 33, Folio 120 and CodEnvio
			// 5 give Respuesta_Comercial_33_120_5.xml.
			subject = Util.getParamConfig("emisor.mail.rev.subject");
			bodyText = Util.getParamConfig("emisor.mail.rev.content")+"\n";
			attachment = "Respuesta_Comercial.xml";
			String TipoDTE = Util.get(xml_acuse,"TipoDTE");
			String Folio = Util.get(xml_acuse,"Folio");
			String CodEnvio = Util.get(xml_acuse,"CodEnvio");
			attachment = "Respuesta_Comercial_"+TipoDTE+"_"+Folio+"_"+CodEnvio+".xml";
		}else if (xml_acuse.indexOf("EnvioRecibos")>0){
			// Reached only without ResultadoDTE. The ID attribute of the DocumentoRecibo tag goes
			// into the name: TipoDoc 33, Folio 120 and ID R1 give Respuesta_Recibo_33_120_R1.xml.
			subject = Util.getParamConfig("emisor.mail.recibo.subject");
			bodyText = Util.getParamConfig("emisor.mail.recibo.content")+"\n";//acuse de recibo
			String TipoDoc = Util.get(xml_acuse,"TipoDoc");
			String Folio = Util.get(xml_acuse,"Folio");
			String RecepcionDTEID = Util.getTagAttribute(xml_acuse,"DocumentoRecibo","ID");
			attachment = "Respuesta_Recibo_"+TipoDoc+"_"+Folio+"_"+RecepcionDTEID+".xml";
		}else{			
			// When neither marker is found, subject and body keep the acuse defaults and the name
			// carries IdRespuesta, so 7 gives Respuesta_Acuse_7.xml.
			String IdRespuesta = Util.get(xml_acuse,"IdRespuesta");
			attachment = "Respuesta_Acuse_"+IdRespuesta+".xml";
		}
		// Placeholders are filled only when xml_getTotal reports the tag; otherwise any _ARCHIVO_
		// or _FOLIO_ stays in the subject as written.
		if (Util.xml_getTotal(xml_acuse,"NmbEnvio")>0){
			String Envio = Util.get(xml_acuse,"NmbEnvio");
			// replaceAll reads the value as a replacement pattern, so a $ or backslash in it is
			// interpreted rather than copied.
			subject = subject.replaceAll("_ARCHIVO_",Envio);
		}
		if (Util.xml_getTotal(xml_acuse,"Folio")>0){
			String Folio = Util.get(xml_acuse,"Folio");
			subject = subject.replaceAll("_FOLIO_",Folio);
		}
		// emisorEmailText is applied unconditionally, and replaceAll throws NullPointerException
		// for a null replacement.
		bodyText = bodyText.replaceAll("_EMPRESAREC_",emisorEmailText);
		String emisorEmail = Util.getParamConfig("emisor.mail.from");
		String host = Util.getParamConfig("emisor.mail.host");
		String autenticar = Util.getParamConfig("emisor.mail.user");
		String password = Util.getParamConfig("emisor.mail.pass");
		// Read here, but the long postMail applies it only when both authentication and STARTTLS
		// are on.
		String host_starttls_port = Util.getParamConfig("emisor.mail.host.starttls.port");		
		String emailCC = Util.getParamConfig("emisor.mail.cc");
		String emailBCC = Util.getParamConfig("emisor.mail.bcc");
		
		String mail_transportType = Util.getParamConfig("emisor.mail.host.type");
		String starttls = Util.getParamConfig("emisor.mail.host.starttls");
		// Many of these arguments are adjacent strings, so swapping two still compiles but sends
		// with the wrong settings.
		EnvioEmailEmisor.postMail( recipients, subject, bodyText, emisorEmail, xml_acuse,
				host, autenticar, password, host_starttls_port, emailCC, emailBCC, attachment, mail_transportType, starttls );
	}

	/**
	 * Envia un correo con un texto y un XML adjunto
	 * @param recipients
	 * @param subject
	 * @param bodyText
	 * @param emisorEmail
	 * @param xml
	 * @param host
	 * @param autenticar
	 * @param password
	 * @param host_starttls_port
	 * @param emailCC
	 * @param emailBCC
	 * @param attachment
	 * @param mail_transportType
	 * @param starttls
	 * @throws Exception
	 */
	public static void postMail( String[] recipients,
			String subject,
			String bodyText,
			String emisorEmail,
			String xml, //acuse
			String host,
			String autenticar,
			String password,
			String host_starttls_port,
			String emailCC,
			String emailBCC,
			String attachment,
			String mail_transportType,
			String starttls
			) throws Exception {
		try {
			boolean debug = false;
			// Set the host smtp address
			Properties props = new Properties();
			// Only the host is always set; the port and other settings left unset fall back to
			// JavaMail defaults.
			props.put("mail.smtp.host", host);
			
			System.out.println("host-->"+host);
			logger.debug("host-->"+host);

			Authenticator auth = null;
			Transport transport = null;
			Session session = null;
			// A non-empty user turns on SMTP authentication, and STARTTLS is looked at only inside
			// this branch, so it cannot be enabled without a user.
			if ( (autenticar != null) && (autenticar.length() > 0) ) {
				props.put("mail.smtp.auth", "true");
				if ( ( starttls!= null) && (starttls.equals("true")) ){
					System.out.println("Activando StartTLS");
					logger.debug("Activando StartTLS");
					props.put("mail.smtp.starttls.enable","true");
					props.put("mail.smtp.starttls.required","true");
					// Properties rejects null values, so host_starttls_port must be configured
					// whenever STARTTLS is on.
					props.put("mail.smtp.port", host_starttls_port);
					String starttls_ssl_disable = Util.getParamConfig("emisor.mail.host.starttls.ssl.disable");
					// The SSL socket factory settings are added unless
					// emisor.mail.host.starttls.ssl.disable is exactly "true"; a missing key keeps
					// them on.
					if ((starttls_ssl_disable==null) || (!starttls_ssl_disable.equals("true")) ){
						props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
						props.setProperty("mail.smtp.ssl.checkserveridentity", "true");
						props.setProperty("mail.smtp.socketFactory.fallback", "false");
					}
				}
				
				session = Session.getInstance(props, auth);
			}else{
				session = Session.getInstance(props,null);
			}

			System.out.println("Enviando correo...");
			logger.debug("Enviando correo...");
			session.setDebug( debug );

			// create a message
			Message message = new MimeMessage(session);

			// set the from and to address
			InternetAddress addressFrom = new InternetAddress(emisorEmail);
			message.setFrom(addressFrom);

			InternetAddress[] addressTo = new InternetAddress[recipients.length];
			for (int i = 0; i < recipients.length; i++){
				addressTo[i] = new InternetAddress(recipients[i]);
			}

			// setRecipients replaces any earlier TO list; CC and BCC below each take a single
			// address and are skipped when blank.
			message.setRecipients(Message.RecipientType.TO, addressTo);
			
			// Opt. Set cc/bcc recipients.
			if ( (emailCC != null) && (emailCC.length() > 0) ) {
				InternetAddress[] addressCC = new InternetAddress[1];
				addressCC[0] = new InternetAddress(emailCC);
				message.setRecipients(Message.RecipientType.CC, addressCC);
			}
			if ( (emailBCC != null) && (emailBCC.length() > 0) ) {
				InternetAddress[] addressBCC = new InternetAddress[1];
				addressBCC[0] = new InternetAddress(emailBCC);
				message.setRecipients(Message.RecipientType.BCC, addressBCC);
			}

			//opcional
			message.addHeader("Disposition-Notification-To", emisorEmail);

			// Setting the Subject
			message.setSubject(subject);

			// This text part is added before the attachment part, so mail readers show it as the
			// message body.
			MimeBodyPart bodyParte1 = new MimeBodyPart();
			// Setting the Content
			bodyParte1.setText(bodyText);

			//// Attachment Body Part.
			MimeBodyPart bodyParte2 = new MimeBodyPart();
			MimePart bp2 = new MimeBodyPart();
			bp2.setText(xml);

			new MimePartDataSource(bp2);

			bodyParte2.setFileName(attachment);
			bodyParte2.setText(xml);

			// Create Multipart object and add MimeBodyPart objects to this object
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(bodyParte1);
			multipart.addBodyPart(bodyParte2);

			// Set the multiplart object to the message object
			message.setContent(multipart );

			// protocolo de transporte configurable, por defecto smtp
			if ( (autenticar != null) && (autenticar.length()>0) ){
				// Authenticated sends open an explicit transport with the user and password, using
				// smtp when no protocol is configured. The finally block closes the connection
				// even when sending fails.
				String protocolo = mail_transportType ;
				if (protocolo==null) protocolo = "smtp";
				transport = session.getTransport(protocolo);
				transport.connect(host, autenticar, password);
				try {
					// sendMessage, unlike Transport.send, does not call saveChanges itself, so the
					// headers are updated first.
					message.saveChanges();
					transport.sendMessage(message, message.getAllRecipients());
				} finally {
					transport.close();
				}
			}else{
				// Without a user, the static Transport.send connects with the session properties,
				// saves changes and closes on its own.
				Transport.send( message );
			}
		} catch (Exception e) {
			// The exception is logged and rethrown unchanged, so the caller decides whether a
			// failed send stops its work.
			logger.error("Exception", e);
			System.out.println("SmtpException: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Readdresses and resends an existing message, overwriting the sender, TO and optional CC and
	 * BCC on the given object, so the caller sees it changed. Unlike postMail, STARTTLS here
	 * always installs the SSL socket factory, with no configuration switch to turn it off.
	 */
	public static void forwardMail( String[] recipients,
			Message message,
			String emisorEmail,
			String host,
			String autenticar,
			String password,
			String host_starttls_port,
			String emailCC,
			String emailBCC,
			String mail_transportType,
			String starttls
	) throws Exception {
		try {
			boolean debug = false;
			// Set the host smtp address
			Properties props = new Properties();
			props.put("mail.smtp.host", host);
			
			System.out.println("host-->"+host);
			logger.debug("host-->"+host);

			Authenticator auth = null;
			Transport transport = null;
			Session session = null;
			if ( (autenticar != null) && (autenticar.length() > 0) ) {
				props.put("mail.smtp.auth", "true");
				if ( ( starttls!= null) && (starttls.equals("true")) ){
					System.out.println("Activando StartTLS");
					logger.debug("Activando StartTLS");
					props.put("mail.smtp.starttls.enable","true");
					props.put("mail.smtp.starttls.required","true");
					props.put("mail.smtp.port", host_starttls_port);
					props.setProperty("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
					props.setProperty("mail.smtp.ssl.checkserveridentity", "true");
					props.setProperty("mail.smtp.socketFactory.fallback", "false");
				}
				
				session = Session.getInstance(props, auth);
			}else{
				session = Session.getInstance(props,null);
			}

			System.out.println("Enviando correo...");
			logger.debug("Enviando correo...");
			session.setDebug( debug );

			Message messageMail = message;

			// set the from and to address
			InternetAddress addressFrom = new InternetAddress(emisorEmail);
			messageMail.setFrom(addressFrom);

			InternetAddress[] addressTo = new InternetAddress[recipients.length];
			for (int i = 0; i < recipients.length; i++){
				addressTo[i] = new InternetAddress(recipients[i]);
			}

			messageMail.setRecipients(Message.RecipientType.TO, addressTo);
			
			// Opt. Set cc/bcc recipients.
			if ( (emailCC != null) && (emailCC.length() > 0) ) {
				InternetAddress[] addressCC = new InternetAddress[1];
				addressCC[0] = new InternetAddress(emailCC);
				messageMail.setRecipients(Message.RecipientType.CC, addressCC);
			}
			if ( (emailBCC != null) && (emailBCC.length() > 0) ) {
				InternetAddress[] addressBCC = new InternetAddress[1];
				addressBCC[0] = new InternetAddress(emailBCC);
				messageMail.setRecipients(Message.RecipientType.BCC, addressBCC);
			}

			//opcional
			messageMail.addHeader("Disposition-Notification-To", emisorEmail);

			// protocolo de transporte configurable, por defecto smtp
			if ( (autenticar != null) && (autenticar.length()>0) ){
				String protocolo = mail_transportType ;
				if (protocolo==null) protocolo = "smtp";
				transport = session.getTransport(protocolo);
				transport.connect(host, autenticar, password);
			}else{
				// The message belongs to the mailbox's session, so it goes out through this one
				transport = session.getTransport("smtp");
				// connect() with no arguments takes the host from the session properties.
				transport.connect();
			}
			try {
				// Headers changed above take effect only after saveChanges, because sendMessage
				// sends the message as it stands.
				messageMail.saveChanges();
				transport.sendMessage(messageMail, messageMail.getAllRecipients());
			} finally {
				transport.close();
			}
		} catch (Exception e) {
			logger.error("Exception", e);
			System.out.println("SmtpException: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}
}
