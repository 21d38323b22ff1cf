package sdk.iris.core.errors;

/**
 * A failure that carries the app's numeric error code (e.g. -4: mobile link on but no device
 * profile), so that the login screen can show the matching message.
 */
public class ErrorCodeException extends Exception {

    private final int code;

    public ErrorCodeException(int code, String message) {
        super(message != null ? message : "error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
