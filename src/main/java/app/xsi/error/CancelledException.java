/*
 * Signals a cancelled request; the no-argument constructor supplies a default message.
 */
package app.xsi.error;

public class CancelledException extends SearchError {

    public CancelledException() {
        super("The request was cancelled");
    }

    public CancelledException(String message) {
        super(message);
    }
}
