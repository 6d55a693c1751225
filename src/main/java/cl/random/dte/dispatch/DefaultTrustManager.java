/*
 * Checks X.509 certificate chains, for both client and server, by handing each check to the JVM's
 * default trust manager. That manager is looked up again on every check. Lookup failures surface
 * as CertificateException, so callers only ever see a certificate error. The list of accepted
 * issuers is always empty.
 */
package cl.random.dte.dispatch;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class DefaultTrustManager implements X509TrustManager {

    public X509Certificate[] getAcceptedIssuers() {
        // An empty array means no issuer list is offered to the peer, even though the delegate may
        // trust many.
        return new X509Certificate[0];
    }

    public void checkClientTrusted(X509Certificate[] certs,String authType) throws CertificateException {
        defaultTrustManager().checkClientTrusted(certs, authType);
    }

    public void checkServerTrusted(X509Certificate[] certs,String authType) throws CertificateException {
        defaultTrustManager().checkServerTrusted(certs, authType);
    }

    // Valida contra los certificados de confianza por defecto de la JVM
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            // A new factory is created on every call, so changes to the default trust store are
            // picked up without restarting.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the JVM's default trust store.
            tmf.init((KeyStore) null);
            TrustManager[] managers = tmf.getTrustManagers();
            // The first X509TrustManager the factory returns is used and any later ones are
            // ignored.
            for (int i = 0; i < managers.length; i++) {
                if (managers[i] instanceof X509TrustManager) {
                    return (X509TrustManager) managers[i];
                }
            }
        } catch (GeneralSecurityException e) {
            // Errors such as an unknown algorithm or an unreadable store are rethrown as
            // CertificateException, so the check fails instead of passing.
            throw new CertificateException(e.toString());
        }
        // Reached only when the factory returned no X509TrustManager at all.
        throw new CertificateException("No hay X509TrustManager por defecto");
    }
}
