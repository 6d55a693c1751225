/*
 * Part of the stand-ins: fills a new database with the sample company of stubs/sample.sql, then
 * makes at run time what no committed file may hold: the company's signing key store (FDTECERT,
 * alias test, password dtetest) and, for each sample document, a CAF with its private key
 * (FFOLIOS) placed in the document's stamp (FPASODT). The CAF is signed with its own key, as no
 * tax-service key is at hand.
 * Run from the run folder (odbc.properties): java standin.Sample <sample.sql> <sii.server>
 */
package standin;

import cl.random.dte.Database;
import cl.random.dte.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.h2.tools.RunScript;

public class Sample {
	public static void main(String[] args) throws Exception {
		load(args[0], args[1]);
	}

	public static void load(String sampleSql, String siiServer) throws Exception {
		try (Connection con = Database.getConnection()) {
			RunScript.execute(con, new InputStreamReader(new FileInputStream(sampleSql), StandardCharsets.UTF_8));
			update(con, "INSERT INTO FDTECONF (EMPRESA,CAMPO,VALOR,ACTIVO,ULTMODIF) VALUES ('01','sii.server',?,1,GETDATE())", siiServer);
			File jks = new File("sample-" + System.nanoTime() + ".jks");
			Keytool.keyPair(jks, "test", "dtetest", "CN=Firma Demo, O=Empresa Demo, C=CL");
			update(con, "INSERT INTO FDTECERT (EMPRESA,CERTIF,ACTIVO,FULTMOD) VALUES ('01',?,1,GETDATE())",
					Base64.getEncoder().encodeToString(Files.readAllBytes(jks.toPath())));
			jks.delete();
			ResultSet rs = con.createStatement().executeQuery("SELECT IDDT, XML FROM FPASODT");
			while (rs.next()) {
				String xml = rs.getString(2);
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(1024);
				KeyPair kp = g.generateKeyPair();
				update(con, "INSERT INTO FFOLIOS (RE,TD,RNG_D,RSASK) VALUES (?,?,1,?)", Util.get(xml, "RE"), Util.get(xml, "TD"), pem(kp));
				update(con, "UPDATE FPASODT SET XML=? WHERE IDDT=?",
						xml.replace("<CAF version=\"1.0\"></CAF>", caf(Util.get(xml, "RE"), Util.get(xml, "TD"), kp)), rs.getString(1));
			}
		}
	}

	static void update(Connection con, String sql, String... values) throws Exception {
		PreparedStatement stmt = con.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) stmt.setString(i + 1, values[i]);
		stmt.executeUpdate();
	}

	/** The CAF for folios 1 to 100 of type td: its public key and a signature over DA. */
	static String caf(String re, String td, KeyPair kp) throws Exception {
		RSAPublicKey pk = (RSAPublicKey) kp.getPublic();
		String da = "<DA><RE>" + re + "</RE><RS>EMPRESA DEMO</RS><TD>" + td + "</TD><RNG><D>1</D><H>100</H></RNG>"
				+ "<FA>2026-01-01</FA><RSAPK><M>" + b64(pk.getModulus()) + "</M><E>" + b64(pk.getPublicExponent())
				+ "</E></RSAPK><IDK>100</IDK></DA>";
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(kp.getPrivate());
		s.update(da.getBytes());
		return "<CAF version=\"1.0\">" + da + "<FRMA algoritmo=\"SHA1withRSA\">"
				+ Base64.getEncoder().encodeToString(s.sign()) + "</FRMA></CAF>";
	}

	/** The private key as PEM text of its PKCS#1 form, as FFOLIOS.RSASK holds it. */
	static String pem(KeyPair kp) throws Exception {
		byte[] pkcs1 = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(kp.getPrivate().getEncoded())).getPrivateKey().getEncoded();
		return "-----BEGIN RSA PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pkcs1)
				+ "\n-----END RSA PRIVATE KEY-----\n";
	}

	static String b64(BigInteger n) {
		return Base64.getEncoder().encodeToString(n.toByteArray());
	}
}
