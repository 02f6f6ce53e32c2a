/*
 * Tests SslHelper against an HTTPS server that the class starts once on a free loopback port,
 * presenting the certificate from the server.p12 test resource. It also uses bare server sockets
 * that never speak TLS. The tests cover port probing (TLS, plain, unknown protocol, closed, and a
 * port whose connects hang), the fingerprint-pinning trust manager on its own, and an HTTPS GET
 * configured through the com.sun.net.ssl connection wrapper. Every test reads the static keyStore
 * and port that startServer sets, so it must run first.
 */
package biz.brarorex.extdevice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SslHelperTest {

    // SHA256 of server.p12's certificate as keytool -list -v shows it
    private static final String FINGERPRINT =
            "F5:C2:9D:5D:0D:52:EA:8B:5F:97:65:45:5E:42:97:EB:3C:CA:6A:11:94:E3:F1:87:0B:9D:71:36:A6:1A:86:BC";
    /**
     * FINGERPRINT contains F, so replacing each F with 0 keeps the format but gives a fingerprint
     * that differs from the certificate's.
     */
    private static final String OTHER_FINGERPRINT = FINGERPRINT.replace('F', '0');

    private static KeyStore keyStore;
    private static HttpsServer server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(SslHelperTest.class.getResourceAsStream("/server.p12"), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // The same password opens both the store and its private key entry, and the key manager
        // needs the key.
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate and checks nothing
        // from clients; null trust managers and random take the defaults.
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back into port after start;
        // backlog 0 means the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Length -1 sends no body, so each GET gets just status 200 and the exchange can
                // close at once.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        port = server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    // a listener that accepts nothing and answers nothing
    private static ServerSocket listen() throws IOException {
        // Port 0 with a backlog of 1, and nothing ever calls accept, so connects only queue until
        // the backlog is full.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @Test
    public void isSslPortTellsTlsFromPlainAndUnknownProtocol() throws Exception {
        ServerSocket plain = listen();
        assertTrue(SslHelper.isSslPort("localhost", port, "TLS", 5000));
        // The plain listener completes the TCP connect but never answers the handshake, so the
        // probe must return false within its 500 ms rather than throw.
        assertFalse(SslHelper.isSslPort("localhost", plain.getLocalPort(), "TLS", 500));
        // An unknown protocol name is expected to give false, not an exception.
        assertFalse(SslHelper.isSslPort("localhost", port, "NO-SUCH-PROTOCOL", 5000));
        plain.close();
    }

    @Test
    public void isSslPortThrowsForClosedPortAndConnectTimeout() throws Exception {
        ServerSocket closed = listen();
        closed.close();
        assertUnreachable(closed.getLocalPort());

        // once the listener's backlog is full, further connects hang
        ServerSocket full = listen();
        // Up to ten 200 ms connects are made until one times out, which shows the queue is full;
        // the sockets stay open to hold their places, and if none times out the assertion is made
        // anyway.
        for (int i = 0; i < 10; i++) {
            try {
                new Socket().connect(full.getLocalSocketAddress(), 200);
            } catch (SocketTimeoutException e) {
                break;
            }
        }
        assertUnreachable(full.getLocalPort());
        full.close();
    }

    private static void assertUnreachable(int unreachablePort) {
        try {
            // The short 300 ms timeout keeps a hanging connect brief; a refusal and a timeout must
            // both surface as ConnectionException rather than a false result.
            SslHelper.isSslPort("localhost", unreachablePort, "TLS", 300);
            fail("expected ConnectionException");
        } catch (ServerConnection.ConnectionException e) {
            // expected
        }
    }

    @Test
    public void pinningTrustManagerComparesFingerprintIgnoringCase() throws Exception {
        X509Certificate[] chain = new X509Certificate[] {
                (X509Certificate) keyStore.getCertificate("server")
        };
        // The lower-cased pin still matches, which shows the comparison ignores case; a blank pin
        // or an unknown digest algorithm must give false instead of throwing.
        assertTrue(SslHelper.createTrustManager("SHA-256", FINGERPRINT.toLowerCase()).isServerTrusted(chain));
        assertFalse(SslHelper.createTrustManager("SHA-256", OTHER_FINGERPRINT).isServerTrusted(chain));
        assertFalse(SslHelper.createTrustManager("SHA-256", " ").isServerTrusted(chain));
        assertFalse(SslHelper.createTrustManager("NO-SUCH-DIGEST", FINGERPRINT).isServerTrusted(chain));
    }

    @Test
    public void configureHttpsAcceptsOnlyThePinnedCertificateForItsHost() throws Exception {
        // Only localhost with the right pin passes both the fingerprint and the name check; either
        // mismatch must make getResponseCode throw IOException.
        assertEquals(200, get("localhost", FINGERPRINT));
        assertRefused("localhost", OTHER_FINGERPRINT);
        // the certificate names localhost, not the address
        assertRefused("127.0.0.1", FINGERPRINT);
    }

    private static void assertRefused(String host, String fingerprint) {
        try {
            get(host, fingerprint);
            fail("expected the connection to be refused");
        } catch (IOException e) {
            // expected
        }
    }

    /**
     * Each call opens a new connection, configures it through the wrapper before any request, and
     * lets getResponseCode perform the handshake and the GET.
     */
    private static int get(String host, String fingerprint) throws IOException {
        URL url = new URL("https://" + host + ":" + port + "/");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        SslHelper.configureHttps(new com.sun.net.ssl.HttpsURLConnection(connection), "TLS",
                SslHelper.createTrustManager("SHA-256", fingerprint));
        return connection.getResponseCode();
    }
}
