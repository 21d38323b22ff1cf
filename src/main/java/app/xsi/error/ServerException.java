package app.xsi.error;

/**
 * The server could not be reached or answered with an HTTP error status.
 */
public class ServerException extends SearchError {

    private int statusCode = -1;

    public ServerException() {
        super("Server error");
    }

    public ServerException(String message) {
        super(message);
    }

    public ServerException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    /** What the server (or the connection) reported. */
    public String getServerMessage() {
        return getMessage();
    }
}
