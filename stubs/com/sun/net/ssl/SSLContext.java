/*
 * Stand-in for JDK 1.4's com.sun.net.ssl.SSLContext, which no current JDK ships: it hands on to
 * javax.net.ssl.SSLContext, with the old form's X509 trust managers taken in javax form.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {

    private final javax.net.ssl.SSLContext _context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        _context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    /**
     * In JDK 1.4 this init takes com.sun.net.ssl.KeyManager arrays, but this stub takes
     * javax.net.ssl key managers and passes them straight on.
     */
    public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        javax.net.ssl.TrustManager[] trustManagers = null;
        if (tm != null) {
            trustManagers = new javax.net.ssl.TrustManager[tm.length];
            for (int i = 0; i < tm.length; i++) {
                trustManagers[i] = new X509TrustManagerAdapter((X509TrustManager) tm[i]);
            }
        }
        _context.init(km, trustManagers, random);
    }

    public SSLSocketFactory getSocketFactory() {
        return _context.getSocketFactory();
    }

    private static class X509TrustManagerAdapter implements javax.net.ssl.X509TrustManager {
        private final X509TrustManager _tm;

        X509TrustManagerAdapter(X509TrustManager tm) {
            _tm = tm;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (!_tm.isClientTrusted(chain)) {
                throw new CertificateException("Client certificate is untrusted");
            }
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (!_tm.isServerTrusted(chain)) {
                throw new CertificateException("Server certificate is untrusted");
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            return _tm.getAcceptedIssuers();
        }
    }
}
