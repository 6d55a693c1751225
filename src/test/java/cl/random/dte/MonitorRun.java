package cl.random.dte;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Sample;
import standin.SiiServer;

/**
 * The program as stubs/run.sh starts it: the tax-service stand-in and GreenMail (standard ports)
 * on this machine, a new database with the schema and the sample company, and Monitor run in a
 * JVM of its own from the tests' working directory (with the tmp/ it expects), with a conf folder
 * of its own.
 */
class MonitorRun {
	static final String EMPRESA = "01", RUT = "76123456-0";
	static final File JKS = new File("sii-standin.jks").getAbsoluteFile();
	static HttpsServer sii;
	static GreenMail mail;
	static int runs;
	final TestDb db = TestDb.create();
	final String conf = "conf" + (++runs);

	MonitorRun() throws Exception {
		if (sii == null) {
			sii = SiiServer.start(0, JKS);
			mail = new GreenMail(new ServerSetup[] {new ServerSetup(25, null, "smtp"), new ServerSetup(143, null, "imap")});
			mail.start();
			mail.setUser("sii@empresa01.cl", "sii@empresa01.cl", "sii");
			mail.setUser("dte@empresa01.cl", "dte@empresa01.cl", "dte");
			org.apache.xml.security.Init.init();
		}
		mail.purgeEmailFromAllMailboxes();
		// an earlier mvn run's folder of the same name may hold settings dated after this database's
		if (new File(conf).exists()) try (java.util.stream.Stream<java.nio.file.Path> old = Files.walk(new File(conf).toPath())) {
			old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		new File(conf + ".out").delete();
		new File("tmp").mkdirs();
		Sample.load(System.getProperty("basedir", "../..") + "/stubs/sample.sql", "localhost:" + sii.getAddress().getPort());
	}

	/** Runs Monitor <conf> 01 [args] as a user runs it; answers what it printed, kept in <conf>.out too. */
	String monitor(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1",
				"-Djavax.net.ssl.trustStore=" + JKS, "-Djavax.net.ssl.trustStorePassword=" + SiiServer.PASS,
				"-cp", System.getProperty("java.class.path"), "cl.random.dte.Monitor", conf, EMPRESA));
		cmd.addAll(List.of(args));
		File out = new File(conf + ".out");
		new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(out)).start().waitFor();
		return Files.readString(out.toPath(), StandardCharsets.ISO_8859_1);
	}

	/** Adds a request as the ERP does: its header and one detail whose column detalle holds id. */
	int peticion(int kopet, String detalle, Object id) throws Exception {
		db.run("INSERT INTO FMAEPETE (KOPET,EMPRESA,RUTEMI,RUTENVI,RUTRECEP,FRESOL,NRESOL) VALUES (?,?,?,?,?,?,?)",
				kopet, EMPRESA, RUT, "11111111-1", "60803000-K", "2026-01-01", 0);
		Object idpet = db.run("SELECT MAX(IDPET) FROM FMAEPETE");
		db.run("INSERT INTO FMAEPETD (IDPET," + detalle + ") VALUES (?,?)", idpet, id);
		return (Integer) idpet;
	}

	/** Stamps and signs the sample document IDDT; answers its IDDTE. */
	Object firma(int iddt) throws Exception {
		monitor("" + iddt);
		return db.run("SELECT IDDTE FROM FMAEDTE WHERE IDDT=?", iddt);
	}
}
