/*
 * Retrofit declarations of the provisioning and directory server's endpoints. The version and
 * reseller lookups and subscriber authentication come back as RxJava streams, while config,
 * subscriber details, directory search and room start are plain Calls that the caller executes or
 * enqueues itself. Endpoints that need it take the authorization value as an argument and send it
 * unchanged in the Authorization header.
 */
package sdk.network.api;

import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.BAMAPIVersion;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.StartMyRoomResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;

import java.util.List;
import java.util.Map;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Provisioning and directory server calls, relative to the discovered server URL (ending in "/").
 * The config reply is XML, everything else JSON.
 */
public interface UcaasApi {

    @GET("version")
    Observable<BAMAPIVersion> getApiVersion();

    /**
     * spCodeOrUser fills the path segment, and brandingVersion goes out as a query parameter.
     */
    @GET("reseller/{code}")
    Observable<DynamicBrandingResponse> getResellerDetails(@Path("code") String spCodeOrUser,
            @Query("brandingVersion") String brandingVersion);

    @POST("subscriber/authenticate")
    Flowable<AuthenticateSubscriberResponse> authenticateSubscriber(@Body AuthenticateSubscriberRequest request);

    /**
     * The body stays raw so that the caller can parse the XML reply itself; deviceType is filled
     * into the path.
     */
    @GET("config/{deviceType}")
    Call<ResponseBody> getConfig(@Path("deviceType") String deviceType, @Header("Authorization") String token);

    /**
     * Posts the request and reads the JSON reply as a list of subscriber records.
     */
    @POST("subscribers")
    Call<List<SubscriberDetailsResponse>> getSubscriberDetails(@Body SubscriberDetailsRequest request,
            @Header("Authorization") String token);

    /**
     * The query values arrive already URL-encoded.
     */
    @GET("directory/{impId}")
    Call<ResponseBody> searchEnterprise(@Path("impId") String impId, @QueryMap(encoded = true) Map<String, String> query,
            @HeaderMap Map<String, String> headers);

    @POST("myroom/start")
    Call<StartMyRoomResponse> startMyRoom(@Body StartMyRoomRequest request, @Header("Authorization") String token);
}
