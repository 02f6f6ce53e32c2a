/*
 * Stand-in for JDK 1.4's com.sun.net.ssl.HttpsURLConnection, which no current JDK ships: it is made over the
 * javax.net.ssl.HttpsURLConnection that a caller opens from an https URL and configures that connection; the
 * caller makes the request through the javax connection.
 */
package com.sun.net.ssl;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class HttpsURLConnection {

    private final javax.net.ssl.HttpsURLConnection _connection;

    public HttpsURLConnection(javax.net.ssl.HttpsURLConnection connection) {
        _connection = connection;
    }

    public void setSSLSocketFactory(SSLSocketFactory factory) {
        _connection.setSSLSocketFactory(factory);
    }

    public void setHostnameVerifier(final HostnameVerifier verifier) {
        _connection.setHostnameVerifier(new javax.net.ssl.HostnameVerifier() {
            public boolean verify(String urlHostname, SSLSession session) {
                return verifier.verify(urlHostname, getCommonName(session));
            }
        });
    }

    private static String getCommonName(SSLSession session) {
        try {
            Certificate[] chain = session.getPeerCertificates();
            List rdns = new LdapName(((X509Certificate) chain[0]).getSubjectX500Principal().getName()).getRdns();
            for (int i = 0; i < rdns.size(); i++) {
                Rdn rdn = (Rdn) rdns.get(i);
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (SSLPeerUnverifiedException e) {
            // no certificate, no name
        } catch (InvalidNameException e) {
            // no name
        }
        return null;
    }
}
