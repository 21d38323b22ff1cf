/*
 * Declares the messaging server's endpoints as a Retrofit interface, grouped into session and
 * device, messages, contact storage and vCards, presence, and rooms. Retrofit generates the
 * implementation, and each method only builds a Call, which sends nothing until the caller
 * executes or enqueues it and can run only once. Path placeholders are filled from the String
 * arguments, query values from the annotated parameters, and the @Body object becomes the request
 * body.
 */
package app.ums.network;

import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV3;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.CreateRoomResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.MyRoomCallBridgeInfoResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Messaging server REST calls. Paths are relative to the resolved server URL (which ends in "/").
 * udid is the device client id, jid the user's lowercased id. All bodies and replies are JSON.
 */
public interface UmsService {

    /* Session and device */

    @GET("version")
    Call<VersionResponse> getVersion();

    @POST("{version}/devices/{jid}/{udid}")
    Call<RegistrationResponse> registerDevice(@Path("version") String version, @Path("jid") String jid,
            @Path("udid") String udid, @Body DeviceRegistrationRequest request);

    /**
     * No path starts with a slash, so each resolves beneath the base URL's own path; a leading "/"
     * would resolve from the host root instead and drop that path.
     */
    @DELETE("devices/{jid}/{udid}")
    Call<UMSResponse> unregisterDevice(@Path("jid") String jid, @Path("udid") String udid);

    /* Messages */

    @GET("messages/{udid}/changelog")
    Call<MessageResponse> getChangedMessages(@Path("udid") String udid, @Query("since") long since);

    /**
     * Each returned Call sends one request when run; a retry needs clone() on the Call rather than
     * a second execute.
     */
    @POST("messages/{udid}")
    Call<SendMessageResponse> sendMessage(@Path("udid") String udid, @Body SendMessageRequest request);

    /**
     * Read state for a list of messages goes in one PUT body, not one call per message.
     */
    @PUT("messages/{udid}/read")
    Call<UMSResponse> markMessagesRead(@Path("udid") String udid, @Body MessageListRequest request);

    /* Contact storage and vCards */

    @GET("contactstorage")
    Call<ContactStorageResponse> getContactStorage(@Query("since") long since);

    /**
     * Reading contact storage uses only a since timestamp query, while writing addresses the
     * user's jid in the path.
     */
    @PUT("contactstorage/{jid}")
    Call<UMSResponse> setContactStorage(@Path("jid") String jid, @Body SetContactStorageRequest request);

    /**
     * Fetching vCards is a POST so the ids to look up travel in the body; setting one is a PUT
     * keyed by jid.
     */
    @POST("vcards")
    Call<VCardResponse> getVCards(@Body VCardsRequest request);

    @PUT("vcards/{jid}")
    Call<SetVCardResponse> setVCard(@Path("jid") String jid, @Body SetVCardRequest request);

    /* Presence */

    @POST("presence")
    Call<PresenceInfoResponse> getPresenceInfo(@Body PresenceInfoRequest request);

    /**
     * Takes the same request and reply types as getPresenceInfo; only the alertme path differs.
     */
    @POST("presence/alertme")
    Call<PresenceInfoResponse> getPresenceInfoAlertMe(@Body PresenceInfoRequest request);

    /**
     * Presence is published in three forms, unversioned, v3 and v4, each with its own request
     * type, and the delete methods below use the same three prefixes.
     */
    @PUT("presence/{udid}")
    Call<UMSResponse> showPresence(@Path("udid") String udid, @Body ShowPresenceRequest request);

    @PUT("v3/presence/{udid}")
    Call<UMSResponse> showPresenceV3(@Path("udid") String udid, @Body ShowPresenceRequestV3 request);

    @PUT("v4/presence/{udid}")
    Call<UMSResponse> showPresenceV4(@Path("udid") String udid, @Body ShowPresenceRequestV4 request);

    @DELETE("presence/{udid}")
    Call<UMSResponse> deletePresence(@Path("udid") String udid);

    @DELETE("v3/presence/{udid}")
    Call<UMSResponse> deletePresenceV3(@Path("udid") String udid);

    @DELETE("v4/presence/{udid}")
    Call<UMSResponse> deletePresenceV4(@Path("udid") String udid);

    /**
     * Free text and location each have their own subpath under the device's presence, set with PUT
     * and cleared with DELETE; location text has only a PUT.
     */
    @PUT("presence/{udid}/freetext")
    Call<UMSResponse> updateFreeText(@Path("udid") String udid, @Body FreeTextRequest request);

    @DELETE("presence/{udid}/freetext")
    Call<UMSResponse> deleteFreeText(@Path("udid") String udid);

    @PUT("presence/{udid}/location")
    Call<UMSResponse> updateLocation(@Path("udid") String udid, @Body LocationRequest request);

    @PUT("presence/{udid}/locationtext")
    Call<UMSResponse> updateLocationText(@Path("udid") String udid, @Body LocationTextRequest request);

    @DELETE("presence/{udid}/location")
    Call<UMSResponse> deleteLocation(@Path("udid") String udid);

    /**
     * The device id and the watched user's jid are two path segments, and no body is sent.
     */
    @POST("presence/{udid}/subscriptions/{jid}")
    Call<UMSResponse> addPresenceSubscription(@Path("udid") String udid, @Path("jid") String jid);

    @GET("personalassistant/{udid}")
    Call<UMSPersonalAssistantData> getPersonalAssistant(@Path("udid") String udid);

    /**
     * Differs from getPersonalAssistant only by its v2 path prefix and returns the same data type.
     */
    @GET("v2/personalassistant/{udid}")
    Call<UMSPersonalAssistantData> getPersonalAssistantExtended(@Path("udid") String udid);

    /* Rooms */

    @POST("rooms/{udid}")
    Call<CreateRoomResponse> createRoom(@Path("udid") String udid, @Body MUCCreateRoom request);

    /**
     * Returns the raw ResponseBody instead of a parsed type, so the caller has to close it, as
     * OkHttp requires for every body, or the connection is not released.
     */
    @PUT("rooms/config/{roomJid}/{ownerId}")
    Call<ResponseBody> setRoomConfig(@Path("roomJid") String roomJid, @Path("ownerId") String ownerId,
            @Body MUCRoomSetConfig request);

    /**
     * roomId fills the path while roomJid is sent as a query parameter, which Retrofit omits when
     * it is null.
     */
    @GET("rooms/config/{roomId}")
    Call<MUCRoomConfigResponse> getRoomConfiguration(@Path("roomId") String roomId, @Query("roomJid") String roomJid);

    @GET("rooms/{udid}/active")
    Call<MUCRoomListResponse> getActiveRoomList(@Path("udid") String udid);

    @GET("rooms/{udid}/queue")
    Call<MUCQueueResponse> getMucQueue(@Path("udid") String udid);

    /**
     * The participant list is scoped to both the device and the room, like leaveRoom and
     * joinMucRoom.
     */
    @GET("rooms/{udid}/{roomJid}/participants")
    Call<MUCParticipantList> getParticipantList(@Path("udid") String udid, @Path("roomJid") String roomJid);

    /**
     * Leaving is a DELETE on the same udid and roomJid pair used by the participant and join
     * paths.
     */
    @DELETE("rooms/{udid}/{roomJid}")
    Call<UMSResponse> leaveRoom(@Path("udid") String udid, @Path("roomJid") String roomJid);

    @POST("rooms/{udid}/{roomJid}/join")
    Call<UMSResponse> joinMucRoom(@Path("udid") String udid, @Path("roomJid") String roomJid,
            @Body MUCJoinRoomRequest request);

    /**
     * Posts to the guests accept path under the owner id; joinRoomAsGuest posts the same body type
     * to the reject path.
     */
    @POST("rooms/{udid}/{roomJid}/guests/{ownerId}/accept")
    Call<UMSResponse> joinRoom(@Path("udid") String udid, @Path("roomJid") String roomJid,
            @Path("ownerId") String ownerId, @Body MUCGuestRequest request);

    @POST("rooms/{udid}/{roomJid}/guests/{ownerId}/reject")
    Call<UMSResponse> joinRoomAsGuest(@Path("udid") String udid, @Path("roomJid") String roomJid,
            @Path("ownerId") String ownerId, @Body MUCGuestRequest request);

    /**
     * acceptSubscriber and rejectSubscriber differ only in the final path segment and address the
     * room by roomId, not by device id.
     */
    @POST("rooms/subscribers/{roomId}/{ownerId}/{jid}/accept")
    Call<UMSResponse> acceptSubscriber(@Path("roomId") String roomId, @Path("ownerId") String ownerId,
            @Path("jid") String jid, @Body MUCGuestRequest request);

    @POST("rooms/subscribers/{roomId}/{ownerId}/{jid}/reject")
    Call<UMSResponse> rejectSubscriber(@Path("roomId") String roomId, @Path("ownerId") String ownerId,
            @Path("jid") String jid, @Body MUCGuestRequest request);

    /**
     * Authorisation is keyed by room id and owner id and has its own request type.
     */
    @POST("rooms/authorise/{roomId}/{ownerId}")
    Call<UMSResponse> authoriseJoinRoom(@Path("roomId") String roomId, @Path("ownerId") String ownerId,
            @Body AuthoriseMUCJoinRoomRequest request);

    /**
     * Takes no arguments, so nothing in the path or body names the user or the room.
     */
    @GET("myroom/bridge")
    Call<MyRoomCallBridgeInfoResponse> getMyRoomCallBridgeInfo();
}
