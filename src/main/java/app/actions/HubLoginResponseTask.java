package app.actions;

import android.net.Uri;
import android.text.TextUtils;

import sdk.client.core.log.Logger2;

import java.net.UnknownHostException;

import k.t;

import org.belrito.iris.datamodel.TokenRegistrar;

/**
 * Runs on HubManager's executor.
 */
class HubLoginResponseTask implements Runnable {

    final HubLoginCallback loginCallback;
    final t response;

    HubLoginResponseTask(HubLoginCallback callback, t response) {

        this.loginCallback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        // Values outside 200–299 are reported as UnknownHostException, so authenticateUser shows
        // the "not reachable" text rather than "authentication failed".
        if (response.b() < 200 || response.b() >= 300) {
            Logger2.debug(HubManager.TAG,"Hub Login Token response error : "+response.b());
            loginCallback.loginTask.callback.a(new UnknownHostException("not reachable"));

        } else {

            HubLoginTask loginTask = loginCallback.loginTask;
            // The "set-cookie" value is stored for the login host before the body is checked, so
            // it is kept even when no token arrives.
            String cookieDomain = Uri.parse(loginTask.serverUrl).getHost();

            String cookieValue = response.e().a("set-cookie");

            loginTask.hubManager.setCookie(cookieDomain, cookieValue);
            TokenRegistrar tokenRegistrar = (TokenRegistrar) response.a();
            // A null body or an empty token counts as failure.
            if(tokenRegistrar == null || TextUtils.isEmpty(tokenRegistrar.getToken())) {
                Logger2.debug(HubManager.TAG, "Hub Login Token recevied is empty");

                loginCallback.loginTask.callback.a(new Exception("HubToken is empty"));
                return;
            }

            Logger2.debug(HubManager.TAG,"Hub Login Token recevied successfully");

            loginCallback.loginTask.callback.c(tokenRegistrar);
            loginCallback.loginTask.callback.onComplete();
        }
    }
}
