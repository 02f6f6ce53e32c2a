/*
 * Stand-in for JDK 1.4's com.sun.net.ssl.TrustManager, which no current JDK ships.
 */
package com.sun.net.ssl;

public interface TrustManager {
}
