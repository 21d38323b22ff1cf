/*
 * Runs on the hub manager's executor to turn a hub token HTTP response into events on the login
 * task's emitter. A non-2xx status becomes an error. Otherwise the response cookie is stored for
 * the server host, and the token is emitted, or an error if it is missing or empty.
 */
package app.actions;

import android.net.Uri;
import android.text.TextUtils;

import app.logging.Logger2;

import java.net.UnknownHostException;

import retrofit2.Response;

import org.belrito.iris.datamodel.TokenRegistrar;

class HubLoginResponseTask implements Runnable {

    final HubLoginCallback loginCallback;
    final Response response;

    HubLoginResponseTask(HubLoginCallback callback, Response response) {

        this.loginCallback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        // Any status outside 200–299, for example 401, is reported as UnknownHostException, so
        // authenticateUser shows its "not reachable" text for it.
        if (response.code() < 200 || response.code() >= 300) {
            Logger2.debug(HubManager.TAG,"Hub Login Token response error : "+response.code());
            loginCallback.loginTask.callback.onError(new UnknownHostException("not reachable"));

        } else {

            HubLoginTask loginTask = loginCallback.loginTask;
            String cookieDomain = Uri.parse(loginTask.serverUrl).getHost();

            String cookieValue = response.headers().get("set-cookie");

            // The cookie is stored before the body is checked, so a response with an empty token
            // still sets it.
            loginTask.hubManager.setCookie(cookieDomain, cookieValue);
            TokenRegistrar tokenRegistrar = (TokenRegistrar) response.body();
            if(tokenRegistrar == null || TextUtils.isEmpty(tokenRegistrar.getToken())) {
                Logger2.debug(HubManager.TAG, "Hub Login Token recevied is empty");

                loginCallback.loginTask.callback.onError(new Exception("HubToken is empty"));
                return;
            }

            Logger2.debug(HubManager.TAG,"Hub Login Token recevied successfully");

            // onNext precedes onComplete; HubManager.handleTokenResult then persists the token on
            // the main thread.
            loginCallback.loginTask.callback.onNext(tokenRegistrar);
            loginCallback.loginTask.callback.onComplete();
        }
    }
}
