/*
 * Part of the stand-ins: makes the key stores that the program and the tax-service stand-in need
 * at run time with the JDK's keytool, so that no key is committed.
 */
package standin;

import java.io.File;

public class Keytool {
	/**
	 * Makes a JKS key store at jks holding a new self-signed RSA key pair under alias, both
	 * protected by pass, unless the file is already there. extra are more keytool options.
	 */
	public static File keyPair(File jks, String alias, String pass, String dname, String... extra) throws Exception {
		if (jks.exists()) return jks;
		if (jks.getAbsoluteFile().getParentFile() != null) jks.getAbsoluteFile().getParentFile().mkdirs();
		java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
				System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-storetype", "JKS", "-keystore", jks.getPath(), "-storepass", pass,
				"-keypass", pass, "-alias", alias, "-dname", dname));
		cmd.addAll(java.util.List.of(extra));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("keytool failed for " + jks);
		return jks;
	}
}
