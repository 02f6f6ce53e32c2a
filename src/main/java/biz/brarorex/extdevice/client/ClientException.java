package biz.brarorex.extdevice.client;

/**
 * An unexpected failure of the client.
 */
public class ClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
