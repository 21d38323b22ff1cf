/*
 * Builds request URLs for one user from a server base address, an optional root path and segment
 * strings held in Android resources. The constructor normalizes the base once into three prefixes:
 * serverUrl for paths supplied by AccountInfo and CallLogEntry, prefixUrl for getPathUrl, and the
 * versioned baseUrl for everything else. Most getters go through buildBasePath, which combines
 * baseUrl, the API segment and the encoded user id with a segment, and then add fixed words or
 * query parameters. Search builders return StringBuilder so callers can append more parameters.
 * Segment getters read their resource on every call, so the Context must stay usable for the
 * builder's lifetime.
 */
package app.xsi.url;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.logging.Logger2;
import app.xsi.CallPathCodes;
import app.xsi.calllog.AccountInfo;
import app.xsi.calllog.CallLogEntry;

import com.belrito.android.xsilibrary.core.l;
import com.belrito.android.xsilibrary.core.u;
import com.swisscom.businesstelephony.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class XsiUrlBuilder {
    private static final String TAG = "d";
    private Context context;
    private String baseUrl;
    /**
     * Holds the base up to and including the root path but without the version; only getPathUrl
     * reads it.
     */
    private String prefixUrl;
    private String userId;
    /**
     * Holds the base address, cut before the actions path when that path is present.
     */
    private String serverUrl;

    /**
     * Field order matters: serverUrl is trimmed from the raw base, while baseUrl is rebuilt
     * separately from the untrimmed base. A null base leaves baseUrl and prefixUrl null.
     */
    public XsiUrlBuilder(Context ctx, String userId, String base, String root) {
        this.context = ctx;
        this.userId = userId;
        this.serverUrl = base;

        String rootStr;
        if (TextUtils.isEmpty(root)) {
            rootStr = ctx.getString(R.string.xsi_root_url);
        } else {
            // Forces a leading and a trailing slash, so "xsi" becomes "/xsi/" and "/xsi/" is left
            // unchanged.
            if (!root.startsWith("/")) {
                root = "/" + root;
            }
            if (!root.endsWith("/")) {
                root += "/";
            }
            rootStr = root;
        }

        if (!(serverUrl == null) && serverUrl.contains("/com.belrito.xsi-actions")) {
            this.serverUrl = this.serverUrl.substring(0, this.serverUrl.indexOf("/com.belrito.xsi-actions"));
        }

        this.baseUrl = base;

        if (this.baseUrl != null) {
            if (this.baseUrl.endsWith("/user")) {
                this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length() - 5);
            }

            // The root is appended only if it appears nowhere in the base, so a base that already
            // carries it is not doubled.
            if (!this.baseUrl.contains(rootStr)) {
                this.baseUrl += rootStr;
            }

            this.prefixUrl = this.baseUrl;
            String version = ctx.getString(R.string.xsec_version);
            if (!this.baseUrl.endsWith(version)) {
                this.baseUrl += version;
            }
        }
    }

    /**
     * Used for every search type except ENTERPRISE; the name is matched case-insensitively through
     * the "/i" suffix, and the number with the same encoded term, in OR mode.
     */
    public StringBuilder buildUserSearchUrl(String term, u type, boolean isEnterpriseContext) {
        StringBuilder url = buildBasePath(getUsersSegment());
        url.append(type.c());
        // An empty or lone "*" term yields the bare listing URL with no query.
        if (TextUtils.isEmpty(term) || "*".equals(term)) {
            return url;
        }
        String encodedTerm = encodeSearchTerm(term, isEnterpriseContext);
        url.append("?name=").append(encodedTerm).append("/i");
        url.append("&number=").append(encodedTerm);
        url.append("&searchCriteriaModeOr=true");
        return url;
    }

    private String getRootSegment() {
        return this.context.getString(R.string.root_segment_url);
    }

    private String getServicesSegment() {
        return this.context.getString(R.string.services_url);
    }

    private String getDirectorySegment() {
        return this.context.getString(R.string.directory_url);
    }

    private String getDeviceSegment() {
        return this.context.getString(R.string.device_url);
    }

    private String getUsersSegment() {
        return this.context.getString(R.string.users_url);
    }

    /**
     * Shared prefix for the three location getters; the caller appends an id or nothing.
     */
    private StringBuilder getLocationBasePath() {
        return buildBasePath(getServiceSegment()).append("BroadWorksAnywhere").append("/Location/");
    }

    /**
     * Java always supports UTF-8, so the catch branch, which logs and returns an empty string,
     * only guards the checked exception.
     */
    private String urlEncode(String input) {
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger2.error(TAG, "", e);
        }
        return "";
    }

    private String getCallsSegment() {
        return this.context.getString(R.string.calls_url);
    }

    private String getConferenceSegment() {
        return this.context.getString(R.string.conference_url);
    }

    private String getCallSegment() {
        return this.context.getString(R.string.call_url);
    }

    private String getSubscriberSegment() {
        return this.context.getString(R.string.subscriber_url);
    }

    private String getAccountSegment() {
        return this.context.getString(R.string.account_url);
    }

    private String getServiceSegment() {
        return this.context.getString(R.string.service_url);
    }

    private String getApiSegment() {
        return this.context.getString(R.string.api_url);
    }

    // Exact terms are encoded as given; otherwise the term is wrapped in wildcards.
    private String encodeSearchTerm(String term, boolean isEnterprise) {
        // URLEncoder leaves "*" unchanged, so outside the enterprise context "12*3" first becomes
        // "*123*" and is encoded as "*123*".
        if (isEnterprise) {
            return urlEncode(term);
        }
        return urlEncode("*" + term.replace("*", "") + "*");
    }

    /**
     * Returns a fresh builder each time, so callers may append freely. A null baseUrl is appended
     * as the text "null".
     */
    private StringBuilder buildBasePath(String segment) {
        return new StringBuilder()
                .append(this.baseUrl)
                .append(getApiSegment())
                .append(urlEncode(this.userId))
                .append(segment);
    }

    /**
     * Full enterprise search: the term is matched against name, email, IMP id and user id
     * case-insensitively, ORed together.
     */
    private StringBuilder buildEnterpriseSearch(String term, String sortBy, boolean includeNumbers, boolean isEnterpriseContext) {
        StringBuilder url = buildBasePath(getUsersSegment());
        url.append(u.ENTERPRISE.c());
        if (TextUtils.isEmpty(term) || "*".equals(term)) {
            return url;
        }
        String encodedTerm = encodeSearchTerm(term, isEnterpriseContext);
        url.append("?name=").append(encodedTerm).append("/i");

        // The number, extension and mobile filters are added only when numbers are requested and
        // the encoded term fits 25, 22 and 30 characters respectively, so a 24-character term gets
        // number and mobile but no extension.
        if (includeNumbers && encodedTerm.length() <= 25) {
            url.append("&number=").append(encodedTerm);
        }
        if (includeNumbers && encodedTerm.length() <= 22) {
            url.append("&extension=").append(encodedTerm);
        }
        if (includeNumbers && encodedTerm.length() <= 30) {
            url.append("&mobileNo=").append(encodedTerm);
        }
        url.append("&emailAddress=").append(encodedTerm).append("/i");
        url.append("&impId=").append(encodedTerm).append("/i");
        url.append("&userId=").append(encodedTerm).append("/i");
        url.append("&searchCriteriaModeOr=true");
        // The sort value is appended without encoding, so it must already be URL-safe.
        if (sortBy != null) {
            url.append("&sortColumn=").append(sortBy);
        }
        return url;
    }

    /**
     * Name-only enterprise search. The term must be non-null, because indexOf runs before any
     * empty check.
     */
    private StringBuilder buildNameSearch(String term, boolean isEnterpriseContext) {
        StringBuilder url = buildBasePath(getUsersSegment());
        url.append(u.ENTERPRISE.c());

        // A space splits the term into first and last name.
        int spaceIndex = term.indexOf(' ', 0);
        // "Ann Lee" outside the enterprise context gives firstName "*Ann*" and lastName "*Lee*",
        // both required (OR mode false). The second substring starts at the space, which trim
        // removes.
        if (spaceIndex != -1) {
            String firstName = encodeSearchTerm(term.substring(0, spaceIndex).trim(), isEnterpriseContext);
            String lastName = encodeSearchTerm(term.substring(spaceIndex, term.length()).trim(), isEnterpriseContext);
            url.append("?firstName=").append(firstName).append("/i");
            url.append("&lastName=").append(lastName).append("/i");
            url.append("&searchCriteriaModeOr=false");
        } else {
            // The empty or "*" shortcut applies only to terms without a space, so " " takes the
            // split branch with two empty parts.
            if (TextUtils.isEmpty(term) || "*".equals(term)) {
                return url;
            }
            String encodedTerm = encodeSearchTerm(term, isEnterpriseContext);
            url.append("?firstName=").append(encodedTerm).append("/i");
            url.append("&lastName=").append(encodedTerm).append("/i");
            // Same length limits as the full enterprise search, but applied without an
            // includeNumbers flag.
            if (encodedTerm.length() <= 25) {
                url.append("&number=").append(encodedTerm);
            }
            if (encodedTerm.length() <= 22) {
                url.append("&extension=").append(encodedTerm);
            }
            if (encodedTerm.length() <= 30) {
                url.append("&mobileNo=").append(encodedTerm);
            }
            url.append("&emailAddress=").append(encodedTerm).append("/i");
            url.append("&impId=").append(encodedTerm).append("/i");
            url.append("&userId=").append(encodedTerm).append("/i");
            url.append("&searchCriteriaModeOr=true");
        }
        return url;
    }

    public String getFacUrl() {
        return buildBasePath(getAccountSegment()).append("FAC").toString();
    }

    /**
     * Caller and callee are always sent. A room id and a conference id are mutually exclusive,
     * chosen by isRoom, and a pin is added only with a conference id.
     */
    public String buildCallUrl(String caller, String callee, String roomOrConfId, String pin, boolean isRoom) {
        StringBuilder url = buildBasePath(getConferenceSegment());
        url.append("?callingPartyAddress=").append(urlEncode(caller));
        url.append("&calledPartyAddress=").append(urlEncode(callee));

        if (!TextUtils.isEmpty(roomOrConfId)) {
            if (isRoom) {
                url.append("&roomId=").append(urlEncode(roomOrConfId));
            } else {
                url.append("&conferenceId=").append(urlEncode(roomOrConfId));
                if (!TextUtils.isEmpty(pin)) {
                    url.append("&pin=").append(urlEncode(pin));
                }
            }
        }
        return url.toString();
    }

    public String getLogoutUrl() {
        return buildBasePath("/j_logout").toString();
    }

    public String getMeetMeUrl() {
        return buildBasePath(getServiceSegment()).append("meetmeconference").toString();
    }

    public String getSubscriptionUrl(CallLogEntry entry) {
        return this.serverUrl + entry.getPath();
    }

    public String getAccountUrl(AccountInfo info) {
        return this.serverUrl + info.getPath();
    }

    public String getPathUrl(String path) {
        StringBuilder url = new StringBuilder(this.prefixUrl);
        if (url.toString().endsWith("/")) {
            url.deleteCharAt(url.length() - 1);
        }
        return url.append(path).toString();
    }

    /**
     * Same room and conference handling as buildCallUrl, but with a single address on the call
     * segment.
     */
    public String buildConferenceAddressUrl(String address, String roomOrConfId, String pin, boolean unused, boolean isRoom) {
        StringBuilder url = buildBasePath(getCallSegment());
        url.append("?address=").append(urlEncode(address));

        if (!TextUtils.isEmpty(roomOrConfId)) {
            if (isRoom) {
                url.append("&roomId=").append(urlEncode(roomOrConfId));
            } else {
                url.append("&conferenceId=").append(urlEncode(roomOrConfId));
                if (!TextUtils.isEmpty(pin)) {
                    url.append("&pin=").append(urlEncode(pin));
                }
            }
        }
        return url.toString();
    }

    public String getMessageSummaryUrl() {
        return buildBasePath("/calls/MessageSummary").toString();
    }

    public String getPersonalAssistantUrl() {
        return buildBasePath(getServiceSegment()).append("personalassistant").toString();
    }

    /**
     * Unlike the other searches, an empty or "*" term is not short-circuited, so even an empty
     * number produces a query.
     */
    public StringBuilder buildNumberSearch(String number, u type, boolean isEnterpriseContext) {
        StringBuilder url = buildBasePath(getUsersSegment());
        url.append(type.c());

        String encodedTerm = encodeSearchTerm(number, isEnterpriseContext);
        // An encoded term longer than 22 characters is cut to its first 21, so the extension check
        // below always passes.
        if (encodedTerm.length() > 22) {
            encodedTerm = encodedTerm.substring(0, 21);
        }
        url.append("?number=").append(encodedTerm);
        // Only ENTERPRISE searches also match extension and mobile number in OR mode; other types
        // filter by number alone.
        if (type == u.ENTERPRISE) {
            if (encodedTerm.length() <= 22) {
                url.append("&extension=").append(encodedTerm);
            }
            url.append("&mobileNo=").append(encodedTerm);
            url.append("&searchCriteriaModeOr=true");
        }
        return url;
    }

    public String getAccountBaseUrl() {
        return buildBasePath(getAccountSegment()).toString();
    }

    public String getVoiceMessagesRefreshUrl() {
        return buildBasePath("/VoiceMessagingMessages").append("/").append("Refresh").toString();
    }

    public String getRemoteOfficeUrl() {
        return buildBasePath(getServiceSegment()).append("RemoteOffice").toString();
    }

    public String getServicesUrl() {
        return buildBasePath(getServicesSegment()).toString();
    }

    public String getDetachedServiceUrl(String serviceName) {
        return buildBasePath(getServicesSegment())
                .append("/")
                .append(serviceName)
                .append("?allowDetached=true")
                .toString();
    }

    public String getVoiceMailSettingsUrl() {
        return buildBasePath(getServiceSegment()).append("collaborate").toString();
    }

    /**
     * Skips the API segment and the user id, appending "/versions" directly to the versioned base.
     */
    public String getVersionsUrl() {
        return new StringBuilder(this.baseUrl).append("/versions").toString();
    }

    public String getVoiceMessageUrl(String messageId) {
        StringBuilder url = buildBasePath("/VoiceMessagingMessages");
        // A null id gives the collection URL for all messages.
        if (messageId != null) {
            url.append("/").append(messageId);
        }
        return url.toString();
    }

    public String getDeviceListUrl() {
        return buildBasePath(getSubscriberSegment()).toString();
    }

    public String getPasswordPortalUrl() {
        return buildBasePath(getAccountSegment()).append("Password/Portal").toString();
    }

    public String getDirectoryBaseUrl() {
        return buildBasePath(getDirectorySegment()).toString();
    }

    public String getRootUrl() {
        return buildBasePath(getRootSegment()).toString();
    }

    public String getLocationUrl(String locationId) {
        // Appends the id unencoded, so it must already be URL-safe.
        return getLocationBasePath().append(locationId).toString();
    }

    public String getLocationBaseUrl() {
        return getLocationBasePath().toString();
    }

    public String getLocationPathUrl(String locationId) {
        // Builds the same string as getLocationUrl for the same id.
        return getLocationBasePath().append(locationId).toString();
    }

    public String getAnywhereUrl() {
        return buildBasePath(getServiceSegment()).append("BroadWorksAnywhere").toString();
    }

    public String getMobilityUrl() {
        return buildBasePath(getServiceSegment()).append("BroadWorksMobility").toString();
    }

    public String getMobilityDeviceUrl(String deviceId) {
        return buildBasePath(getServiceSegment())
                .append("BroadWorksMobility")
                .append(this.context.getString(R.string.mobility_url))
                .append(deviceId)
                .toString();
    }

    public String getAnywherePortalUrl() {
        return buildBasePath(getUsersSegment()).append("broadworksanywhereportal").toString();
    }

    public String getCallLogUrl(l localLog) {
        // The prefix depends on y(): the calls segment when true, the root segment otherwise.
        StringBuilder url;
        if (localLog.y()) {
            url = buildBasePath(getCallsSegment());
        } else {
            url = buildBasePath(getRootSegment());
        }

        // F() is checked before B(), so an entry for which both are true maps to "received".
        // Anything else falls to "placed", and j() is appended after a slash.
        if (localLog.F()) {
            url.append("received");
        } else if (localLog.B()) {
            url.append("missed");
        } else {
            url.append("placed");
        }
        return url.append("/").append(localLog.j()).toString();
    }

    public String getCallRecordingUrl() {
        return buildBasePath(getServiceSegment()).append("CallRecording").toString();
    }

    public String getServiceUrl(int serviceId) {
        return buildBasePath(getServiceSegment()).append(CallPathCodes.pathFor(serviceId)).toString();
    }

    public String getServiceRootUrl() {
        return buildBasePath(getServiceSegment()).toString();
    }

    public String getConferenceUrl(AccountInfo info) {
        // Built from serverUrl, not baseUrl, so the account's own path supplies everything after
        // the host part.
        return this.serverUrl + info.getPath() + "/conference";
    }

    /**
     * Unlike the string-built URLs, Uri.Builder encodes both query values itself, so no urlEncode
     * call is needed here.
     */
    public String buildDeviceQueryUrl(String deviceName, String serviceProvider) {
        Uri parsed = Uri.parse(buildBasePath(getDeviceSegment()).toString());
        Uri.Builder builder = parsed.buildUpon();
        builder.appendQueryParameter("deviceName", deviceName);
        builder.appendQueryParameter("deviceLevel", serviceProvider);
        return builder.toString();
    }

    /**
     * ENTERPRISE chooses between the full search and the first/last-name search through
     * useFullSearch; every other type uses the simple name-and-number search, where sortBy and
     * includeNumbers have no effect.
     */
    public StringBuilder buildSearchUrl(String term, String sortBy, boolean includeNumbers, u type,
                                        boolean useFullSearch, boolean isEnterpriseContext) {
        switch (type) {
            case ENTERPRISE:
                if (useFullSearch) {
                    return buildEnterpriseSearch(term, sortBy, includeNumbers, isEnterpriseContext);
                }
                return buildNameSearch(term, isEnterpriseContext);
            default:
                return buildUserSearchUrl(term, type, isEnterpriseContext);
        }
    }

    public String getCallLogTypeUrl(int callType) {
        StringBuilder url = buildBasePath(getCallsSegment());

        // 64, 32 and 128 map to received, missed and placed; any other value returns the calls URL
        // with no category.
        if (64 == callType) {
            url.append("received");
        } else if (32 == callType) {
            url.append("missed");
        } else if (128 == callType) {
            url.append("placed");
        }
        return url.toString();
    }

    public String getUserProfileUrl() {
        return buildBasePath("/profile").toString();
    }

    public String getUserPropertiesUrl() {
        return buildBasePath(getServiceSegment()).append("VoiceMessaging").toString();
    }

    public String getAccessDevicesUrl() {
        return buildBasePath("/profile/Device").toString();
    }

    public String getCallLogListUrl() {
        return buildBasePath("/directories/CallLogs").toString();
    }

    public String getServicesPathUrl() {
        return buildBasePath(getCallsSegment()).toString();
    }

    /**
     * The IMP id is matched case-insensitively, while the user id search below has no "/i" suffix
     * and so matches as given.
     */
    public StringBuilder getImpIdSearchPrefix(String impId) {
        return buildBasePath(getUsersSegment())
                .append(u.ENTERPRISE.c())
                .append("?impId=")
                .append(urlEncode(impId))
                .append("/i");
    }

    public StringBuilder getUserIdSearchPrefix(String userId) {
        return buildBasePath(getUsersSegment())
                .append(u.ENTERPRISE.c())
                .append("?userId=")
                .append(urlEncode(userId));
    }
}
