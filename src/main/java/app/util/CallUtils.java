/*
 * Static helpers for the calling UI. They turn subscriber addresses into SIP URIs, take schemes,
 * parameters and hosts off addresses, and format contact names. They also wrap small Android
 * queries, such as the tablet layout, telephony, keyboard and main-thread checks. The address
 * helpers chain together: stripUriScheme feeds getUserPart and stripParameters, and
 * normalizeNumber and getContactIdentity build on those. toSipUri and isLastNameFirst read the
 * CallController singleton's configuration, so it must be set up before they are called.
 */
package app.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.calls.prefs.CallPreferences;
import app.xsi.contacts.ContactInfo;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IUri;
import com.swisscom.businesstelephony.android.R;

import java.util.ArrayList;

public class CallUtils {

    /*
     * Clean up a subscriber settings address into a SIP url.
     */
    public static String toSipUri(String destination) {
        // This is read before the empty check, so even an empty destination needs CallController
        // configured. It supplies the host for any destination that has no '@'.
        final String ACCOUNT_NAME = CallController.getInstance().getUCConfiguration().getAccountName();
        if (TextUtils.isEmpty(destination)) {
            return destination;
        }

        int i = 0;
        // Examples: "sip:a" has no '@' (i is -1) and becomes "sip:a@<account>"; "sip:@x" has an
        // empty user part (i is 4) and gives null; "sip:a@x" is returned unchanged.
        if (destination.startsWith("sip:")) {
            i = destination.indexOf("@");

            if (i == 4) {
                return null;
            } else if (i > 4) {
                return destination;
            }

            return destination + "@" + ACCOUNT_NAME;
        }

        // Same rule as for "sip:", shifted by one for the five-character "sips:" prefix.
        if (destination.startsWith("sips:")) {
            i = destination.indexOf("@");

            if (i == 5) {
                return null;
            } else if (i > 5) {
                return destination;
            }

            return destination + "@" + ACCOUNT_NAME;
        }

        // A bare "a@x" becomes "sip:a@x". An '@' at index 0 does not count here, so "@x" falls
        // through to the number path.
        if (destination.indexOf("@") > 0) {
            return "sip:" + destination;
        }

        // Anything else is treated as a dialed number, so "044 123-45" becomes
        // "sip:04412345@<account>". If stripping leaves nothing, the raw text is used so the
        // result never ends up as "sip:@...".
        String stripped = PhoneNumberUtils.stripSeparators(destination);
        if (TextUtils.isEmpty(stripped)) {
            return "sip:" + destination + "@" + ACCOUNT_NAME;
        }
        return "sip:" + stripped + "@" + ACCOUNT_NAME;
    }

    /**
     * A non-empty display name always wins. Otherwise the first and last names are combined; null
     * parts are treated as empty, and the result is "" when all three parts are empty.
     */
    public static String formatDisplayName(String displayName, String firstName, String lastName, boolean isLastNameFirst,
                                           boolean includeComma) {

        if (displayName == null) displayName = "";
        if (firstName == null) firstName = "";
        if (lastName == null) lastName = "";

        boolean hasDisplayName = !displayName.isEmpty();

        if (hasDisplayName) {
            return displayName;
        } else {
            // If either name is in an East Asian script, the parts are joined last-then-first with
            // no space, whatever the two flags say.
            if (NumberUtils.isSupportedScript(firstName) || NumberUtils.isSupportedScript(lastName)) {
                // Must remove separator
                return lastName + firstName;
            } else {
                boolean hasFirst = !firstName.isEmpty();
                boolean hasLast = !lastName.isEmpty();

                // With first "A" and last "B": last-name-first with a comma gives "B, A",
                // last-name-first without a comma gives "B A", and otherwise "A B". When only one
                // part is set, that part alone is returned.
                if (hasFirst && hasLast) {
                    if (isLastNameFirst) {
                        return includeComma ? lastName + ", " + firstName : lastName + " " + firstName;
                    } else {
                        return firstName + " " + lastName;
                    }
                } else if (hasFirst) {
                    return firstName;
                } else if (hasLast) {
                    return lastName;
                }
            }
        }

        return "";
    }

    /**
     * Below API 21, the color filter is set on the drawable loaded from resources. From API 21 on,
     * a DrawableCompat wrapper is tinted and returned, so callers must use the returned object.
     */
    public static Drawable tintDrawable(Context context, @DrawableRes int drawableRes, @ColorInt int color ) {

        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);

        if (Build.VERSION.SDK_INT < 21) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            return drawable;
        }

        // Wrap the drawable and change its color
        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapDrawable, color);

        return wrapDrawable;
    }

    /**
     * This will convert an array of IUri to strings
     */
    public static String[] toAddressStrings(IUri [] addresses) {
        // Null or empty input gives null, not an empty array.
        if (addresses == null || addresses.length <= 0) {
            return null;
        }
        ArrayList<String> strings = new ArrayList<String>();

        // Full "user@domain" entries are inserted at index 0, so they come out reversed and ahead
        // of partial entries. For example, [a@x, b, c@y] gives ["c@y", "a@x", "b"].
        for (IUri address : addresses) {
            // An entry missing its user or its domain contributes only the user name, which may
            // itself be null or empty, appended at the end.
            if (TextUtils.isEmpty(address.getUserName()) || TextUtils.isEmpty(address.getDomain())) {
                strings.add(address.getUserName());
            } else {
                // Format as string: "user@domain"
                strings.add(0, address.getUserName() + "@" + address.getDomain());
            }
        }

        return strings.toArray(new String[strings.size()]);
    }

    /**
     * This will extract the user portion of an address
     */
    public static String getUserPart(String destination) {
        int index = 0;
        // Null passes through stripUriScheme and comes back null. An '@' at index 0 is not cut, so
        // "@host" stays "@host".
        String extracted = stripUriScheme(destination);
        if (!TextUtils.isEmpty(extracted)) {
            index = extracted.indexOf("@");

            if (index > 0) {
                extracted = extracted.substring(0, index);
            }
        }

        return extracted;
    }

    /**
     * The number as shown: the user part of an address without its scheme and host, so
     * "sip:5551234@host" gives "5551234". Null or empty gives "".
     */
    public static String normalizeNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        // Trimmed first so that a leading space cannot hide the scheme prefix from stripUriScheme.
        String userPart = getUserPart(number.trim());
        return userPart == null ? "" : userPart;
    }

    /**
     * The identity an address names: its user part without scheme, host or parameters, so
     * "sip:*68;user=dialstring@host" gives "*68". Null stays null.
     */
    public static String getContactIdentity(String address) {
        if (TextUtils.isEmpty(address)) {
            return address;
        }
        // Parameters are cut before the user part is taken, so the ';' section goes even when it
        // comes before the '@'.
        return getUserPart(stripParameters(address));
    }

    /**
     * Whether the context runs with the tablet layout; false without a context.
     */
    public static boolean isTablet(Context context) {
        return context != null && context.getResources().getBoolean(R.bool.isTablet);
    }

    /*
     * Get display name from Contact Info
     */
    public static String getDisplayName(ContactInfo info) {
        // info must not be null. The comma form is always requested, so last-name-first order
        // yields "Last, First".
        return formatDisplayName(info.getDisplayName(), info.getFirstName(), info.getLastName(), CallUtils.isLastNameFirst(), true);
    }

    /**
     * This will strip any URI parameters from a destination address.
     */
    public static String stripParameters(String destination) {
        destination = stripUriScheme(destination);
        // Callers must pass non-null: stripUriScheme returns null unchanged, and indexOf would
        // then throw. Only the first ';' counts and one at index 0 is ignored, so "sip:a;x=1"
        // gives "a".
        int index = destination.indexOf(";");
        if (index > 0) {
            return destination.substring(0, index);
        }

        return destination;
    }

    public static boolean hasTelephony(Context context) {
        // Any phone type other than PHONE_TYPE_NONE counts as having telephony.
        TelephonyManager manager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static void hideKeyboard(Context context, View view) {
        if ( context != null && view != null ) {
            InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Only the view's window token is used, so any view attached to the window works.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * @param context Context can't be null
     */
    public static boolean hasArcDeviceManagement(Context context) {
        // Only asks the package manager whether this system feature name is present.
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public static boolean isLastNameFirst() {
    CallPreferences preferences = CallController.getInstance().getUCConfiguration();

    // The order string comes from getNameDisplayOrder when isRecordCalls is true and from
    // getPickupMode otherwise. Only the exact string "last" means last-name-first; null or empty
    // means first-name-first.
    String order = preferences.isRecordCalls() ? CallController.getInstance().getNameDisplayOrder() :
        preferences.getPickupMode();
    return TextUtils.isEmpty(order) ? false : order.equals("last");
  }

  public static boolean isOnMainThread() {
    // A thread without a looper gets null here, so the result is false.
    return Looper.myLooper() == Looper.getMainLooper();
  }

  /**
   * This will strip URI scheme from destination address.
   */
  public static String stripUriScheme(String destination) {
    if (!TextUtils.isEmpty(destination)) {
      // Only one scheme is removed and matching is case-sensitive, so "SIP:a" stays as it is and
      // "sip:tel:1" gives "tel:1". "sips:" never matches the "sip:" test, because its fourth
      // character is 's'.
      if (destination.startsWith("sip:")) {
        destination = destination.replaceFirst("sip:", "");
      } else if (destination.startsWith("sips:")) {
        destination = destination.replaceFirst("sips:", "");
      } else if (destination.startsWith("tel:")) {
        destination = destination.replaceFirst("tel:", "");
      }
    }

    return destination;
  }

  public static int getDimensionPixelSize(Context context, int resourceId) {
    // getDimensionPixelOffset truncates the scaled dimension to an int instead of rounding it.
    return context.getResources().getDimensionPixelOffset(resourceId);
  }
}
