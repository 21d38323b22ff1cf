/*
 * Builds and sends the hub token request, and runs on the hub manager's executor after
 * retrieveHubToken has rebuilt hubService. The request carries the credential user name as both
 * user id and user name, the login token, any previously stored hub token, and the current theme.
 * The call is enqueued with a HubLoginCallback bound to this task, so the response can reach this
 * task's emitter.
 */
package app.actions;

import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Callback;

import org.belrito.iris.datamodel.HubLoginInfo;
import org.belrito.iris.datamodel.TokenRegistrar;
import org.belrito.iris.util.PreferenceUtil;
import io.reactivex.Emitter;

class HubLoginTask implements Runnable {
    final HubManager hubManager;
    final String serverUrl;
    final Emitter callback;
    final String loginToken;

    HubLoginTask(HubManager hubManager, String serverUrl, Emitter callback, String loginToken) {
        this.hubManager = hubManager;
        this.serverUrl = serverUrl;
        this.callback = callback;
        this.loginToken = loginToken;
    }

    @Override
    public void run() {
        Callback<TokenRegistrar> hubApiCallback  = new HubLoginCallback(this);

        HubLoginInfo hubLoginInfo = new HubLoginInfo();
        hubLoginInfo.setUserId(XsiSessionManager.getInstance().getCredentials().getUserName());
        hubLoginInfo.setUserName(XsiSessionManager.getInstance().getCredentials().getUserName());

        hubLoginInfo.setLoginToken(loginToken);
        // When the in-memory token is null or empty, it is loaded from user preferences and kept
        // on the manager, so later getHubToken calls reuse it.
        if(TextUtils.isEmpty(hubManager.cachedHubToken)){
            hubManager.cachedHubToken = PreferenceUtil.getUserString(HubManager.HUB_TOKEN, null);
        }
        // If hubtoken is not empty, add it to the loginInfo
        if(!TextUtils.isEmpty(hubManager.cachedHubToken)){
            hubLoginInfo.setHubToken(hubManager.cachedHubToken);
        }
        hubLoginInfo.setTheme(hubManager.buildThemeConfig());


        Call<TokenRegistrar> tokenRegistrarCall = hubManager.hubService.requestHubToken(hubLoginInfo);

        // Asynchronous: Retrofit delivers the callback on the main thread (see initService), and
        // HubLoginCallback moves the handling back onto the executor.
        tokenRegistrarCall.enqueue(hubApiCallback);
    }



}
