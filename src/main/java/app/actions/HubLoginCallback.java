package app.actions;

import app.logging.Logger2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.datamodel.TokenRegistrar;

/**
 * Responses are handled on the executor. A transport failure is reported with its cause, so
 * authenticateUser shows the "not reachable" text for an unknown host and the "authentication
 * failed" text otherwise.
 */
class HubLoginCallback implements Callback<TokenRegistrar> {

    final HubLoginTask loginTask;

    HubLoginCallback(HubLoginTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void onResponse(final Call<TokenRegistrar> call, final Response<TokenRegistrar> response) {

        loginTask.hubManager.executor.execute(new HubLoginResponseTask(this, response));

    }

    @Override
    public void onFailure(final Call<TokenRegistrar> call, final Throwable t) {
        Logger2.error(HubManager.TAG,"Hub::log retrieveHubToken Failed ", t);

        loginTask.callback.onError(t instanceof Exception ? (Exception) t : new Exception(t));
    }
}
