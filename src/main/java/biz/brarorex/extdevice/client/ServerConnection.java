package biz.brarorex.extdevice.client;

/**
 * The connection to the server.
 */
public class ServerConnection {

    /**
     * Thrown when the server can't be reached.
     */
    public static class ConnectionException extends Exception {

        private static final long serialVersionUID = 1L;

        public ConnectionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
