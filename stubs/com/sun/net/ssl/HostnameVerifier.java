/*
 * Stand-in for JDK 1.4's com.sun.net.ssl.HostnameVerifier, which no current JDK ships.
 */
package com.sun.net.ssl;

public interface HostnameVerifier {

    /*
     * certHostname is the common name (CN) of the server certificate's subject.
     */
    boolean verify(String urlHostname, String certHostname);
}
