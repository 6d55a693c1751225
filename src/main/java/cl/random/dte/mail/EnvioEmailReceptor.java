/*
 * Mails a DTE XML to a receiver whose address, and optionally a commercial CC list, come from the
 * database; subject and body are filled from configuration and the XML. The two-argument postMail
 * gathers these and calls the six-argument postMail. That method adds the configured CC and BCC,
 * drops CC entries of two characters or fewer, builds a text part plus a named XML attachment, and
 * sends with or without authentication. Failures are logged and rethrown.
 */
package cl.random.dte.mail;

import cl.random.dte.Database;
import cl.random.dte.util.Util;

import java.util.Properties;
import java.util.Vector;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePartDataSource;

import org.apache.log4j.Logger;

/**
 * <p>Envio de correo al receptor con el sobre XML adjunto.
 */

public class EnvioEmailReceptor {
	static Logger logger = Logger.getLogger(EnvioEmailReceptor.class);
	
	public static void postMail(String xml, String idReceptor) throws Exception {
		String[] to = new String[1];
		// The single TO address is whatever Database.getDatosReceptor returns for idReceptor.
		to[0] = Database.getDatosReceptor(idReceptor);
		System.out.println("Enviando correo a:"+to[0]);
		logger.debug("Enviando correo a:"+to[0]);

		String subject = Util.getParamConfig("receptor.mail.subject");
		String content = Util.getParamConfig("receptor.mail.content");
		String mensaje;
		String[] cc = null;
		
		content+="\n";
		String cc_ignore = Util.getParamConfig("receptor.mail.emailcomercial.ignore");
		// Commercial CC addresses are looked up only when receptor.mail.emailcomercial.ignore is
		// missing, empty or "no"; any other value, such as "yes", leaves cc null.
		if (cc_ignore  == null || cc_ignore.length() <=0 || cc_ignore.equals("no")) {
			cc = Database.getEmailComerReceptor(idReceptor);
			if (cc != null)
				System.out.println("Enviando correo a "+cc.length+" cc");
		}

		// replaceAll reads each XML value as a replacement pattern, so a $ or backslash in Folio
		// or RznSoc is interpreted rather than copied.
		subject = subject.replaceAll("_FOLIO_", Util.get(xml, "Folio")).replaceAll("_EMPRESAEMI_",Util.get(xml, "RznSoc"));
		content = content.replaceAll("_EMPRESAREC_", Util.get(xml, "RznSocRecep"));      
		// With the newline added earlier, the body is the configured text, a blank line, then five
		// labelled XML fields.
		mensaje  = content+"\n";
		mensaje += "Folio: "+Util.get(xml, "Folio")+"\n";
		mensaje += "Tipo: "+Util.get(xml, "TipoDTE")+"\n";
		mensaje += "Rut Emisor: "+Util.get(xml, "RutEmisor")+"\n";
		mensaje += "Rut Receptor: "+Util.get(xml, "RutReceptor")+"\n";
		mensaje += "Fecha Emision: "+Util.get(xml, "FchEmis")+"\n";
		String from  = Util.getParamConfig("receptor.mail.from");
		postMail( to, subject, mensaje, from, xml, cc);
	}
	/**
	 * Sends without extra CC addresses, but the configured receptor.mail.cc still applies.
	 */
	public static void postMail( String[] to, String subject, String message , String from, String archivo)
	throws Exception {
		postMail( to, subject, message, from , archivo, null);
	}


	/**
	 * Send a single email.
	 */
	public static void postMail( String[] to, String subject, String message , String from, String archivo,String cc2[])
	throws Exception {

		String prefix_to_folder = "EM/";
		try {
			boolean debug = false;
			Properties props = new Properties();
 			props.put("mail.smtp.host", Util.getParamConfig("receptor.mail.host"));
 			System.out.println("host-->"+Util.getParamConfig("receptor.mail.host"));
 			logger.debug("host-->"+Util.getParamConfig("receptor.mail.host"));
			String user = Util.getParamConfig("receptor.mail.user");
			String pass = Util.getParamConfig("receptor.mail.pass");
			Session session = null;
			Authenticator authenticator = null;
			// Authentication is on only for a non-empty receptor.mail.user; the STARTTLS and port
			// keys read inside this branch carry no receptor prefix.
			if (user != null && user.length() > 0) {
				props.put("mail.smtp.auth", "true");
				String mail_host_starttls = Util.getParamConfig("mail.host.starttls");
				if (mail_host_starttls != null && mail_host_starttls.equals("true")) {
					System.out.println("Activando StartTLS");
					logger.debug("Activando StartTLS");
					props.put("mail.smtp.starttls.enable", "true");
					props.put("mail.smtp.starttls.required", "true");
					System.out.println("---->puerto:" + Util.getParamConfig("mail.host.starttls.port"));
					// Properties rejects null values, so mail.host.starttls.port must be
					// configured when STARTTLS is on.
					props.put("mail.smtp.port", Util.getParamConfig("mail.host.starttls.port"));
					String mail_host_ssl_disable = Util.getParamConfig("mail.host.starttls.ssl.disable");
					// The value "true" keeps the plain STARTTLS setup; anything else, including a
					// missing key, adds the SSL socket factory.
					if (mail_host_ssl_disable != null && mail_host_ssl_disable.equals("true")) {
						
					} else {
						// conexion SSL al enviar correo, validando el certificado del servidor
						props.setProperty( "mail.smtp.socketFactory.class",	"javax.net.ssl.SSLSocketFactory" );
						props.setProperty( "mail.smtp.ssl.checkserveridentity",	"true" );
						props.setProperty( "mail.smtp.socketFactory.fallback", "false" );
					}
				}
				session = Session.getInstance(props, authenticator);
			}
			else {
				session = Session.getInstance(props, null);	
			}
			
			
			System.out.println("Enviando correo...");
			logger.debug("Enviando correo...");

			Session mailSession=session;
	        mailSession.setDebug(debug);

		    Message msg = new MimeMessage(mailSession);
		    msg.setFrom(new InternetAddress(from));

		    InternetAddress[] address = new InternetAddress[to.length];
		    for (int i = 0; i < to.length; i++)
				address[i] = new InternetAddress(to[i]);
		    msg.setRecipients(Message.RecipientType.TO, address);

		    String cc = Util.getParamConfig("receptor.mail.cc");
		    String bcc = Util.getParamConfig("receptor.mail.bcc");
		    // BCC takes one configured address and is skipped when blank.
		    if (bcc != null && bcc.length() > 0) {
				InternetAddress[] addressb = new InternetAddress[1];
				addressb[0] = new InternetAddress(bcc);
				msg.setRecipients(Message.RecipientType.BCC, addressb);
		    }
		    // Collects the configured CC first, then each caller-supplied address trimmed, in that
		    // order.
		    Vector dir_cc = new Vector();
		    if (cc != null && cc.length() > 0) {
		    	dir_cc.add(cc);
			}
		    
		    if (cc2 != null) {
				for (int i = 0; i < cc2.length; i++) {
				    // trim() throws NullPointerException on a null element, so cc2 must hold no
				    // nulls.
				    String add_cc2 = cc2[i].trim();
				    System.out.println("CC de correo a: ["+add_cc2+"]");
				    dir_cc.add(add_cc2);
				}
		    }
		    
		    //Quitar direcciones inválidas de emails para CC
		    for (int i=dir_cc.size()-1; i>=0; i--)
		    {
		    	// Walking from the end lets removeElementAt drop entries without skipping any not
		    	// yet checked. Anything null, or two characters or fewer after trimming such as
		    	// "a@", is removed.
		    	String cc_i = (String)dir_cc.get(i);
		    	if (cc_i == null || cc_i.trim().length() <= 2)
		    	{
		    		dir_cc.removeElementAt(i);
		    	}
		    }

		    
		    // If filtering removed every entry, no CC header is set at all.
		    if (dir_cc.size() > 0) {
				InternetAddress[] addressc = new InternetAddress[dir_cc.size()];
				for (int i = 0; i < dir_cc.size(); i++)
					addressc[i] = new InternetAddress(((String)dir_cc.get(i)).trim());
				msg.setRecipients(Message.RecipientType.CC, addressc);
		    }
			
		    msg.addHeader("Disposition-Notification-To", from);
		    
		    msg.setSubject(subject);
		    
		    MimeBodyPart messageBodyPart = new MimeBodyPart();
		    messageBodyPart.setText(message);

		    MimeBodyPart attach1 = new MimeBodyPart();
		    MimeBodyPart attach = new MimeBodyPart();
		    attach.setText(archivo);
		    MimePartDataSource source = new MimePartDataSource(attach);
		    // The attachment name comes from the XML: RutEmisor 11111111-1, TipoDTE 33 and Folio
		    // 120 give SobreReceptor_111111111_33_120.xml once the hyphen is removed.
		    String folio = Util.get(archivo, "Folio");
		    String tipo  = Util.get(archivo, "TipoDTE");
		    String rut_emisor  = Util.get(archivo, "RutEmisor");
		    String rut_receptor  = Util.get(archivo, "RutReceptor");

		    rut_emisor = rut_emisor.replaceAll("-","");
		    rut_receptor = rut_receptor.replaceAll("-","");
		    attach1.setFileName("SobreReceptor_"+rut_emisor+"_"+tipo+"_"+folio+".xml");
		    attach1.setText(archivo);

		    Multipart multipart = new MimeMultipart();
		    multipart.addBodyPart(messageBodyPart);
		    
		    multipart.addBodyPart(attach1);
	    		msg.setContent(multipart);

		    // send the message
					     
		     if (user != null && user.length() > 0)  {
			    	// With a user, a transport of the configured mail.host.type (smtp if unset)
			    	// connects with the credentials. saveChanges is called because sendMessage
			    	// does not call it, and the finally block closes the connection.
			    	String mail_host_type = Util.getParamConfig("mail.host.type");
			    	if (mail_host_type == null) mail_host_type = "smtp";
			    	Transport transport = mailSession.getTransport(mail_host_type);
			    	transport.connect(Util.getParamConfig("receptor.mail.host"), user, pass);
			    	try {
			    		msg.saveChanges();
			    		transport.sendMessage(msg, msg.getAllRecipients());
			    	} finally {
			    		transport.close();
			    	}
		        }
		        else {
		        	// Without a user, Transport.send handles connecting, saving changes and
		        	// closing by itself.
		        	Transport.send(msg);
		        }
		} catch (Exception e) {
			// The exception is logged and rethrown, so the caller of any postMail overload sees
			// the failure.
			logger.error("Exception",e);
		    System.out.println("SmtpException: " + e.getMessage());
		    e.printStackTrace();
		    throw e;
		}
	}//postMail

}
