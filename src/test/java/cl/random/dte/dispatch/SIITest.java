/*
 * Tests the SII client against a local HTTPS server from SiiServer.start. start runs once before
 * every test: it trusts the server's keystore, points Config at conf-sii for company E1, and
 * creates a key pair in dtekeystore.jks. It then writes dte.properties with the server address and
 * passwords before calling init on a new SII. All tests share that client; upload() gets a token,
 * uploads envio, asserts STATUS 0 and answers the track id.
 */
package cl.random.dte.dispatch;

import static org.junit.jupiter.api.Assertions.*;

import cl.random.dte.util.Config;
import cl.random.dte.util.Util;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Keytool;
import standin.SiiServer;

/** The tax-service client against the stand-in (standin.SiiServer) on a free port. */
class SIITest {
	static HttpsServer server;
	static SII sii;

	@BeforeAll
	static void start() throws Exception {
		File jks = new File("sii-standin.jks").getAbsoluteFile();
		// Port 0 lets the system choose a free port; the real port is read back from getAddress
		// for dte.properties.
		server = SiiServer.start(0, jks);
		// Set before any HTTPS call, because the default SSL context reads these properties when
		// it is created.
		System.setProperty("javax.net.ssl.trustStore", jks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", SiiServer.PASS);
		Config.setRandomConf(new File("conf-sii").getAbsolutePath(), "E1");
		// The passwords match those dte.properties names below, so the client can open this key.
		Keytool.keyPair(new File(Config.getRandomConfEmpresa(), "dtekeystore.jks"), "test", "dtetest", "CN=Test");
		Files.writeString(new File(Config.getRandomConfEmpresa(), "dte.properties").toPath(),
				"sii.server=localhost:" + server.getAddress().getPort() + "\ndte.keystore.pass=dtetest\ndte.keystore.key.pass=dtetest\n");
		org.apache.xml.security.Init.init();
		sii = new SII();
		// init runs only after dte.properties exists, so it reads the server address and keystore
		// settings.
		sii.init();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static String dte(int folio) {
		// Only the folio varies: dte(1) matches the document inside envio, while dte(2) matches
		// nothing uploaded.
		return "<DTE version=\"1.0\"><Documento ID=\"F" + folio + "T33\"><Encabezado><IdDoc><TipoDTE>33</TipoDTE><Folio>" + folio
				+ "</Folio><FchEmis>2026-12-01</FchEmis></IdDoc><Emisor><RUTEmisor>76123456-7</RUTEmisor></Emisor><Receptor>"
				+ "<RUTRecep>77777777-7</RUTRecep></Receptor><Totales><MntTotal>1190</MntTotal></Totales></Encabezado></Documento></DTE>";
	}

	static String envio = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><EnvioDTE xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\">"
			+ "<SetDTE ID=\"SetDoc\"><Caratula version=\"1.0\"><RutEmisor>76123456-7</RutEmisor><RutEnvia>11111111-1</RutEnvia>"
			+ "</Caratula>" + dte(1) + "</SetDTE></EnvioDTE>";

	static String upload() {
		String resp = sii.uploadFile(sii.getToken("76123456-7"), envio, "sobre1.xml");
		assertEquals("0", Util.get(resp, "STATUS"), resp);
		return Util.get(resp, "TRACKID");
	}

	@Test
	void getToken() {
		String token = sii.getToken("76123456-7");
		assertNotNull(token);
		// Asking again for the same RUT answers the same token.
		assertEquals(token, sii.getToken("76123456-7"));
	}

	@Test
	void uploadFile() {
		assertTrue(upload().matches("\\d+"));
		// Without a token the upload is refused: STATUS is not 0 and no TRACKID comes back.
		String resp = sii.uploadFile(null, envio, "sobre2.xml");
		assertNotEquals("0", Util.get(resp, "STATUS"), resp);
		assertFalse(resp.contains("TRACKID"), resp);
	}

	@Test
	void getEstadoDTEReceptor() {
		upload();
		String token = sii.getToken("76123456-7");
		// After an upload, folio 1 answers DOK; folio 2 answers another state with a non-empty
		// GLOSA.
		String resp = sii.getEstadoDTEReceptor(token, dte(1), "76123456-7", "77777777-7");
		assertEquals("DOK", Util.get(resp, "ESTADO"), resp);
		resp = sii.getEstadoDTEReceptor(token, dte(2), "76123456-7", "77777777-7");
		assertNotEquals("DOK", Util.get(resp, "ESTADO"), resp);
		assertFalse(Util.get(resp, "GLOSA").isEmpty(), resp);
	}

	@Test
	void getDTECorreo() {
		String trackId = upload();
		String resp = sii.getDTECorreo(sii.getToken("76123456-7"), "76123456-7", trackId);
		assertEquals("0", Util.get(resp, "ESTADO"), resp);
		// A track id that did not come from an upload here must answer an ESTADO other than 0.
		assertNotEquals("0", Util.get(sii.getDTECorreo(sii.getToken("76123456-7"), "76123456-7", "1"), "ESTADO"));
	}
}
