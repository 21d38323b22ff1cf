/*
 * Reports a missing item; the no-argument constructor uses a default message text.
 */
package app.xsi.error;

public class NotFoundException extends SearchError {

    public NotFoundException() {
        super("The item was not found");
    }

    public NotFoundException(String message) {
        super(message);
    }
}
