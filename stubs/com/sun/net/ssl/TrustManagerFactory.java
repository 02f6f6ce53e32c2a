/*
 * Stand-in for JDK 1.4's com.sun.net.ssl.TrustManagerFactory, which no current JDK ships: it hands on to
 * javax.net.ssl.TrustManagerFactory and offers its X509 trust managers in the old form.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class TrustManagerFactory {

    private final javax.net.ssl.TrustManagerFactory _factory;

    private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
        _factory = factory;
    }

    /**
     * This stub always gives SunX509, whereas the JDK 1.4 class reads the
     * sun.ssl.trustmanager.type security property and falls back to SunX509 only when that
     * property is unset.
     */
    public static String getDefaultAlgorithm() {
        return "SunX509";
    }

    public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore ks) throws KeyStoreException {
        _factory.init(ks);
    }

    public TrustManager[] getTrustManagers() {
        javax.net.ssl.TrustManager[] trustManagers = _factory.getTrustManagers();
        TrustManager[] result = new TrustManager[trustManagers.length];
        for (int i = 0; i < trustManagers.length; i++) {
            result[i] = new X509TrustManagerAdapter((javax.net.ssl.X509TrustManager) trustManagers[i]);
        }
        return result;
    }

    private static class X509TrustManagerAdapter implements X509TrustManager {
        private final javax.net.ssl.X509TrustManager _tm;

        X509TrustManagerAdapter(javax.net.ssl.X509TrustManager tm) {
            _tm = tm;
        }

        public boolean isClientTrusted(X509Certificate[] chain) {
            try {
                _tm.checkClientTrusted(chain, "UNKNOWN");
                return true;
            } catch (CertificateException e) {
                return false;
            }
        }

        public boolean isServerTrusted(X509Certificate[] chain) {
            try {
                _tm.checkServerTrusted(chain, "UNKNOWN");
                return true;
            } catch (CertificateException e) {
                return false;
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            return _tm.getAcceptedIssuers();
        }
    }
}
