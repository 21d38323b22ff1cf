/*
 * Builds XML request bodies as strings, each starting with the XML declaration and a root element
 * that carries the default namespace. Field values go through element, which leaves out null
 * values entirely and escapes the five XML special characters. Element names, including a root
 * name taken from CallPathCodes, are written as given.
 */
package app.xsi.request;

import app.xsi.CallPathCodes;

import com.belrito.android.xsilibrary.core.b;
import com.belrito.android.xsilibrary.core.c_2;
import com.belrito.android.xsilibrary.core.e_2;
import com.belrito.android.xsilibrary.core.i_2;

/**
 * Builds the XML bodies the XSI client sends. Values are escaped for XML.
 */
public class RequestFactory {

    /**
     * The declaration names UTF-8, so the body has to be sent in that encoding.
     */
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * Starts with a space so it can be appended straight after the root element name.
     */
    private static final String NS = " xmlns=\"http://schema.belrito.com/xsi\"";

    /**
     * Null becomes an empty string, and <, >, &, " and ' become entities: 'A&B' gives 'A&amp;B'.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '&':
                    builder.append("&amp;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                case '\'':
                    builder.append("&apos;");
                    break;
                default:
                    builder.append(ch);
            }
        }
        return builder.toString();
    }

    private static void element(StringBuilder builder, String name, Object value) {
        // A null value leaves the element out instead of writing it empty. Non-null values go
        // through String.valueOf, so Boolean true becomes 'true'; the name itself is not escaped.
        if (value != null) {
            builder.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
        }
    }

    /** A new conference on a bridge, started at date. */
    public String buildCallLogEntryRequest(String callId, String date) {
        // The title holds callId, and a null date leaves out startTime.
        StringBuilder builder = new StringBuilder(HEADER).append("<Conference").append(NS).append('>');
        element(builder, "title", callId);
        element(builder, "startTime", date);
        return builder.append("</Conference>").toString();
    }

    /** An anywhere location; isNew adds the phone number (a POST), otherwise it is an update. */
    public String buildProfileRequest(c_2 location, boolean isNew) {
        StringBuilder builder = new StringBuilder(HEADER).append("<BroadWorksAnywhereLocation").append(NS).append('>');
        // Each value is written only when non-null, so unset fields are left out of the body.
        element(builder, "phoneNumber", location.b());
        element(builder, "description", location.c());
        element(builder, "active", location.a());
        element(builder, "broadworksCallControl", location.e());
        element(builder, "useDiversionInhibitor", location.l());
        element(builder, "answerConfirmationRequired", location.m());
        element(builder, "outboundAlternateNumber", location.d());
        return builder.append("</BroadWorksAnywhereLocation>").toString();
    }

    public String buildRecordingSettingsRequest(b anywhere) {
        StringBuilder builder = new StringBuilder(HEADER).append("<BroadWorksAnywhere").append(NS).append('>');
        element(builder, "alertAllLocationsForClickToDialCalls", anywhere.b());
        return builder.append("</BroadWorksAnywhere>").toString();
    }

    public String buildPreferencesRequest(e_2 mobility, boolean isDesktopLogin) {
        StringBuilder builder = new StringBuilder(HEADER).append("<BroadWorksMobility").append(NS).append('>');
        element(builder, "active", mobility.h());
        element(builder, "phonesToRing", mobility.c());
        element(builder, "mobilePhoneNumber", mobility.a());
        // alertClickToDialCalls is sent only for desktop logins.
        if (isDesktopLogin) {
            element(builder, "alertClickToDialCalls", mobility.b());
        }
        return builder.append("</BroadWorksMobility>").toString();
    }

    public String buildServiceOptionRequest(int serviceType, i_2 option) {
        // The root element name comes from CallPathCodes for the service type, and the closing tag
        // reuses it.
        String name = CallPathCodes.pathFor(serviceType);
        StringBuilder builder = new StringBuilder(HEADER).append('<').append(name).append(NS).append('>');
        element(builder, "active", option.a());
        // Remote office writes its number as remoteOfficeNumber, and every other type writes it as
        // phoneNumber; parseServiceOption reads either name.
        if (serviceType == CallPathCodes.REMOTE_OFFICE) {
            element(builder, "remoteOfficeNumber", option.b());
        } else {
            element(builder, "phoneNumber", option.b());
        }
        return builder.append("</").append(name).append('>').toString();
    }

    public String buildAutoAnswerRequest(boolean autoAnswer) {
        StringBuilder builder = new StringBuilder(HEADER).append("<ServiceSetting").append(NS).append('>');
        // The boolean is boxed and never null, so active is always written.
        element(builder, "active", autoAnswer);
        return builder.append("</ServiceSetting>").toString();
    }

    public String buildAnonymousRejectRequest(boolean anonymousReject) {
        StringBuilder builder = new StringBuilder(HEADER).append("<ServiceSetting").append(NS).append('>');
        element(builder, "active", anonymousReject);
        return builder.append("</ServiceSetting>").toString();
    }

    public String buildNicknameRequest(String firstName, String lastName) {
        // firstName and lastName are wrapped in a details element; with both null, the body holds
        // an empty details element.
        StringBuilder builder = new StringBuilder(HEADER).append("<Profile").append(NS).append("><details>");
        element(builder, "firstName", firstName);
        element(builder, "lastName", lastName);
        return builder.append("</details></Profile>").toString();
    }

    public String buildMarkReadRequest(String date) {
        StringBuilder builder = new StringBuilder(HEADER).append("<Conference").append(NS).append('>');
        // A null date yields a Conference element with no children.
        element(builder, "lastRead", date);
        return builder.append("</Conference>").toString();
    }
}
