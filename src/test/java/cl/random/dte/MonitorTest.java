/*
 * Starts, signs and uploads through Monitor, each test on a fresh MonitorRun, running Monitor as a
 * separate process and then checking the rows, conf files, mail and signatures it leaves. envia is
 * the shared upload path: it queues a request, runs Monitor once, and checks the stored envelope's
 * root element, its XML signature and a FMAERESE row with STATUS '0' and a track id. siiServer
 * changes the sii.server setting between runs to force failed and then working uploads.
 * formatKeepsSpecialCharactersEscaped and setDteCountsItsDocumentsByType call Util.format and
 * SetDTE in this JVM.
 */
package cl.random.dte;

import static org.junit.jupiter.api.Assertions.*;

import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.Util;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Base64;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** Starting, signing and uploading through Monitor, as a user runs it, and the rules they rest on. */
class MonitorTest {
	MonitorRun run;

	@BeforeEach
	void setUp() throws Exception {
		run = new MonitorRun();
	}

	@Test
	void startWritesTheCompanyFolderAndHonoursTheLock() throws Exception {
		String out = run.monitor();
		// The output must not echo the certificate, matched by its first 40 characters, or the
		// text dtetest.
		assertFalse(out.contains(((String) run.db.run("SELECT CERTIF FROM FDTECERT")).substring(0, 40)));
		assertFalse(out.contains("dtetest"));
		// One plain start must write each of these under conf/01, 01 being the company code.
		for (String f : new String[] {"dte.properties", "dtekeystore.jks", "conf.properties", "instancia.properties", "log.properties", "log/dte.log"})
			assertTrue(new File(run.conf + "/01/" + f).exists(), f);
		int idpet = run.peticion(10, "IDDTE", 1);
		// While this process holds an OS lock on runmonitor.lock, a second Monitor must print Otra
		// instancia and build no envelope for the queued request; try-with-resources releases the
		// lock afterwards.
		try (RandomAccessFile f = new RandomAccessFile(run.conf + "/01/runmonitor.lock", "rw"); FileLock lock = f.getChannel().lock()) {
			assertTrue(run.monitor().contains("Otra instancia"));
		}
		assertNull(run.db.run("SELECT IDSOBE FROM FMAESOBE WHERE IDPET=?", idpet));
	}

	@Test
	void signsOneDocumentWithItsStampAndBarcode() throws Exception {
		Object iddte = run.firma(1);
		String xml = (String) run.db.run("SELECT XML FROM FMAEDTE WHERE IDDTE=?", iddte);
		assertTrue(XmldSig.verify(Util.generaDOM(xml)));
		assertFalse(Util.get(xml, "FRMT").isEmpty());
		assertFalse(Util.get(xml, "TSTED").isEmpty());
		// Database.getPDF answers the barcode image Base64-encoded; ZXing must read back a TED
		// starting with the emitter's RUT.
		BufferedImage timbre = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(Database.getPDF("" + iddte))));
		Result r = new PDF417Reader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(timbre))));
		assertTrue(r.getText().startsWith("<TED version=\"1.0\"><DD><RE>76123456-0</RE>"), r.getText());
	}

	@Test
	void documentWhoseStampCannotBeSignedIsNotStored() throws Exception {
		// Without FFOLIOS rows the stamp cannot be signed, so no FMAEDTE row exists and firma
		// answers null.
		run.db.run("DELETE FROM FFOLIOS");
		assertNull(run.firma(1));
	}

	/** The stamp's DD is signed as Util.format writes it: well-formed, with its special characters escaped. */
	@Test
	void formatKeepsSpecialCharactersEscaped() throws Exception {
		String dd = Util.format("<DD><RSR a=\"1 &quot;2&quot;\">A &amp; B &lt;C&gt;</RSR></DD>");
		assertEquals("<DD><RSR a=\"1 &quot;2&quot;\">A &amp; B &lt;C&gt;</RSR></DD>", dd);
	}

	/** Sends the request and answers the signed envelope, after checking its signature and track id. */
	Document envia(int kopet, String detalle, Object id, String raiz) throws Exception {
		int idpet = run.peticion(kopet, detalle, id);
		run.monitor();
		String sobre = (String) run.db.run("SELECT XML FROM FMAESOBE WHERE IDPET=?", idpet);
		Document doc = Util.generaDOM(sobre);
		assertEquals(raiz, doc.getDocumentElement().getLocalName());
		assertTrue(XmldSig.verify(doc));
		assertNotNull(run.db.run("SELECT IDENVIO FROM FMAERESE, FMAESOBE WHERE FMAERESE.IDSOBE=FMAESOBE.IDSOBE AND IDPET=? AND STATUS='0'", idpet));
		return doc;
	}

	@Test
	void sendsADteEnvelope() throws Exception {
		// KOPET 10 with factura 1 gives EnvioDTE; KOPET 110 with document 2 gives EnvioBOLETA.
		envia(10, "IDDTE", run.firma(1), "EnvioDTE");
	}

	@Test
	void sendsABoletaEnvelope() throws Exception {
		envia(110, "IDDTE", run.firma(2), "EnvioBOLETA");
	}

	@Test
	void sendsABook() throws Exception {
		// Book requests use an IDLIBRO detail: KOPET 20 with book 1 gives LibroCompraVenta, and
		// KOPET 50 with book 2 an AEC.
		envia(20, "IDLIBRO", 1, "LibroCompraVenta");
	}

	@Test
	void sendsACessionWithItsThreeSignatures() throws Exception {
		Document doc = envia(50, "IDLIBRO", 2, "AEC");
		assertEquals(3, doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").getLength());
	}

	/** Points the program at a tax service that does not answer, or back at the stand-in. */
	void siiServer(String server, int minutos) throws Exception {
		// minutos pushes ULTMODIF ahead so the value counts as newer than the copy in the conf
		// folder; a later call passes a larger number to win again.
		run.db.run("UPDATE FDTECONF SET VALOR=?, ULTMODIF=DATEADD(MINUTE,?,GETDATE()) WHERE CAMPO='sii.server'", server, minutos);
	}

	@Test
	void failedUploadIsRetriedUntilTheAttemptsAreUsedUpThenAlerts() throws Exception {
		// With one attempt allowed, the first run fails and records INTENTOS 0 without mail, and
		// the second uses the attempt (INTENTOS 1) and alerts once. The third builds no new
		// envelope, so the count stays at 2.
		run.db.run("UPDATE FDTECONF SET VALOR='1' WHERE CAMPO='retry.intentos'");
		siiServer("localhost:1", 1);
		int idpet = run.peticion(10, "IDDTE", run.firma(1));
		run.monitor();
		assertEquals(0, run.db.run("SELECT INTENTOS FROM FMAEPETR WHERE IDPET=? AND ESTADO=-1", idpet));
		assertEquals(0, MonitorRun.mail.getReceivedMessages().length);
		run.monitor();
		assertEquals(1, run.db.run("SELECT INTENTOS FROM FMAEPETR WHERE IDPET=?", idpet));
		MimeMessage[] alert = MonitorRun.mail.getReceivedMessagesForDomain("alertas@empresa01.cl");
		assertEquals(1, alert.length);
		assertEquals("Sobre no recibido por el SII", alert[0].getSubject());
		run.monitor();
		assertEquals(2L, run.db.run("SELECT COUNT(*) FROM FMAESOBE WHERE IDPET=?", idpet));
	}

	@Test
	void retryThatWorksClosesTheRetryRow() throws Exception {
		siiServer("localhost:1", 1);
		int idpet = run.peticion(10, "IDDTE", run.firma(1));
		run.monitor();
		// Back on the working server, the retry succeeds, setting ESTADO 0 in FMAEPETR and storing
		// a track id.
		siiServer("localhost:" + MonitorRun.sii.getAddress().getPort(), 2);
		run.monitor();
		assertEquals(0, run.db.run("SELECT ESTADO FROM FMAEPETR WHERE IDPET=?", idpet));
		assertNotNull(run.db.run("SELECT IDENVIO FROM FMAERESE WHERE STATUS='0'"));
	}

	@Test
	void setDteCountsItsDocumentsByType() {
		Vector dtes = new Vector();
		for (String td : new String[] {"33", "39", "33"})
			dtes.add("<DTE><TED><DD><TD>" + td + "</TD></DD></TED></DTE>");
		// Types are read from TED/DD/TD: two 33s and one 39 give counts 2 and 1, checked with the
		// line break and indent that toString writes.
		String xml = new SetDTE("1-9", "2-7", "3-5", "2026-01-01", "0", dtes).toString();
		assertTrue(xml.contains("<TpoDTE>33</TpoDTE>\n    <NroDTE>2</NroDTE>"), xml);
		assertTrue(xml.contains("<TpoDTE>39</TpoDTE>\n    <NroDTE>1</NroDTE>"), xml);
	}
}
