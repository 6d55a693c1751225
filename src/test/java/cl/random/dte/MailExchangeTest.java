/*
 * Runs one Monitor scenario as eight ordered steps on a single MonitorRun shared by the PER_CLASS
 * instance. Each step depends on the rows and mailbox contents left by the steps before it, so a
 * test run alone or out of order fails. setUp signs sample document 1 and queues its KOPET 10
 * upload; step 6 reads the track id that upload produced. Each step adds mail or requests, runs
 * Monitor as a separate process through run.monitor(), then inspects tables and GreenMail folders.
 * correo builds the mail a partner or the tax service would send, and folder and inbox read the
 * server's store directly.
 */
package cl.random.dte;

import static org.junit.jupiter.api.Assertions.*;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMailUtil;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Mailing and answering through Monitor, in the order they feed each other: the sample company
 * sends its signed factura to the tax service and mails it to its receiver, itself; it receives
 * that envelope, checks it with the tax service and mails the answer back; it reads the answers
 * and the tax service's result mail.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MailExchangeTest {
	/**
	 * DTE receives partners' envelopes and answers, and in step 1 also receives the company's own
	 * factura. SII receives the tax service's result mail. MonitorRun creates both users.
	 */
	static final String DTE = "dte@empresa01.cl", SII = "sii@empresa01.cl";
	MonitorRun run;
	Object iddte;
	int upload;

	@BeforeAll
	void setUp() throws Exception {
		run = new MonitorRun();
		// firma runs Monitor with argument 1 to stamp and sign; iddte is the FMAEDTE key that
		// later requests reference.
		iddte = run.firma(1);
		upload = run.peticion(10, "IDDTE", iddte);
	}

	MailFolder folder(String user, String name) {
		// Reads GreenMail's store without logging in over IMAP, so folders such as
		// INBOX.DTE_PROCESADOS, into which Monitor moves handled mail, can be counted.
		return MonitorRun.mail.getManagers().getImapHostManager().getFolder(MonitorRun.mail.getManagers().getUserManager().getUser(user), name);
	}

	/** The messages in the user's INBOX, oldest first. */
	Message[] inbox(String user) {
		return folder(user, "INBOX").getMessages().stream().map(m -> m.getMimeMessage()).toArray(Message[]::new);
	}

	static String adjunto(Message m) throws Exception {
		// Assumes part 0 is the text and part 1 the XML, the layout correo builds and Monitor's
		// own mails are expected to have.
		return ((Multipart) m.getContent()).getBodyPart(1).getFileName();
	}

	/** Mails an XML file to a mailbox of the sample company, as a partner or the tax service would. */
	static void correo(String from, String to, String subject, String file, String xml) throws Exception {
		MimeMessage m = new MimeMessage(MonitorRun.mail.getSmtp().createSession());
		m.setFrom(from);
		m.setRecipients(Message.RecipientType.TO, to);
		m.setSubject(subject);
		MimeBodyPart texto = new MimeBodyPart();
		texto.setText("Se adjunta " + file);
		MimeBodyPart xmlPart = new MimeBodyPart();
		// The charset matches the ISO-8859-1 encoding that the samples' XML declarations name;
		// setDisposition marks this part as the attached file.
		xmlPart.setText(xml, "ISO-8859-1");
		xmlPart.setFileName(file);
		xmlPart.setDisposition(Part.ATTACHMENT);
		m.setContent(new MimeMultipart(texto, xmlPart));
		GreenMailUtil.sendMimeMessage(m);
	}

	@Test
	@Order(1)
	void mailsAnIssuedDocumentToItsReceiver() throws Exception {
		// KOPET 81 asks Monitor to mail the issued document to its receiver; ESTADO 0 in FSIIREQ
		// marks the request done.
		int idpet = run.peticion(81, "IDDTE", iddte);
		run.monitor();
		assertEquals(0, run.db.run("SELECT ESTADO FROM FSIIREQ WHERE IDPET=?", idpet));
		Message[] m = inbox(DTE);
		assertEquals(1, m.length);
		assertEquals("Documento 1 de EMPRESA DEMO", m[0].getSubject());
		// The name is built from SobreReceptor_, the emitter RUT without its hyphen, type 33 and
		// folio 1.
		assertEquals("SobreReceptor_761234560_33_1.xml", adjunto(m[0]));
	}

	@Test
	@Order(2)
	void receivesThePartnersEnvelope() throws Exception {
		// This run reads step 1's envelope from DTE's inbox: the envelope and its document are
		// accepted (ESACEP 0), a KOPET 70 request is queued, and the message moves to
		// INBOX.DTE_PROCESADOS.
		run.monitor();
		assertEquals(0, run.db.run("SELECT ESACEP FROM FMAESRE WHERE EMAILFROM=?", DTE));
		assertEquals(0, run.db.run("SELECT ESACEP FROM FMAESRD WHERE TIPODTE=33 AND FOLIO=1 AND RUTEMISOR=?", MonitorRun.RUT));
		assertNotNull(run.db.run("SELECT IDPET FROM FMAEPETE WHERE KOPET=70"));
		assertEquals(1, folder(DTE, "INBOX.DTE_PROCESADOS").getMessageCount());
	}

	@Test
	@Order(3)
	void checksTheDocumentWithTheTaxServiceAndAnswers() throws Exception {
		// No Monitor run here: step 2's run already checked the document with the tax service and
		// stored a signed REC_ACUSE answer for DTE, with a KOPET 71 request to mail it.
		assertEquals(0, run.db.run("SELECT ESACEPSII FROM FMAESRD"));
		assertTrue(((String) run.db.run("SELECT DESACEPSII FROM FMAESRD")).contains("Datos Coinciden"));
		String resp = (String) run.db.run("SELECT XML FROM FCORREO WHERE TIPORESP='REC_ACUSE' AND EMAIL=?", DTE);
		assertTrue(XmldSig.verify(Util.generaDOM(resp)));
		assertEquals("0", Util.get(resp, "EstadoRecepDTE"));
		assertNotNull(run.db.run("SELECT IDPET FROM FMAEPETE WHERE KOPET=71"));
	}

	@Test
	@Order(4)
	void mailsTheResponseToTheEmitter() throws Exception {
		// That answer went out in an earlier run (ESTADOENV 0). The inbox again holds one message
		// because step 2 moved the envelope out; the attachment is named after the envelope's
		// IDSRE.
		assertEquals(0, run.db.run("SELECT ESTADOENV FROM FCORREO"));
		Message[] m = inbox(DTE);
		assertEquals(1, m.length);
		assertEquals("Acuse de recibo SobreReceptor_761234560_33_1.xml", m[0].getSubject());
		assertEquals("Respuesta_Acuse_" + run.db.run("SELECT IDSRE FROM FMAESRE") + ".xml", adjunto(m[0]));
	}

	/**
	 * A minimal Signature whose DigestValue is filled per sample, so each sample can carry a
	 * different value.
	 */
	static final String FIRMA = "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><SignedInfo><Reference><DigestValue>%s</DigestValue></Reference></SignedInfo></Signature>";
	/**
	 * Type 33, folio 1, issued by and to the sample company: the factura signed in setUp.
	 */
	static final String DOC = "<TipoDTE>33</TipoDTE><Folio>1</Folio><FchEmis>2026-12-01</FchEmis><RUTEmisor>76123456-0</RUTEmisor><RUTRecep>76123456-0</RUTRecep><MntTotal>1190</MntTotal>";
	/** A partner's commercial answer (ResultadoDTE) and its receipt of goods (EnvioRecibos). */
	static final String RESULTADO = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<RespuestaDTE xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><Resultado ID=\"R1\"><ResultadoDTE>"
			+ DOC + "<CodEnvio>7</CodEnvio><EstadoDTE>0</EstadoDTE><EstadoDTEGlosa>ACEPTADO OK</EstadoDTEGlosa></ResultadoDTE></Resultado>"
			+ String.format(FIRMA, "UmVzdWx0YWRv") + "</RespuestaDTE>";
	/**
	 * Replacing "TipoDTE>" renames both tags to TipoDoc, the element name used inside
	 * DocumentoRecibo.
	 */
	static final String RECIBOS = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<EnvioRecibos xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><SetRecibos ID=\"SR1\"><Recibo version=\"1.0\"><DocumentoRecibo ID=\"DR1\">"
			+ DOC.replace("TipoDTE>", "TipoDoc>") + "<Declaracion>Mercaderias recibidas</Declaracion></DocumentoRecibo></Recibo></SetRecibos>"
			+ String.format(FIRMA, "UmVjaWJv") + "</EnvioRecibos>";

	@Test
	@Order(5)
	void storesThePartnersAnswersAndLeavesAlertsAlone() throws Exception {
		// The acuse mailed in step 4 is still in DTE's inbox and gives the REC_ACUSE row;
		// RESULTADO gives REC_REV and RECIBOS gives REC_RECIBO.
		correo("cliente@empresa02.cl", DTE, "Resultado comercial", "resultado.xml", RESULTADO);
		correo("cliente@empresa02.cl", DTE, "Recibo de mercaderias", "recibo.xml", RECIBOS);
		// The alert copy, from DTE with the alert subject, must stay in INBOX unstored, hence one
		// REC_RECIBO row and one message left.
		correo(DTE, DTE, "[Alerta Random.DTE] Recibo", "alerta.xml", RECIBOS.replace("UmVjaWJv", "QWxlcnRh"));
		run.monitor();
		assertEquals("0", run.db.run("SELECT FMAERESD.STATUS FROM FMAERESD, FMAERESE WHERE FMAERESD.IDRESE=FMAERESE.IDRESE AND TIPORESP='REC_ACUSE'"));
		assertEquals("0", run.db.run("SELECT FMAERESD.STATUS FROM FMAERESD, FMAERESE WHERE FMAERESD.IDRESE=FMAERESE.IDRESE AND TIPORESP='REC_REV'"));
		assertEquals("Mercaderias recibidas", run.db.run("SELECT FMAERESD.DESCR FROM FMAERESD, FMAERESE WHERE FMAERESD.IDRESE=FMAERESE.IDRESE AND TIPORESP='REC_RECIBO'"));
		assertEquals(1L, run.db.run("SELECT COUNT(*) FROM FMAERESE WHERE TIPORESP='REC_RECIBO'"));
		assertEquals(1, folder(DTE, "INBOX").getMessageCount());
	}

	@Test
	@Order(6)
	void readsTheTaxServicesResultMail() throws Exception {
		// The track id goes into the subject, the file name and TRACKID, as the tax service's
		// result mail carries it.
		Object trackid = run.db.run("SELECT IDENVIO FROM FMAERESE WHERE TIPORESP='SII_UPLOAD'");
		correo("siidte@sii.cl", SII, "Resultado de Revision Envio " + trackid, "DTEMAIL_" + trackid + ".xml",
				"<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<RESULTADO_ENVIO><IDENTIFICACION><RUTEMISOR>76123456-0</RUTEMISOR><TRACKID>" + trackid
				+ "</TRACKID><ESTADO>EPR - Envio Procesado</ESTADO></IDENTIFICACION>"
				+ "<REVISIONENVIO><REVISIONDTE><FOLIO>2</FOLIO><TIPODTE>33</TIPODTE><ESTADO>RCT</ESTADO><DETALLE/></REVISIONDTE></REVISIONENVIO></RESULTADO_ENVIO>");
		// After this run the envelope state text lands in the SII_REV row, and the mail moves to
		// INBOX.SII_PROCESADOS.
		run.monitor();
		assertEquals("EPR - Envio Procesado", run.db.run("SELECT DESCR FROM FMAERESE WHERE TIPORESP='SII_REV' AND IDENVIO=?", trackid));
		assertEquals("DTE Revisado OK", run.db.run("SELECT FMAERESD.DESCR FROM FMAERESD, FMAERESE WHERE FMAERESD.IDRESE=FMAERESE.IDRESE AND TIPORESP='SII_REV' AND FOLIO=1 AND TIPO=33 AND FMAERESD.STATUS='0'"));
		assertEquals(1, folder(SII, "INBOX.SII_PROCESADOS").getMessageCount());
	}

	@Test
	@Order(7)
	void asksTheTaxServiceToMailAnUploadAgain() throws Exception {
		Object trackid = run.db.run("SELECT IDENVIO FROM FMAERESE WHERE TIPORESP='SII_UPLOAD'");
		// KOPET 80 with the track id asks the tax service to mail that upload's result again;
		// success means ESTADO 0 and a RESPUESTA naming the track id.
		int idpet = run.peticion(80, "IDENVIO", trackid);
		run.monitor();
		assertEquals(0, run.db.run("SELECT ESTADO FROM FSIIREQ WHERE IDPET=?", idpet));
		assertTrue(((String) run.db.run("SELECT RESPUESTA FROM FSIIREQ WHERE IDPET=?", idpet)).contains("" + trackid));
	}

	/** After the mailboxes' sessions, a mail goes out through the host its own settings name. */
	@Test
	@Order(8)
	void issuedDocumentMailSendsThroughItsOwnHost() throws Exception {
		// Sets an unresolvable .invalid mail host and clears the user, dated a minute ahead so the
		// change is newer than the settings Monitor already wrote to its conf folder. The mailing
		// request must then fail with ESTADO -1, showing Monitor does not reuse the host of the
		// mailbox sessions run earlier.
		run.db.run("UPDATE FDTECONF SET VALOR=CASE CAMPO WHEN 'receptor.mail.host' THEN 'nohost.invalid' ELSE '' END, ULTMODIF=DATEADD(MINUTE,1,GETDATE()) WHERE CAMPO IN ('receptor.mail.host','receptor.mail.user')");
		int idpet = run.peticion(81, "IDDTE", iddte);
		run.monitor();
		assertEquals(-1, run.db.run("SELECT ESTADO FROM FSIIREQ WHERE IDPET=?", idpet));
	}
}
