package cl.random.dte;

import static org.junit.jupiter.api.Assertions.*;

import cl.random.dte.mail.EnvioEmailEmisor;
import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import java.util.Vector;

import javax.mail.Message;
import javax.mail.Multipart;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the exchange with partners rests on: receiving an envelope, answering it, mailing answers. */
class IntercambioTest {
	MonitorRun run;
	String dte;

	@BeforeEach
	void setUp() throws Exception {
		run = new MonitorRun();
		// The copy gets folio 101 in both Folio and the stamp's F element, and NUDO '0000000101';
		// folioOutsideItsCafRangeIsRejected signs it as IDDT 3.
		run.db.run("INSERT INTO FPASODT (XML,IDMAEEDO,TIDO,NUDO,ENDO) SELECT REPLACE(REPLACE(XML,'<Folio>1</Folio>','<Folio>101</Folio>'),'<F>1</F>','<F>101</F>'),IDMAEEDO,TIDO,'0000000101',ENDO FROM FPASODT WHERE IDDT=1");
		// Must precede Monitor.firmaDTE, which runs in this JVM and signs with this run's settings
		// for company 01.
		Config.init(run.conf, MonitorRun.EMPRESA);
		Monitor.firmaDTE("1");
		dte = (String) run.db.run("SELECT XML FROM FMAEDTE WHERE IDDT=1");
	}

	/** The envelope a partner sends to rutReceptor, signed, as Receptor gets it from the mail. */
	static String sobre(String rutReceptor, String dte) {
		Vector v = new Vector();
		v.add(dte);
		// Only the receiver varies: with a RUT other than MonitorRun.RUT the envelope is addressed
		// to another company. sign() runs before toString so the text carries the signature.
		SetDTE s = new SetDTE("76123456-0", "11111111-1", rutReceptor, "2026-01-01", "0", v);
		s.sign();
		return s.toString();
	}

	static void recibe(String sobre) throws Exception {
		Receptor.procesaSobre(Util.generaDOM(sobre), "sobre.xml", "cliente@empresa02.cl");
	}

	@Test
	void envelopeSeenBeforeIsNotStoredAgain() throws Exception {
		String sobre = sobre(MonitorRun.RUT, dte);
		// Receiving the identical signed text twice must leave one envelope and one accepted
		// (ESACEP 0) document.
		recibe(sobre);
		recibe(sobre);
		assertEquals(1L, run.db.run("SELECT COUNT(*) FROM FMAESRE"));
		assertEquals(1L, run.db.run("SELECT COUNT(*) FROM FMAESRD WHERE ESACEP=0"));
	}

	@Test
	void badSignatureOrOtherReceiverRejectsTheEnvelopeWithAnAnswer() throws Exception {
		// Changing MntTotal after signing breaks the signature, giving ESACEP 2; the second
		// envelope, addressed to 77654321-7, gets ESACEP 3. Neither stores documents, and each
		// queues a KOPET 71 answer request.
		recibe(sobre(MonitorRun.RUT, dte).replace("<MntTotal>1190</MntTotal>", "<MntTotal>1191</MntTotal>"));
		recibe(sobre("77654321-7", dte));
		assertEquals(2, run.db.run("SELECT ESACEP FROM FMAESRE WHERE IDSRE=1"));
		assertEquals(3, run.db.run("SELECT ESACEP FROM FMAESRE WHERE IDSRE=2"));
		assertEquals(0L, run.db.run("SELECT COUNT(*) FROM FMAESRD"));
		// IDRST 2 ties the answer to the second envelope; its EstadoRecepEnv 3 matches that
		// envelope's ESACEP.
		String respuesta = (String) run.db.run("SELECT XML FROM FCORREO WHERE IDRST=2 AND EMAIL='cliente@empresa02.cl'");
		assertEquals("3", Util.get(respuesta, "EstadoRecepEnv"));
		assertEquals(2L, run.db.run("SELECT COUNT(*) FROM FMAEPETE WHERE KOPET=71"));
	}

	@Test
	void folioOutsideItsCafRangeIsRejected() throws Exception {
		// IDDT 3 is the folio-101 copy made in setUp.
		Monitor.firmaDTE("3");
		recibe(sobre(MonitorRun.RUT, (String) run.db.run("SELECT XML FROM FMAEDTE WHERE IDDT=3")));
		assertEquals(99, run.db.run("SELECT ESACEP FROM FMAESRD WHERE FOLIO=101"));
	}

	@Test
	void documentTheTaxServiceDidNotAcceptIsAnsweredAs99() throws Exception {
		recibe(sobre(MonitorRun.RUT, dte));
		// Marks every received document as refused by the tax service; generaRespuesta(1) answers
		// envelope 1, appending DESACEPSII in parentheses to the glosa.
		run.db.run("UPDATE FMAESRD SET ESACEPSII=1, DESACEPSII='Documento No Recibido por el SII'");
		RespEnvio re = new RespEnvio();
		re.generaRespuesta(1);
		assertEquals("99", Util.get(re.toString(), "EstadoRecepDTE"));
		assertEquals("DTE No Recibido - Otros (Documento No Recibido por el SII)", Util.get(re.toString(), "RecepDTEGlosa"));
	}

	@Test
	void commercialAnswerAndReceiptAreMailedUnderTheirOwnSubjectAndName() throws Exception {
		EnvioEmailEmisor.postMail(MailExchangeTest.RESULTADO, null, "cliente@empresa02.cl", "CLIENTE");
		EnvioEmailEmisor.postMail(MailExchangeTest.RECIBOS, null, "cliente@empresa02.cl", "CLIENTE");
		// Messages come back in sending order; body part 1 is the XML attachment, named from type
		// 33, folio 1 and CodEnvio 7 or the DocumentoRecibo ID DR1.
		Message[] m = MonitorRun.mail.getReceivedMessages();
		assertEquals("Resultado de revision folio 1", m[0].getSubject());
		assertEquals("Respuesta_Comercial_33_1_7.xml", ((Multipart) m[0].getContent()).getBodyPart(1).getFileName());
		assertEquals("Recibo de mercaderias folio 1", m[1].getSubject());
		assertEquals("Respuesta_Recibo_33_1_DR1.xml", ((Multipart) m[1].getContent()).getBodyPart(1).getFileName());
	}
}
