/*
 * Thrown when a server response is missing or blank; ResponseParser raises it from readAll and
 * root.
 */
package app.xsi.error;

public class EmptyResponseException extends SearchError {

    public EmptyResponseException() {
        super("The server sent an empty response");
    }

    public EmptyResponseException(String message) {
        super(message);
    }
}
