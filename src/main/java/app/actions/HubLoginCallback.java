package app.actions;

import sdk.client.core.log.Logger2;

import k.d_2;
import k.f_2;
import k.t;

import org.belrito.iris.datamodel.TokenRegistrar;

/**
 * Responses are handled on the executor. A transport failure is reported directly, and
 * authenticateUser turns it into the "authentication failed" text.
 */
class HubLoginCallback implements f_2<TokenRegistrar> {

    final HubLoginTask loginTask;

    HubLoginCallback(HubLoginTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void D(final d_2<TokenRegistrar> call, final t<TokenRegistrar> response) {

        loginTask.hubManager.executor.execute(new HubLoginResponseTask(this, response));

    }

    @Override
    public void o(final d_2<TokenRegistrar> call, final Throwable t) {
        Logger2.error(HubManager.TAG,"Hub::log retrieveHubToken Failed ", t);

        loginTask.callback.a(new Exception("HubToken is empty"));
    }
}
