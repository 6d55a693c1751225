package cl.random.dte.mail;

import cl.random.dte.Database;
import cl.random.dte.Receptor;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import iaik.utils.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;

import org.apache.log4j.Logger;

/**
 * Utilidades de lecturas de correo electronico con facturas XML y respuestas del SII.
 */
public class MailIntercambio {
	static Logger logger = Logger.getLogger(MailIntercambio.class);

	static String debug = "";
	static String folder ="";

    public static final String FOLDER_INBOX = "INBOX";

    // Folder a donde se mueven los correos recibidos para marcarlos o cuales
    // ya fueron procesados
    public static String FOLDER_LEIDOS = "INBOX.DTE_PROCESADOS";

    static {
    	debug  = Util.getParamConfig("app.debug");
    	folder = Util.getParamConfig("app.folder");
    }

    /**
     * Inicia el proceso de lecturas de los correo electronicos.
     */
    public static void main(String host, String user, String pass,
                            String protocol) throws Exception {
    	// Runs the full read with counting-only mode turned off.
    	main(host, user, pass, protocol, false);
    }
    /**
     * With soloContarCorreos set, the method only logs message counts after making sure the
     * processed folder exists, and it reads or updates no dates.
     */
    public static void main(String host, String user, String pass,
            String protocol, boolean soloContarCorreos) throws Exception {

        // Se obtiene la cadena de conexion al correo
    	Properties props = new Properties();
	    	// Puerto especial SSL
	    	String host_ssl = Util.getParamConfig("mail.intercambio.host.ssl");
	        // SSL settings apply only when the parameter is exactly "true". Any protocol other
	        // than imap or imaps gets the POP3 settings.
	        if (host_ssl != null && host_ssl.equals("true")) {
	        	if (protocol.equals("imap")) {
		        	System.out.println("Activando IMAP SSL");
		        	logger.debug("Activando IMAP SSL");

		        	props.setProperty("mail.imap.starttls.enable", "false");
		        	props.setProperty("mail.imap.socketFactory.class","javax.net.ssl.SSLSocketFactory");
		        	props.setProperty("mail.imap.socketFactory.fallback", "false");
		        	props.setProperty("mail.imap.port", Util.getParamConfig("mail.intercambio.host.ssl.port"));
		        	props.setProperty("mail.imap.socketFactory.port", Util.getParamConfig("mail.intercambio.host.ssl.port"));

		        } else if (protocol.equals("imaps")) {
		        	System.out.println("Activando IMAPS SSL");
		        	logger.debug("Activando IMAPS SSL");

		        	// For imaps only host identity checking is set; the port stays the protocol
		        	// default.
		        	props.setProperty("mail.imap.ssl.checkserveridentity", "true");
		        	props.setProperty("mail.imaps.ssl.checkserveridentity", "true");
		        } else {
		        	System.out.println("Activando POP3 SSL");
		        	logger.debug("Activando POP3 SSL");

		        	props.setProperty("mail.pop3.starttls.enable", "false");
		        	props.setProperty("mail.pop3.socketFactory.class","javax.net.ssl.SSLSocketFactory");
		        	props.setProperty("mail.pop3.socketFactory.fallback", "false");
		        	props.setProperty("mail.pop3.port", Util.getParamConfig("mail.intercambio.host.ssl.port"));
		        	props.setProperty("mail.pop3.socketFactory.port", Util.getParamConfig("mail.intercambio.host.ssl.port"));
		        }
	        }

        // Se obtiene la sesion
        Session session = Session.getInstance(props, null);

        // Se crean las variables
        Store store = session.getStore(protocol);

        store.connect(host, user, pass);

        // Obtener la carpeta que se va a leer
        Folder inbox = store.getFolder(FOLDER_INBOX);

        // TRAER CARPETA DE PROCESADOS DEL PARAMETROS.
        String nombre_folder = Util.getParamConfig("mail.intercambio.folder");
        // FOLDER_LEIDOS is static, so a configured name replaces the default for every later call
        // in this JVM.
        if (nombre_folder != null && nombre_folder.length() > 0) {
        	FOLDER_LEIDOS = nombre_folder;
        }

        // VERIFICAR EXISTENCIA DE CARPETA.
        if ((protocol.equals("imap") || protocol.equals("imaps"))) {
        	Folder flecturacorreos = store.getFolder(FOLDER_LEIDOS);
        	if (!flecturacorreos.exists()) {
        		// CREAR CARPETA DE LECTURA

        	    Folder defaultFolder = store.getDefaultFolder();
        	    // The casts rely on the imap/imaps condition above. A false result ends the run so
        	    // that no processed message is moved to a missing folder.
        	    boolean exito = createFolder((IMAPFolder)defaultFolder, FOLDER_LEIDOS, (IMAPStore)store);

        	    if (!exito) { // no se pudo crear la carpeta
           		 logger.debug("ERROR: No se pudo crear la carpeta "+FOLDER_LEIDOS+". No se sigue leyendo correos.");
           		 System.out.println("ERROR: No se pudo crear la carpeta "+FOLDER_LEIDOS+". No se sigue leyendo correos.");

           		 store.close();
           		 return;


	        	} else {
	        		logger.debug("Carpeta creada: "+FOLDER_LEIDOS);
	        		System.out.println("Carpeta creada: "+FOLDER_LEIDOS);
	        	}
        	}
        }

        if (soloContarCorreos) {
        	inbox.open(Folder.READ_WRITE);

        	Message messages[] = inbox.getMessages();

            logger.debug("nuevos:"+inbox.getNewMessageCount());
            logger.debug("unread:"+inbox.getUnreadMessageCount());
            logger.debug("total:"+messages.length);

            // Closing with expunge also removes any messages already flagged deleted, even in
            // count-only mode.
            inbox.close(true);
            store.close();
            return;
        }

        // LEER FECHA DE ULTIMO CORREO RECIBIDO
        long desfase_previos = 0;
        String desfase = Util.getParamConfig("app.mail.intercambio.previos");
        if (desfase==null || desfase.equals("")) { desfase="0";}
        desfase_previos 	= Long.parseLong(desfase);
        System.out.println("desfase="+desfase_previos);
        long ultima_fecha_correo = Database.getFechaMail(Config.empresa, "REC");
        System.out.println("ultima_fecha_correo ="+ultima_fecha_correo);

        // -1 means the last date could not be read. The run stops before the inbox is opened and
        // before any run record is written.
        if (ultima_fecha_correo == -1) {
        	store.close();
        	System.out.println("ERROR: no se puedo leer ultima_fecha_correo");
        	logger.error("ERROR: no se puedo leer ultima_fecha_correo");
        	return;
        }

		// The window starts desfase hours before the last stored mail date and spans 24 hours. For
		// example, desfase 2 gives 2*60*60*1000 = 7,200,000 ms back, and the end is start +
		// 86,400,000 ms. An empty or missing parameter means no shift; a non-numeric one throws
		// NumberFormatException before the inbox is opened.
		long procesar_correos_desde = ultima_fecha_correo-desfase_previos*60*60*1000;
		long procesar_correos_hasta = (ultima_fecha_correo-desfase_previos*60*60*1000)+1000*60*60*24;

		long tsFechaActual = Database.getTSFechaActual();

		// crear termino de seleccion de correos
		ReceivedDateTerm cond1 = new ReceivedDateTerm(ComparisonTerm.GT, new Date(procesar_correos_desde));

		// Ultima revision de los correos
		Date proc_corr_hasta = null;

		// When the window reaches the current time, its upper bound is pushed one more day ahead
		// so every message received today falls inside it.
		if (procesar_correos_hasta >= tsFechaActual) { // Si El correo va hasta hoy
        	System.out.println("Leyendo correos de hoy.");
			// Para que tome todos los correos de hoy
			proc_corr_hasta = new Date(procesar_correos_hasta+24*60*60*1000);
		} else { // correo viene de antes lo guardo para actualizar mas adelante
			proc_corr_hasta = new Date(procesar_correos_hasta);
		}
		ReceivedDateTerm cond2 = new ReceivedDateTerm(ReceivedDateTerm.LT, proc_corr_hasta);

		AndTerm terminos = new AndTerm(cond2, cond1);

		inbox.open(Folder.READ_WRITE);

		Message messages[] = null;
		// Con IMAP se recuperan los correos a partir de la fecha
		if (protocol.equals("imap") || protocol.equals("imaps")) {
			messages = inbox.search(terminos);
		} else {
			// POP3 has no date search here. Every message is read, none are moved, and the dates
			// and counters used for the run record are not updated.
			messages = inbox.getMessages();
		}

        // Flags permitidos
        Flags.Flag[] systemFlags = inbox.getPermanentFlags().getSystemFlags();
        for(int i = 0; i < systemFlags.length; i++ ) {
          logger.debug(""+systemFlags[i]);
        }

        logger.debug("nuevos:"+inbox.getNewMessageCount());
        logger.debug("unread:"+inbox.getUnreadMessageCount());
        logger.debug("total correos para lectura:"+messages.length);
        System.out.println("total correos para lectura:"+messages.length);

        // Registro inicio intermabio de correos
        int id_intercambio = Database.saveRunMailIni("REC",procesar_correos_hasta,procesar_correos_desde,Config.getInstanciaConf(),messages.length);
        int fuentes_problema=0;
        long maxFechaCorreo=-1;
        long minFechaCorreo=-1;
        int procCorrectamente=0;

        for(int i=0; i < messages.length; i++) { // Procesar los correos

        	try {
	            messages[i].getHeader("Status");
	            logger.debug(i+":"+ messages[i].getSubject());
	            System.out.println(i+":"+ messages[i].getSubject());

	            if (protocol.equals("imap") || protocol.equals("imaps")) {
		            long fecharecepcion = messages[i].getReceivedDate().getTime();
		            // Min and max come from array position, not from comparing dates. They stay -1
		            // when there are no messages or the protocol is POP3.
		            if (i==0) { minFechaCorreo=fecharecepcion; } // primer correo del rango
		            if (i==messages.length-1) { maxFechaCorreo=fecharecepcion; } // ultimo correo del rango

		            // Las alertas generadas por el propio sistema no se procesan
		        	// y se dejan en la bandeja de entrada
		        	String asunto = messages[i].getSubject();
		        	// indexOf(...) != 0 means the subject does not start with the alert prefix. On
		        	// IMAP a null subject is processed; on POP3 a null subject is skipped.
		        	if (asunto == null || (asunto != null && asunto.indexOf("[Alerta Random.DTE]") != 0)) {
		        		try {
		        			// Obtener contenido y procesar correo
	    					boolean result = getContent(messages[i]);
	    					// A message is moved only when its content loaded. Unmatched or failed
	    					// messages stay in the inbox, and the next run will search them again
	    					// if they fall inside the window.
	    					if (result) {
	    						procCorrectamente++;

	    						// Mover el correo desde el inbox a la carpeta de procesados
	    						Folder fleidos = store.getFolder(FOLDER_LEIDOS);
	    						Message[] fleidosremplazar = new Message[1];
	    						fleidosremplazar[0] = messages[i];

	    						// The casts hold only for IMAP stores; this branch runs only for
	    						// imap or imaps. The message is flagged deleted here and removed
	    						// when the inbox is closed with expunge.
	    						move((IMAPFolder)inbox, (IMAPFolder)fleidos, fleidosremplazar, store);
	    					}
		        		} catch (Exception e) {
		        			logger.debug("ERROR: Lectura de Correo "+i);
	            			logger.error("Exception", e);
	            			System.out.println("ERROR: Lectura de Correo "+i);
	            			e.printStackTrace();

	            			fuentes_problema++;
		        		}
		        	}

		        	System.out.println("["+i+"]time="+fecharecepcion);
		        	// Fecha del correo mas reciente leido
		        	if (ultima_fecha_correo < fecharecepcion) {
		        		ultima_fecha_correo = fecharecepcion;
		        	}
	            } else {
		        	String asunto = messages[i].getSubject();
		        	if (asunto != null && asunto.indexOf("[Alerta Random.DTE]") != 0) {
		        		try {
		        			getContent(messages[i]);
		        		} catch (Exception e) {
		        			logger.debug("ERROR: Lectura de Correo "+i);
	            			logger.error("Exception", e);
	            			System.out.println("ERROR: Lectura de Correo "+i);
	            			e.printStackTrace();
		        		}
		        	}
	            }
        	} catch (Exception e) {
        		// Failures outside the content step, such as reading the subject or the received
        		// date, are counted here and the loop continues with the next message.
        		logger.debug("ERROR: Lectura de Correo "+i);
        		logger.error("Exception", e);
        		System.out.println("ERROR: Lectura de Correo "+i);
        		e.printStackTrace();

        		fuentes_problema++;
        	}
      	}

		/**
		* Cerrar la conexion con el correo y con el servidor quitar quitar los mensajes
		* */
		inbox.close(true);
		store.close();

		// Registro fin de intercambio de correos
		Database.saveRunMailFin(id_intercambio, maxFechaCorreo, minFechaCorreo, Config.getInstanciaConf(), procCorrectamente, fuentes_problema);

		// The next run starts from the stored date. A past window stores its own end, so a day
		// with no mail still moves forward. A window reaching today stores the newest received
		// date seen.
		if (proc_corr_hasta.getTime() < tsFechaActual) { // Si El correo que se leyo no es de hoy
			// Actualiza la fecha hasta como la fecha mas reciente
			Database.setFechaMail(Config.empresa, "REC", proc_corr_hasta.getTime());
		} else {
			Database.setFechaMail(Config.empresa, "REC", ultima_fecha_correo);
		}

    }

    /**
    * Metodo que procesa el contenido de un correo en busca de un XML adjunto
    * (SetDTE, RespuestaDTE o EnvioRecibos). Solo se procesa el primer adjunto XML.
    *
    * @param message correo electronico.
    * @return true si el correo fue cargado.
    */
    public static  boolean getContent(Message message) throws Exception {
    boolean correoCargado = false;
      if (message.getContent() instanceof Multipart) { // Solo procesa correo multipart
          Multipart mp = (Multipart) message.getContent();
          logger.debug("  Procesando: Multipart ["+mp.getCount()+"]");

          for (int i=0,n=mp.getCount(); i<n; i++) {

            Part part = mp.getBodyPart(i);

            String disposition = part.getDisposition();
            String fileName = part.getFileName();

            // Null disposition is accepted. Otherwise it must be attachment or inline, and the
            // file name must contain ".xml" after its first character. A name such as "a.xml.txt"
            // also passes.
            if ((disposition != null && !disposition.toLowerCase().equals(Part.ATTACHMENT) && !disposition.toLowerCase().equals(Part.INLINE))
                || (fileName == null || fileName.toLowerCase().indexOf(".xml") <= 0)) {

              logger.debug("  ["+i+"]Sin adjuntos: " + fileName + ", disposition="+disposition);

            } else {

              logger.debug("  ["+i+"]Procesando adjunto: " + fileName + ", disposition="+disposition);

              // Origen de intercambio de contribuyentes
              Address[] from = message.getFrom();

              String from_mail = null;
              if (from != null) {
          	    // Only the first From address is used. from_mail stays null when the message has
          	    // no From header.
          	    InternetAddress remitente = (InternetAddress) from[0];
          	    from_mail = remitente.getAddress();
              }

              	// toString() decodes the bytes with the platform default charset.
              	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                new StreamCopier(part.getInputStream(), byteArrayOutputStream).copyStream();

              	// Procesar XML
                String raw_xml = byteArrayOutputStream.toString();

                logger.debug("  ["+i+"]Origen Intercambio Contribuyentes: " + from_mail);

                // 1) verificar si es un XML con SetDTE
                if (raw_xml.indexOf("SetDTE") > 0) { // Si es SETDTE, proceso como recepcion de DTE

                	logger.debug("  ["+i+"]Origen SetDTE");

                	logger.debug("  ["+i+"]xml="+ raw_xml);

                  	Receptor.procesaSobre(Util.generaDOM(raw_xml), fileName, from_mail);

      				correoCargado = true;
                }

                if (raw_xml.indexOf("RespuestaDTE") > 0) {
                	logger.debug("  ["+i+"]Origen RespuestaDTE");

                	logger.debug("  ["+i+"]xml="+ raw_xml);

                  	// respuesta del tipo de recepcion del XML con EstadoRecepEnv
                    if ( raw_xml.indexOf("RecepcionEnvio") > 0) { // respuesta a SETDTE enviado. Se almacena en tabla distinta a la de recepcion.
                      String digv = Util.xml_get(raw_xml, "DigestValue", Util.xml_getTotal(raw_xml, "DigestValue"));
                      System.out.println("digest="+digv);
                      if (Database.hayDigestResp(digv)) {
                    	  logger.debug("sobre ya existe, no se procesa");
                    	  System.out.println("sobre ya existe, no se procesa");
                    	  // A repeated digest returns true, so the caller still moves the message
                    	  // to the processed folder even though nothing new was stored.
                    	  return true;
                      }

                      int id_resp_rec = Database.saveRespReceptor(raw_xml, "REC_ACUSE", digv);

                      int totalElementos = Util.xml_getTotal(raw_xml, "TipoDTE");
                      for(int j=0; j<totalElementos;j++) {
                          Database.saveRespReceptorDTE(id_resp_rec,
                            Util.xml_get(raw_xml, "TipoDTE", j),
                            Util.xml_get(raw_xml, "Folio", j),
                            Util.xml_get(raw_xml, "EstadoRecepDTE", j),
                            Util.xml_get(raw_xml, "RecepDTEGlosa", j));
                      }

                      correoCargado = true;

                    }

                    // respuesta del tipo de recepcion del XML con ResultadoDTE
                    // respuesta con estado de aceptare/rechazo de documentos
                    if ( raw_xml.indexOf("ResultadoDTE") > 0) { // respuesta a SETDTE enviado. Se almacena en tabla distinta a la de recepcion.
                      String digv = Util.xml_get(raw_xml, "DigestValue", Util.xml_getTotal(raw_xml, "DigestValue"));
                      System.out.println("digest="+digv);
                      if (Database.hayDigestResp(digv)) {
                    	  logger.debug("sobre ya existe, no se procesa");
                    	  System.out.println("sobre ya existe, no se procesa");
                    	  return true;
                      }

                      int id_resp_rec = Database.saveRespReceptor(raw_xml, "REC_REV", digv);

                      int totalElementos = Util.xml_getTotal(raw_xml, "TipoDTE");
                      for(int j=0; j<totalElementos;j++) {
                          Database.saveRespReceptorDTE(id_resp_rec,
                            Util.xml_get(raw_xml, "TipoDTE", j),
                            Util.xml_get(raw_xml, "Folio", j),
                            Util.xml_get(raw_xml, "EstadoDTE", j),
                            Util.xml_get(raw_xml, "EstadoDTEGlosa", j));
                      }

                      correoCargado = true;

                    }

                }

				// recepcion de recibos de mercaderias
				if ( raw_xml.indexOf("EnvioRecibos") > 0) {
					logger.debug("  ["+i+"]Origen EnvioRecibos");
      				String digv = Util.xml_get(raw_xml, "DigestValue", Util.xml_getTotal(raw_xml, "DigestValue"));
      				System.out.println("digest="+digv);
      				if (Database.hayDigestResp(digv)) {
                	  logger.debug("sobre ya existe, no se procesa");
                	  System.out.println("sobre ya existe, no se procesa");
                	  return true;
                  }

					int id_resp_rec = Database.saveRespReceptor(raw_xml, "REC_RECIBO", digv);

                    int totalElementos = Util.xml_getTotal(raw_xml, "TipoDoc");
                    for(int j=0; j<totalElementos;j++) {
                        // Receipts carry no state element, so "0" is stored in its place.
                        Database.saveRespReceptorDTE(id_resp_rec,
                          Util.xml_get(raw_xml, "TipoDoc", j),
                          Util.xml_get(raw_xml, "Folio", j),
                          "0",
                          Util.xml_get(raw_xml, "Declaracion", j));
                    }

                    correoCargado = true;
				}

				// Only the first XML attachment is examined. If it matches none of the known
				// types, the method returns false and later attachments are not read.
				return correoCargado;
            }
          }
        } else {
          logger.debug("  No se procesa: no Multipart");
        }

      return correoCargado;
    }
    /**
    * Reenvia un correo electronico a los destinatarios configurados. Se agrega un mensaje
    * al inicio del correo.
    *
    * @param message Correo.
    * @param session Sesion del correo desde donde se envia el mensaje.
    * @param to_email No se usa; el destinatario se toma de la configuracion.
    */
    public static void forward (Message message, Session session, String to_email) {

        try {
          Message forward = new MimeMessage(session);

          // This prefix matches the subject check in main, so forwarded alerts that come back to
          // this mailbox stay in the inbox unprocessed.
          forward.setSubject("[Alerta Random.DTE]: "+message.getSubject());

          BodyPart messageBodyPart = new MimeBodyPart();
          String texto="";
          texto += "ATENCION:\n" ;
          texto+= "El siguiente correo no pudo ser procesado por el sistema de Factura ";
          texto+= "Electrónica.\n";
          texto+= "Intente cargarlo manualmente. Si el error persiste, comuniquese con el\n";
          texto+= "emisor del documento.\n";
          texto+= "\n";
          texto+= "\n";
          messageBodyPart.setText(texto+"Mensaje Original:\n\n");

          Multipart multipart = new MimeMultipart();

          multipart.addBodyPart(messageBodyPart);

          // Part two is message itself
          messageBodyPart = new MimeBodyPart();
          messageBodyPart.setDataHandler(message.getDataHandler());
          multipart.addBodyPart(messageBodyPart);

          forward.setContent(multipart);

          // Verificar si el error se debe enviar a la direccion por defecto (parametro emisor from)
          // Si no, se envia a direccion en especifico.
          String email_to = Util.getParamConfig("mail.intercambio.error.forward");
          // With no specific error address configured, alerts go to the sender address itself.
          if (email_to == null || email_to.length() == 0) {
        	  email_to = Util.getParamConfig("emisor.mail.from");
          }

          EnvioEmailEmisor.forwardMail(new String[]{Util.getParamConfig("emisor.mail.from")}, forward, email_to,
				Util.getParamConfig("emisor.mail.host"),
				Util.getParamConfig("emisor.mail.user"),
				Util.getParamConfig("emisor.mail.pass"),
				Util.getParamConfig("emisor.mail.host.starttls.port"),
				Util.getParamConfig("emisor.mail.cc"),
				Util.getParamConfig("emisor.mail.bcc"),
				Util.getParamConfig("emisor.mail.host.type"),
				Util.getParamConfig("emisor.mail.host.starttls"));

          System.out.println("message forwarded ....");

        }
        catch (Exception e) {
          logger.error("Exception", e);
        }
    }
    /**
     * The destination is created if missing, then the messages are copied before being flagged, so
     * a failed copy leaves them undeleted in the origin folder.
     */
    private static void move(IMAPFolder origen, IMAPFolder destino, Message messages[], Store store)  throws Exception {
        // Se copia el mensaje en la carpeta de leidos y posteriormente se elimina de el inbox
      if (!destino.exists()) {
    	  logger.debug("Creando Folder");
    	  destino.create(Folder.HOLDS_MESSAGES);
    	  logger.debug("Folder creado");
      }

      origen.copyMessages(messages, destino);

		System.out.println("Mensaje copiado");
      // Finalmente se marca para eliminar de bandeja de entrada
      for( int i = 0; i<messages.length;i++ ) {
    	  messages[i].setFlag(Flags.Flag.DELETED, true);
      }

  }
  // Create a new IMAP folder in default namespace
  // Crea la carpeta de lectura
  private static boolean createFolder(IMAPFolder folder, String folderName, IMAPStore store){
      boolean ok = false;
      try {
    	  // The listing only prints existing INBOX subfolders; it does not affect creation.
    	  Folder root[] = store.getFolder("INBOX").list();
    	  for (int i=0; i<root.length; i++) {
    		  System.out.println(">> "+root[i].getName());
    	  }

          Folder f = folder.getFolder(folderName);
          // The new folder is resolved against the given default folder.
          ok = f.create(Folder.HOLDS_MESSAGES);
          f.setSubscribed(true);
          System.out.println("created: " + ok);
      } catch (Exception e) {
          ok = false;
	      System.out.println("Error creating folder: " + e.getMessage());
	      e.printStackTrace();
      }
      return ok;
  }
}
