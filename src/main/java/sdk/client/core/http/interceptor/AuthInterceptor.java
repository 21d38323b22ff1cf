package sdk.client.core.http.interceptor;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Basic credentials for the hub server, given on its 401 challenge. A second refusal of the same
 * credentials ends the attempt.
 */
public class AuthInterceptor implements Authenticator {

    private final String credentials;

    public AuthInterceptor(String userName, String password) {
        this.credentials = Credentials.basic(userName == null ? "" : userName, password == null ? "" : password);
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        if (credentials.equals(response.request().header("Authorization"))) {
            return null;
        }
        return response.request().newBuilder().header("Authorization", credentials).build();
    }
}
