/*
 * Polls a mailbox for tax authority (SII) replies and records them. main connects over IMAP, IMAPS
 * or POP3 and picks messages received after the last date stored by Database. It passes each
 * message to getContent, which reads the XML attachments sent from an sii.cl address, and
 * processData parses them with RespuestaSII and saves the result. On IMAP, processed messages are
 * moved to the FOLDER_LEIDOS folder, and the newest received date is written back for the next
 * run. FOLDER_LEIDOS is shared static state that main may overwrite from configuration before any
 * folder work.
 */
package cl.random.dte.mail;

import cl.random.dte.Database;
import cl.random.dte.dispatch.RespuestaSII;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import iaik.utils.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;

import org.apache.log4j.Logger;

public class Mail {
	static Logger logger = Logger.getLogger(Mail.class);
	static String debug = "";
	static String folder = "";
	public final static String FOLDER_INBOX = "INBOX";
	/**
	 * Not final because main replaces it with the mail.folder setting when that is non-empty; the
	 * new value stays for later calls in the same JVM.
	 */
	public static String FOLDER_LEIDOS  = "INBOX.SII_PROCESADOS";
	static {
		debug = Util.getParamConfig("app.debug");
		folder = Util.getParamConfig("app.folder");

	}

	/**
	 * Runs a full read, not the preview.
	 */
	public static void main(String host, String user, String pass, String type)
	throws Exception {
		main (host,user,pass,type, false);
	}
	/**
	 * type is both the store protocol passed to getStore and the switch for SSL settings, folder
	 * moves and date search. With previo true, only the inbox counts are logged.
	 */
	public static void main(String host, String user, String pass, String type, boolean previo)
	throws Exception {

		// type: imap, imaps o pop3
		Properties prop_ssl = new Properties();
		String mail_host_ssl = Util.getParamConfig("mail.host.ssl");
		// SSL properties are set only when mail.host.ssl is exactly "true"; otherwise the session
		// is built from empty Properties and the provider defaults apply.
		if (mail_host_ssl != null && mail_host_ssl.equals("true")) {

			if (type.equals("imap")) {
				System.out.println("Activando IMAP SSL");
				logger.debug("Activando IMAP SSL");
				prop_ssl.setProperty("mail.imap.starttls.enable", "false");
				prop_ssl.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				prop_ssl.setProperty("mail.imap.socketFactory.fallback", "false");
				// mail.host.ssl.port must be configured when SSL is on, because Properties rejects
				// a null value with a NullPointerException.
				prop_ssl.setProperty("mail.imap.port", Util.getParamConfig("mail.host.ssl.port"));
				prop_ssl.setProperty("mail.imap.socketFactory.port", Util.getParamConfig("mail.host.ssl.port"));
			} else if (type.equals("imaps"))  {
				System.out.println("Activando IMAPS SSL");
				logger.debug("Activando IMAPS SSL");

	            // For imaps, the keys are set under both the imap and imaps prefixes, and no port
	            // is given, so the protocol's default port is used.
	            prop_ssl.setProperty( "mail.imap.socketFactory.class",	"javax.net.ssl.SSLSocketFactory" );
	            prop_ssl.setProperty( "mail.imaps.socketFactory.class",	"javax.net.ssl.SSLSocketFactory" );
	            prop_ssl.setProperty( "mail.imap.ssl.checkserveridentity",	"true" );
	            prop_ssl.setProperty( "mail.imaps.ssl.checkserveridentity",	"true" );

			} else {  // default pop3
				System.out.println("Activando POP3 SSL");
				logger.debug("Activando POP3 SSL");
				prop_ssl.setProperty("mail.pop3.starttls.enable", "false");
				prop_ssl.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				prop_ssl.setProperty("mail.pop3.socketFactory.fallback", "false");
				prop_ssl.setProperty("mail.pop3.port", Util.getParamConfig("mail.host.ssl.port"));
				prop_ssl.setProperty("mail.pop3.socketFactory.port", Util.getParamConfig("mail.host.ssl.port"));
			}
		}

		// There is no authenticator; the credentials go straight to connect.
		Session session = Session.getInstance(prop_ssl, null);
		Store store = session.getStore(type);
		store.connect(host, user, pass);

		Folder inbox = store.getFolder(FOLDER_INBOX);

		String folder_correo = Util.getParamConfig("mail.folder");
		if (folder_correo != null && folder_correo.length() > 0) {
			FOLDER_LEIDOS = folder_correo;
		}

		// Only IMAP stores get the processed folder and message moves; POP3 messages stay in the
		// inbox.
		if (type.equals("imap") || type.equals("imaps")) {
			if (!store.getFolder(FOLDER_LEIDOS).exists()) {
				// If the folder cannot be created, the run stops before any message is read and
				// the store is closed.
				if (!createFolder((IMAPFolder)store.getDefaultFolder(), FOLDER_LEIDOS, (IMAPStore)store)) {
					logger.debug("ERROR: No se pudo crear la carpeta " + FOLDER_LEIDOS+ ". No se sigue leyendo correos.");
					System.out.println("ERROR: No se pudo crear la carpeta " + FOLDER_LEIDOS+ ". No se sigue leyendo correos.");
					store.close();
					return;
				}
				logger.debug("Carpeta creada: " + FOLDER_LEIDOS);
				System.out.println("Carpeta creada: " + FOLDER_LEIDOS);
			}
		}
		if (previo) {
			inbox.open(Folder.READ_WRITE);
			Message[] todos = inbox.getMessages();
			logger.debug("nuevos:" + inbox.getNewMessageCount());
			logger.debug("unread:" + inbox.getUnreadMessageCount());
			logger.debug("total:" + todos.length);

			// Closing with expunge true removes messages flagged DELETED; in preview nothing has
			// been flagged.
			inbox.close(true);
			store.close();
			return;
		}
		long max_fecha_email = 0L;

		String mail_previous_hour = Util.getParamConfig("app.mail.previos");
		// A missing or empty setting means no look-back, so the search starts exactly at the
		// stored date.
		if (mail_previous_hour == null || mail_previous_hour.equals("")) mail_previous_hour="0";
		// revisar mensajes de la ultima horas indicada
		long lastHour = Long.parseLong(mail_previous_hour);

		// -1 means the stored date could not be read; the method returns before opening the inbox
		// or touching any message.
		long ultima_fecha_correo = Database.getFechaMail(Config.empresa, "SII");
		System.out.println("ultima_fecha_correo ="+ultima_fecha_correo);
		if (ultima_fecha_correo == -1L) {
			store.close();
			System.out.println("ERROR: no se puedo leer ultima_fecha_correo");
			logger.error("ERROR: no se puedo leer ultima_fecha_correo");
			return;
		}
		// The stored date is moved back by the look-back hours. For example, 1,000,000,000,000 ms
		// with 2 hours gives 1,000,000,000,000 − 7,200,000 = 999,992,800,000. GT is strict, so a
		// message received exactly at that instant is not matched.
		ReceivedDateTerm newerThan = new ReceivedDateTerm(ComparisonTerm.GT,
				new Date(ultima_fecha_correo - (lastHour * 3600L * 1000L)));

		// solo abriendolo para modificar flag desde el inbox
		inbox.open(Folder.READ_WRITE);

		Message[] dsc = null;
		if (type.equals("imap") || type.equals("imaps")) {
			dsc = inbox.search(newerThan);
		} else {
			// POP3 gets no date filter, so every message in the inbox is read on each run.
			dsc = inbox.getMessages();
		}

		logger.debug("nuevos:" + inbox.getNewMessageCount());
		logger.debug("unread:" + inbox.getUnreadMessageCount());
		logger.debug("total correos para lectura:" + dsc.length);
		System.out.println("total correos para lectura:" + dsc.length);
		int larg = dsc.length;
		for (int i = 0; i < larg; i++) {
			dsc[i].getHeader("Status");
			logger.debug(i + ":" + dsc[i].getSubject());
			System.out.println(i + ":" + dsc[i].getSubject());
			try  {
				// getContent returns true only if at least one DTEMAIL or LBRMAIL attachment from
				// sii.cl was processed.
				boolean ok = getContent(dsc[i]);
				if ((type.equals("imap") || type.equals("imaps")) && ok) {
					// si se leyo bien el email, mover a carpeta
					Message[] mensajes = {dsc[i]};
					// The move is a copy plus a DELETED flag; the message leaves the inbox only
					// when the inbox is closed with expunge.
					move((IMAPFolder)inbox, (IMAPFolder)store.getFolder(FOLDER_LEIDOS), mensajes, store);

				}

				if (type.equals("imap") || type.equals("imaps")) {
					// The stored date advances to the newest received date among the messages
					// examined, whether they were processed or not. A message whose getContent
					// throws does not count, because this step comes after it in the try block.
					long fecha = dsc[i].getReceivedDate().getTime();
					logger.debug("  Correo "+i+" fecha:"+fecha);
					System.out.println("  Correo "+i+" fecha:"+fecha);
					if (ultima_fecha_correo < fecha) {
						ultima_fecha_correo = fecha;
					}

				}
			} catch (Exception ex) {
				logger.debug("ERROR: Lectura de Correo " + i);
				logger.error("Exception",ex);
				System.out.println("ERROR: Lectura de Correo " + i);
				ex.printStackTrace();
			}
		}
		inbox.close(true);
		store.close();
		// Runs only after a normal close. For POP3, ultima_fecha_correo is never changed, so the
		// same value is written back.
		Database.setFechaMail(Config.empresa, "SII",ultima_fecha_correo);

	}

	/**
	 * Only a Multipart message is examined. A part qualifies when its disposition is attachment or
	 * inline and ".xml" appears in its file name after the first character. A part named "a.xml"
	 * matches, but a part named ".xml" does not.
	 */
	public static boolean getContent(Message m) throws Exception {
		boolean encontro_xml = false;
		if (!(m.getContent() instanceof Multipart)) {
			logger.debug("  No se procesa: no Multipart");
			return encontro_xml;
		}

		Multipart mp = (Multipart) m.getContent();
		int count = mp.getCount();
		logger.debug("  Procesando: Multipart ["+mp.getCount()+"]");
		for (int i = 0; i < count; i++) {
			BodyPart bp = mp.getBodyPart(i);
			String disposition = bp.getDisposition();
			String file = bp.getFileName();
			if (disposition != null && (disposition.toLowerCase().equals(BodyPart.ATTACHMENT) || disposition.toLowerCase().equals(BodyPart.INLINE))
				&& file != null && file.toLowerCase().indexOf(".xml") > 0) {
				logger.debug("  [" + i + "]Procesando adjunto: " + file+", disposition="+disposition);
				// obtener from
				Address[] from = m.getFrom();
				// Only the first From address is used.
				String origen = from == null ? null : ((InternetAddress) from[0]).getAddress();


  			    ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
			    new StreamCopier(bp.getInputStream(), tempOut).copyStream();
			    // The attachment bytes are decoded with the platform default charset.
			    String contenido = tempOut.toString();

				// The test is a plain substring match of "sii.cl" anywhere in the address.
				if (origen != null && origen.indexOf("sii.cl")>=0) {
					logger.debug("  [" + i + "]Origen SII: " + origen);
					// The type is taken from the first seven characters of the name:
					// "DTEMAIL_123.xml" gives "DTEMAIL". Names shorter than seven characters are
					// taken whole.
					String tipo = file.substring(0, Math.min(7, file.length()));
					if (tipo.equals("DTEMAIL") || tipo.equals("LBRMAIL")) {
						processData(contenido, tipo);
						encontro_xml = true;
					}

				} else {
					// The sender is the same for every part, so at the first qualifying attachment
					// from another sender the method returns without looking at the other parts.
					return encontro_xml;
				}

			} else {
				logger.debug("  [" + i + "]Sin adjuntos: " + file+", disposition="+disposition);
			}
		}
		return encontro_xml;
	}

	/**
	 * tipo selects the keys read from the parsed reply and the category passed to saveRespSii.
	 */
	public static void processData(String data, String tipo) throws Exception {
		logger.debug("tipo="+tipo);
		RespuestaSII respsii = new RespuestaSII(data, tipo);
		if (tipo.equals("DTEMAIL")) {
			String trackid = respsii.get("TRACKID");
			String estado = respsii.get("ESTADO");
			String fecha = respsii.get("ESTADO");
			Vector vec = respsii.getAllDte();
			// enviar formato con los valores de array: tipo,  Folio detalle Estado
			Database.saveRespSii(trackid, estado, vec, "DTE", data,"SII_REV");

			//liberar pool para el CAF si ninguno de los DTE de esa peticion tiene estado="RCH"
			boolean termino = true;
			// Each row is a String array whose index 2 holds the DTE state. Any state containing
			// "RCH" keeps the request from being released; an empty vector releases it.
			for (int i=0;i< vec.size();i++) {
				String fila[] = (String[])vec.get(i);
				String estado_dte =  fila[2];
				if (estado_dte.indexOf("RCH")>=0) {
					termino = false;
				}

			}
			if (termino) {
				Database.liberaPeticion(trackid);
			}
		}
		else
		if (tipo.equals("LBRMAIL")) {
			// Book replies use different key names, and no request is released for them.
			String trackid = respsii.get("TrackId");
			String estado = respsii.get("EstadoEnvio");
			String fecha = respsii.get("EstadoLibro");
			Vector vec = respsii.getAllLibro();
			// enviar formato con los valores de array: tipo,  Folio detalle Estado
			Database.saveRespSii(trackid, estado, vec, "LBR", data,"SII_REV");

		}

	}

	/**
	 * Subfolders of INBOX are only printed. The new folder is created under the default folder and
	 * subscribed, and the result of create is returned. Any exception, including a failed
	 * subscribe, gives false.
	 */
	private static boolean createFolder(IMAPFolder ifolder,  String folderName, IMAPStore store) {
		boolean b=true;
		try { Folder folders[] = null;
               folders = store.getFolder("INBOX").list();  //listar subfolder
               for (int i = 0; i < folders.length; i++) {
               		System.out.println(">> "+folders[i].getName());
               }

	           Folder imapfolder = ifolder.getFolder(folderName);
	           b = imapfolder.create(Folder.HOLDS_MESSAGES);
	           imapfolder.setSubscribed(true);
	           System.out.println("created: " + b);

		} catch (Exception e) {
				System.out.println("Error creating folder: "+e.getMessage());
				e.printStackTrace();
				b = false;
		}
		return b;
 	}


	/**
	 * getMessages(ifrom, ito) takes 1-based inclusive numbers. The source folder is closed without
	 * expunge at the end, so the caller cannot keep using it.
	 */
	private static void copy(Folder inbox, Folder dest, int ifrom, int ito) throws Exception
	{
	  if(inbox.getMessageCount()==0) System.out.println("Error: source folder is empty");
	  if(!dest.exists())
	  {
	    boolean result = dest.create(Folder.HOLDS_MESSAGES);

	  }
	   inbox.copyMessages(inbox.getMessages(ifrom, ito), dest);
	   System.out.println("successfully");

	  inbox.close(false);
	}
	/**
	 * dest is created on demand. The copied messages are then flagged DELETED in the source
	 * folder, which must be open READ_WRITE.
	 */
	private static void move(IMAPFolder inbox, IMAPFolder dest, Message[] mensajes, Store store) throws Exception
	{
	  if(!dest.exists())
	  {
		logger.debug("Creando Folder");
	    boolean result = dest.create(Folder.HOLDS_MESSAGES);
		logger.debug("Folder creado");
	  }
    inbox.copyMessages(mensajes, dest);
	  System.out.println("Mensaje copiado");
	  // marcar como borrados los mensajes copiados
	  for (int i=0;i< mensajes.length;i++) {
		mensajes[i].setFlag(Flags.Flag.DELETED, true);
 	  }

	}


}
