/*
 * Reports an unconfigured client, using a default message unless one is given.
 */
package app.xsi.error;

public class NotReadyException extends SearchError {

    public NotReadyException() {
        super("The XSI client is not configured");
    }

    public NotReadyException(String message) {
        super(message);
    }
}
