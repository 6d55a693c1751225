package cl.random.dte.mail;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class DummyTrustManager implements X509TrustManager {
	public DummyTrustManager() {
		super();
	}
	public void checkClientTrusted(X509Certificate[] cert, String s) {
	}
	public void checkServerTrusted(X509Certificate[] cert, String s) {
	}
	public X509Certificate[] getAcceptedIssuers() {
		X509Certificate[] dummy = new X509Certificate[0];
		return dummy;
	}
}
