/*
 * Gives a device client its SSL helpers: a probe of whether a host and port answer an SSL
 * handshake, a trust manager that falls back to a pinned certificate fingerprint, and setup of an
 * HttpsURLConnection with an SSL context and a host name check. The probe runs from isSslPort to
 * checkSslConnection, which opens a plain socket through connectWithTimeout on a daemon thread and
 * layers an SSLSocket over it. That socket uses a context that accepts any certificate, and the
 * result is judged by the negotiated cipher suite. getSSLContext is shared by the probe and
 * configureHttps, each passing its own trust manager.
 */
package biz.brarorex.extdevice.client;

import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509TrustManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SslHelper {

    /**
     * Shared with PinningTrustManager, which logs its fingerprint comparisons here.
     */
    private static final Logger logger = Logger.getLogger(SslHelper.class);

    /*
     * Checks whether the server uses SSL.
     */
    public static boolean isSslPort(String host, int port, String protocol, int timeout)
            throws ServerConnection.ConnectionException {
        // Security setup failures such as an unknown protocol are logged and fall through to
        // false. Any other exception, such as a connect timeout, a refused connection or an
        // interrupt, becomes a ConnectionException. Handshake failures never reach here because
        // checkSslConnection turns them into false.
        try {
            return checkSslConnection(host, port, protocol, timeout);
        } catch (GeneralSecurityException e) {
            logger.error("Unable to use SSL", e);
        } catch (Exception e) {
            throw new ServerConnection.ConnectionException("Failed to connect to " + host + ":" + port + ".", e);
        }
        return false;
    }

    /**
     * Wraps the platform default X509 trust manager, built from a new key store of the default
     * type, in a PinningTrustManager with the given fingerprint algorithm and pinned fingerprint.
     * Only the first manager the factory returns is used, and any GeneralSecurityException is
     * rethrown as the unchecked ClientException.
     */
    public static PinningTrustManager createTrustManager(final String fingerprintAlgorithm,
            String trustedFingerprint) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            tmf.init(ks);
            return new PinningTrustManager((X509TrustManager) tmf.getTrustManagers()[0], fingerprintAlgorithm,
                    trustedFingerprint);
        } catch (GeneralSecurityException e) {
            throw new ClientException("Failed to create SSL trust manager", e);
        }
    }

    /**
     * Installs a socket factory from a context built with the given protocol and trust manager,
     * plus ServerHostnameVerifier. Any failure is logged at debug level and replaced by an
     * IOException whose message omits the cause, so callers learn only that setup failed.
     */
    public static void configureHttps(HttpsURLConnection connection, String sslProtocol, TrustManager trustManager)
            throws IOException {
        // first create ssl context
        try {
            SSLContext context = getSSLContext(sslProtocol, trustManager);
            // use the context's socket factory and accept only the certificate's host name
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier(new ServerHostnameVerifier());
        } catch (Exception ex) {
            logger.debug("Unable to configure HTTPS", ex);
            throw new IOException("Unable to configure HTTPS");
        }
    }

    /**
     * Creates a context for the named protocol that trusts through only the given manager. The
     * null key managers mean no client certificate is offered, and the null random source leaves
     * the choice to the platform default.
     */
    public static SSLContext getSSLContext(String sslProtocol, TrustManager trustManager)
            throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance(sslProtocol);
        context.init(null, new TrustManager[] {
                trustManager
        }, null);
        return context;
    }

    /**
     * Returns true only when a handshake over a fresh connection completes with a real cipher
     * suite. Both the plain socket and the SSL socket are closed on every path, including
     * exceptions.
     */
    private static boolean checkSslConnection(final String host, final int port, final String protocol,
            final int timeout) throws GeneralSecurityException, InterruptedException, IOException {

        logger.debug("Connecting to " + host + ":" + port + " with protocol " + protocol + "...");

        // The trust-all manager lets the handshake finish whatever certificate the server
        // presents, so the probe tests only whether SSL is spoken.
        SSLContext context = getSSLContext(protocol, new TrustAllTrustManager());
        Socket connection = null;

        try {
            connection = connectWithTimeout(host, port, timeout);
            // The same timeout in milliseconds bounds each read, so a server that accepts the
            // connection but never answers the handshake ends in an IOException instead of
            // blocking.
            connection.setSoTimeout(timeout);

            SSLSocketFactory factory = context.getSocketFactory();
            // Layering over the already connected socket keeps the bounded connect from
            // connectWithTimeout. The true flag makes closing sslConnection close the underlying
            // socket too, so the outer close then repeats on a closed socket, which Socket
            // permits.
            SSLSocket sslConnection = (SSLSocket) factory.createSocket(connection, host, port, true);
            sslConnection.setSoTimeout(timeout);
            try {
                logger.debug("Initiating handshake...");
                sslConnection.startHandshake();
                // A session whose handshake did not complete reports SSL_NULL_WITH_NULL_NULL
                // instead of throwing, so that suite counts as no SSL.
                if (sslConnection.getSession().getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL")) {
                    logger.debug("Connected: " + host + ":" + port + " - SSL cipher suite invalid.");
                    return false;
                } else {
                    logger.debug("Connected: " + host + ":" + port + " - SSL handshake succeeded.");
                    return true;
                }
            } catch (IOException e) {
                logger.debug("Connected: " + host + ":" + port + " - SSL handshake failed: " + e);
                return false;
            } finally {
                sslConnection.close();
            }
        } finally {
            // connection stays null only when connectWithTimeout threw, and that method has
            // already closed any socket it made.
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Returns a connected plain socket, or throws IOException once timeout milliseconds pass or
     * the connect fails. The connecting thread hands back its socket and any Throwable through the
     * two Reference holders, read only after the join.
     */
    private static Socket connectWithTimeout(final String host, final int port, int timeout) throws InterruptedException,
            IOException {
        /*
         * Connect in a separate daemon thread so that the wait for the connection can be bounded by the timeout.
         */
        final Reference throwableReference = new Reference();
        final Reference socketReference = new Reference();

        Thread networkThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Socket socket = new Socket();
                    // The socket is published before connect blocks so that the waiting thread can
                    // close it on timeout.
                    socketReference.value = socket;
                    socket.connect(new InetSocketAddress(host, port));
                } catch (Throwable t) {
                    throwableReference.value = t;
                }
            }

        }, "");
        // As a daemon, a thread stuck in an abandoned connect cannot keep the JVM running.
        networkThread.setDaemon(true);
        networkThread.start();
        // join(0) waits until the thread ends, so a timeout of 0 leaves the connect without this
        // bound.
        networkThread.join(timeout);

        // A thread still alive here means connect is still blocked. For example, with a timeout of
        // 5000, a host that drops packets lands here after about five seconds.
        if (networkThread.isAlive()) {
            /*
             * Still connecting to port; we have a network timeout. Closing the socket ends the connect.
             */
            if (socketReference.value != null) {
                ((Socket) socketReference.value).close();
            }
            throw new IOException("Network timeout after " + timeout + " msec");
        }

        // The socket is closed before rethrowing, so a failed connect leaves no open socket
        // behind.
        if (throwableReference.value != null) {
            if (socketReference.value != null) {
                ((Socket) socketReference.value).close();
            }
            if (throwableReference.value instanceof IOException) {
                /*
                 * Expected "connection refused" and "unknown host" errors and rethrow those.
                 */
                throw (IOException) throwableReference.value;
            }
            /*
             * Unexpected errors.
             */
            Throwable t = (Throwable) throwableReference.value;
            logger.error("Unexpected error from connection: " + t.getMessage(), t);
            // Other throwables, such as the IllegalArgumentException InetSocketAddress throws for
            // an out-of-range port, are reduced to an IOException that carries only the message.
            throw new IOException(t.getMessage());
        }

        // Reached only when the thread ended without a throwable, so the socket has connected.
        return (Socket) socketReference.value;
    }

    /**
     * Accepts a URL host name and a certificate host name only when they are equal ignoring case,
     * so HOST.local passes for host.local.
     */
    private static class ServerHostnameVerifier implements HostnameVerifier {

        public boolean verify(final String urlHostname, final String certHostname) {
            // Accepts only the certificate's host name
            return urlHostname.equalsIgnoreCase(certHostname);
        }
    }

    /**
     * Accepts every client and server chain and lists no accepted issuers; only the SSL probe in
     * checkSslConnection uses it.
     */
    private static class TrustAllTrustManager implements X509TrustManager {
        public boolean isClientTrusted(X509Certificate[] chain) {
            return true;
        }

        public boolean isServerTrusted(X509Certificate[] chain) {
            return true;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Trusts a server chain when the wrapped manager does or, failing that, when the chain's
     * fingerprint equals the pinned one ignoring case. Client checks and accepted issuers go
     * straight to the wrapped manager.
     */
    public static class PinningTrustManager implements X509TrustManager {
        private final X509TrustManager _tm;
        private final String _fingerprintAlgorithm;
        private final String _trustedFingerprint;
        /**
         * Package-visible and set on every server check, trusted or not, so a caller can read the
         * chain that was offered. It holds only the most recent chain.
         */
        X509Certificate[] _untrustedChain = null;

        public PinningTrustManager(final X509TrustManager tm, final String fingerprintAlgorithm,
                String trustedFingerprint) {
            _tm = tm;
            _fingerprintAlgorithm = fingerprintAlgorithm;
            _trustedFingerprint = trustedFingerprint;
        }

        public boolean isClientTrusted(final X509Certificate[] chain) {
            return _tm.isClientTrusted(chain);
        }

        public boolean isServerTrusted(final X509Certificate[] chain) {
            _untrustedChain = chain;

            boolean isTrusted = _tm.isServerTrusted(chain);
            if (!isTrusted) {
                String message = "Server certificate is untrusted";

                // A blank pinned fingerprint, null or whitespace only, turns the fallback off, so
                // the untrusted chain is rejected.
                if (StringUtils.isBlank(_trustedFingerprint)) {
                    logger.debug(message + " - no fingerprint is trusted");
                } else {
                    // DeviceUtils computes the fingerprint from the chain with the configured
                    // algorithm; a blank result also leaves the chain rejected.
                    String fingerprint = DeviceUtils.getFingerprint(_fingerprintAlgorithm, chain);
                    if (StringUtils.isBlank(fingerprint)) {
                        logger.debug(message + " - failed to get fingerprint");
                    } else {
                        isTrusted = StringUtils.equalsIgnoreCase(_trustedFingerprint, fingerprint);
                        if (!isTrusted) {
                            logger.debug(message + " - fingerprint is different to trusted fingerprint");
                            logger.debug(fingerprint + " (server)");
                            logger.debug(_trustedFingerprint + " (trusted)");
                        }
                    }
                }
            }
            return isTrusted;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return _tm.getAcceptedIssuers();
        }
    }
}
