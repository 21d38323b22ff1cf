/*
 * Reports a denied login; the no-argument constructor fills in a default message.
 */
package app.xsi.error;

public class LoginDeniedException extends SearchError {

    public LoginDeniedException() {
        super("The login was denied");
    }

    public LoginDeniedException(String message) {
        super(message);
    }
}
