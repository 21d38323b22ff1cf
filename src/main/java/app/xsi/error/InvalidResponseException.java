package app.xsi.error;

import com.belrito.android.xsilibrary.core.y;

/**
 * The server answered with an ErrorInfo document, or with a body that could not be parsed.
 */
public class InvalidResponseException extends SearchError {

    private y xsiError;

    public InvalidResponseException() {
        this(new y(-1, "Invalid response"));
    }

    public InvalidResponseException(y xsiError) {
        super(xsiError != null ? xsiError.b() : "Invalid response");
        this.xsiError = xsiError != null ? xsiError : new y(-1, "Invalid response");
    }

    public y getXsiError() {
        return xsiError;
    }

    public y getErrorDetails() {
        return xsiError;
    }

    public y a() {
        return xsiError;
    }
}
