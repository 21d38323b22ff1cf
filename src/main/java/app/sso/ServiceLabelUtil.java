/*
 * Maps SSO provider names sent by the server to localized login labels, and drops providers that
 * have no label. getLabel matches the name case-insensitively against nine name strings from
 * resources. filterDisplayable keeps only the providers for which getLabel gives a non-empty
 * label, in their original order.
 */
package app.sso;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.xsi.token.SsoProvider;
import com.swisscom.businesstelephony.android.R;

public class ServiceLabelUtil {

    public static ArrayList<SsoProvider> items = new ArrayList<SsoProvider>();

    /**
     * Returns the services that have a display label.
     */
    public static List<SsoProvider> filterDisplayable(@NonNull final Context context, @NonNull final List<SsoProvider> request) {
        // Always builds a new list; an empty request gives an empty list.
        List<SsoProvider> filtered = new ArrayList<SsoProvider>();

        for (SsoProvider creds : request) {
            String label = getLabel(context, creds);
            if (!TextUtils.isEmpty(label)) {
                filtered.add(creds);
            }
        }
        return filtered;
    }

    /**
     * Returns null both for an empty or null name and for a name that matches none of the resource
     * strings, so callers must check for null. The checks run in the order written, so if two
     * resource strings were equal ignoring case, the earlier one would win.
     */
    public static String getLabel(@NonNull final Context context, @NonNull final SsoProvider creds) {
        String service = creds.getName();

        if (TextUtils.isEmpty(service)) {
            return null;
        }

        if (service.equalsIgnoreCase(context.getString(R.string.login_menu_esso))) {
            return context.getString(R.string.login_qdial);
        } else if (service.equalsIgnoreCase(context.getString(R.string.login_menu_google))) {
            return context.getString(R.string.login_qdial_google);
        } else if (service.equalsIgnoreCase(context.getString(R.string.login_menu_ldap))) {
            return context.getString(R.string.login_qdial_ldap);
        } else if (service.equalsIgnoreCase(context.getString(R.string.login_menu_oauth_saml))) {
            return context.getString(R.string.login_qdial_oauth_saml);
        } else if (service.equalsIgnoreCase(context.getString(R.string.login_menu_saml))) {
            return context.getString(R.string.login_qdial_saml);
        } else if (service.equalsIgnoreCase(context.getString(R.string.login_menu_azure))) {
            return context.getString(R.string.login_qdial_azure);
        } else if (service.equalsIgnoreCase(context.getString(R.string.login_menu_okta))) {
            return context.getString(R.string.login_qdial_okta);
        } else if (service.equalsIgnoreCase(context.getString(R.string.login_menu_onelogin))) {
            return context.getString(R.string.login_qdial_onelogin);
        } else if (service.equalsIgnoreCase(context.getString(R.string.login_menu_forgerock))) {
            return context.getString(R.string.login_qdial_forgerock);
        } else {
            return null;
        }
    }

    /**
     * Unlike getLabel, this has no guard against a null name, so the provider must have one. It is
     * true only for the name that getLabel maps to login_qdial.
     */
    public static boolean isCredentialsOnly(@NonNull final Context context, @NonNull final SsoProvider creds) {
        return creds.getName().equalsIgnoreCase(context.getString(R.string.login_menu_esso));
    }
}
