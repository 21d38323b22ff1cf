package app.http;

import org.belrito.iris.datamodel.HubInfo;
import org.belrito.iris.datamodel.HubLoginInfo;
import org.belrito.iris.datamodel.TokenRegistrar;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Hub server calls, relative to the hub login URL (token) or the hub server URL (heartbeat). JSON
 * bodies.
 */
public interface HubService {

    @POST("token")
    Call<TokenRegistrar> requestHubToken(@Body HubLoginInfo hubLoginInfo);

    @POST("heartbeat")
    Call<ResponseBody> postHeartbeat(@Body HubInfo hubInfo);
}
