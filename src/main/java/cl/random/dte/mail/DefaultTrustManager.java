/*
 * Hands client and server certificate checks to the platform's default X509 trust manager,
 * building it afresh on each check, while reporting no accepted issuers of its own.
 */
package cl.random.dte.mail;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DefaultTrustManager implements X509TrustManager {
	public DefaultTrustManager() {
		super();
	}
	public void checkClientTrusted(X509Certificate[] cert, String s) throws CertificateException {
		defaultTrustManager().checkClientTrusted(cert, s);
	}
	public void checkServerTrusted(X509Certificate[] cert, String s) throws CertificateException {
		defaultTrustManager().checkServerTrusted(cert, s);
	}
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
	// Certificates are checked against the JVM's default trust store
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			// Takes the first trust manager the factory returns and casts it, which relies on the
			// default algorithm listing an X509TrustManager first.
			return (X509TrustManager) tmf.getTrustManagers()[0];
		} catch (GeneralSecurityException e) {
			// Setup failures surface as CertificateException, the only checked type the check
			// methods may throw.
			throw new CertificateException(e.toString());
		}
	}
}
