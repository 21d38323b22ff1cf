package app.xsi.error;

/**
 * Base of every failure reported by the XSI client.
 */
public class SearchError extends Exception {

    public SearchError() {
        super();
    }

    public SearchError(String message) {
        super(message);
    }

    public SearchError(String message, Throwable cause) {
        super(message, cause);
    }
}
