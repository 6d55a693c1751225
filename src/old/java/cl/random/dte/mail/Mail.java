/*
 * Scans a mailbox's INBOX for unread mails, takes their XML attachments and stores each one as an
 * SII response through RespuestaSII and Database.saveRespSii. main picks messages by the Status
 * header under imap, or by the SEEN flag otherwise, and passes them to getContent. getContent
 * copies each attachment's bytes, routes them to processData by the first seven characters of the
 * file name, and flags the mail DELETED. Closing the folder then expunges those mails. The debug
 * and folder settings are read once, when the class loads.
 */
package cl.random.dte.mail;

import cl.random.dte.Database;
import cl.random.dte.dispatch.RespuestaSII;
import cl.random.dte.util.Now;
import cl.random.dte.util.Util;

import iaik.utils.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.log4j.Logger;

/*
 * Reads SII response mails from a mailbox and stores the attached xml responses.
 */
public class Mail {
	static Logger logger = Logger.getLogger(Mail.class);
	static String debug="";
	static String folder="";

	static {
		// app.debug must equal "yes" for raw mails to be dumped. If the setting is missing, it is
		// null and the equals call in getContent throws.
		debug=Util.getParamConfig("app.debug");
		folder=Util.getParamConfig("app.folder");
	}

	/**
	 * Despite its name this takes four arguments. It throws on any connection or folder error.
	 */
	public static void main(String host, String user, String password, String protocol ) throws Exception {
		Properties props = new Properties();
		Session session = Session.getInstance(props, null);
		Store store = session.getStore(protocol);
		store.connect(host, user, password);        

		Folder folder = store.getFolder("INBOX");

		// READ_WRITE lets the DELETED flags set in getContent be stored and expunged on close.
		folder.open(Folder.READ_WRITE);
		Message messages[] = folder.getMessages();

		Flags flags=folder.getPermanentFlags();
		Flags.Flag[] fs=flags.getSystemFlags();
		for(int fi=0; fi<fs.length; ++fi) {
			logger.debug(fs[fi]+"");
		}
		logger.debug("nuevos:"+folder.getNewMessageCount());
		logger.debug("unread:"+folder.getUnreadMessageCount());
		for(int i=0, n= messages.length; i<n; i++) {
			String[] value = messages[i].getHeader("Status");
			// Under imap, a message with a Status header is handled only when the first value is
			// "O". A message without that header falls through to the SEEN check, as every message
			// does under other protocols.
			if(protocol.equals("imap") && value!=null && value.length>0) {
				if(value[0].equals("")) {
					logger.debug("New");
				} else if(value[0].equals("O")) {
					logger.debug("Unread");
					getContent(messages[i]);
				} else if(value[0].equals("RO")) {
					logger.debug("Read");
				}
			}else if (!messages[i].isSet(Flags.Flag.SEEN)) {
				logger.debug(i + ": [UNSEEN]"	+ messages[i].getSubject());
				getContent(messages[i]);
			}
		}
		// close(true) expunges, removing every message flagged DELETED.
		folder.close(true);
		store.close();
	} // main

	public static void getContent(Message message) throws Exception {
		Object content=message.getContent();
    	// Mails that are not multipart carry no attachment and are skipped.
    	if(!( content instanceof Multipart)) {
	    	return;
    	}
	    Multipart mp =(Multipart)content;

		int count = mp.getCount();
		for (int k = 0; k < count; k++) {
			BodyPart bp = mp.getBodyPart(k);
			String disposition= bp.getDisposition();
			// only xml attachments carry SII responses
			if (disposition != null && (  (disposition.equals(Part.ATTACHMENT) ||
				 (disposition.equals(Part.INLINE)))) && bp.getFileName() != null && bp.getFileName().indexOf(".xml")>0) {
				// Only parts marked attachment or inline, whose file name contains ".xml" after
				// its first character, reach here.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				StreamCopier sc = new StreamCopier(bp.getInputStream(), buffer);
				sc.copyStream();

				String fname=bp.getFileName();
				// The first seven characters of the file name select the kind: a file named
				// DTEMAIL_1.xml gives "DTEMAIL". Names shorter than seven characters are passed
				// whole.
				processData(buffer.toString(), fname.substring(0,Math.min(7, fname.length())));
				if(debug.equals("yes")) {
					FileOutputStream out=new FileOutputStream(folder+"/mail"+Now.getNumber()+".txt");
					try {
						message.writeTo(out);
					} finally {
						out.close();
					}
				}
				// The mail is flagged for deletion once any XML part is processed, even if its
				// prefix matched no kind. If processData throws first, the mail stays.
				message.setFlag(Flags.Flag.DELETED, true);
			}
		}

	}

	public static void processData(String data,String tipo) throws Exception{
		logger.debug("tipo="+tipo);
		RespuestaSII ssi=new RespuestaSII(data,tipo);
		// Tag names differ by kind: DTEMAIL uses TRACKID and ESTADO with the DTE list, LBRMAIL
		// uses TrackId and EstadoEnvio with the libro list. Any other prefix stores nothing.
		if(tipo.equals("DTEMAIL")) {
			String trackid=ssi.get("TRACKID");
			String estado=ssi.get("ESTADO");
			String glosa=ssi.get("ESTADO");
			Database.saveRespSii(trackid, estado, ssi.getAllDte(),"DTE",data);
		} else if(tipo.equals("LBRMAIL")) {
			String trackid=ssi.get("TrackId");
			String estado=ssi.get("EstadoEnvio");
			String glosa=ssi.get("EstadoLibro");
			Database.saveRespSii(trackid, estado, ssi.getAllLibro(),"LBR",data);
		}
	}
}
