package app.ums.network;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers an HTTP 401 challenge with Basic credentials. A request that already carried these
 * credentials and was refused again is given up, so a wrong password does not loop.
 */
public class BasicAuthenticator implements Authenticator {

    private final String credentials;

    public BasicAuthenticator(String username, String password) {
        this.credentials = Credentials.basic(username == null ? "" : username, password == null ? "" : password);
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        if (credentials.equals(response.request().header("Authorization"))) {
            return null;
        }
        return response.request().newBuilder().header("Authorization", credentials).build();
    }
}
