/*
 * Describes one selectable login server: a language tag, a display title, a server URL and host, a
 * login username, and the flag read through isUserDefined. Identity rests on the URL alone,
 * because equals and hashCode look at nothing else. compareTo orders entries for display:
 * "user_defined" entries go last, entries in the device language go first, and the rest sort by
 * language and then by title.
 */
package com.belrito.android.common.login;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.conversation.AppSettings;

import java.util.Locale;

public class LoginEntry implements Comparable<LoginEntry> {

    private String language = "";
    private String title = "";
	private String url = "";
    private String username = "";
    private String host = "";
    private boolean defaultFlag;

    @Override
    public int compareTo(@NonNull LoginEntry other) {
        int returnVal = -1;
        Locale deviceLocale;

        // make user defined entries always last
        if ("user_defined".equalsIgnoreCase(language)) {
            // This branch runs only when this entry is "user_defined". A mixed pair returns at
            // once, while two "user_defined" entries fall through to the equal language comparison
            // and are then ordered by title.
            if (!"user_defined".equalsIgnoreCase(other.language)) {
                return 1;
            }
        } else if ("user_defined".equalsIgnoreCase(other.language)) {
            return -1;
        }

        // On N and later the first locale in the list is the preferred one; older versions have
        // only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceLocale = AppSettings.getInstance().getContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            deviceLocale = AppSettings.getInstance().getContext().getResources().getConfiguration().locale;
        }

        returnVal = language.compareTo(other.language);

        if(returnVal == 0) {

            returnVal = title.compareTo(other.title);

        } else {

            // sort entries in the same language as the device to the top
            boolean deviceLanguage = language.equals(deviceLocale.toString()) || language.startsWith(deviceLocale.getLanguage());
            boolean otherDeviceLanguage = other.language.equals(deviceLocale.toString()) || other.language.startsWith(deviceLocale.getLanguage());
            // A language counts as the device's when it equals the full locale string, such as
            // "en_US", or starts with its language code "en", so "en_GB" matches too. When both or
            // neither match, the plain string result stands, so "de" sorts before "fr" on an en_US
            // device.
            if (deviceLanguage && !otherDeviceLanguage) {
                // On an en_US device, "en".compareTo("de") is positive, but en is put first.
                returnVal = -1;
            } else if (!deviceLanguage && otherDeviceLanguage) {
                returnVal = 1;
            }
        }

        return returnVal;
    }
    
	public String getServerHost() {
        return host;
    }

    public String getName() {
        return language;
    }

	public String getServerUrl() {
		return url;
	}
    
    public String getLabel() {
        return title;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Two entries with the same URL are equal even if their titles or languages differ.
        // LoginListAdapter.indexOfEntry finds entries through this.
        if (obj != null && obj instanceof LoginEntry) {
            LoginEntry entry = (LoginEntry)obj;
            if ((url == null && entry.url == null)
                || (url != null && url.equals(entry.url))) {
                result = true;
            }
        }
        return result;
    }

    public String getLoginUsername() {
        return username;
    }

    public boolean isUserDefined() {
        return defaultFlag;
    }

    public boolean isValid() {
        // Because && binds tighter than ||, a user-defined entry is valid even with empty fields.
        // Any other entry needs title, URL and username all non-empty.
        return isUserDefined() || !TextUtils.isEmpty(title) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(username);
    }

    @Override
    public int hashCode() {
        int code;
        // Equal URLs give equal hashes; a null URL hashes to zero.
        if (url != null) {
            code = url.hashCode();
        } else {
            code = 0;
        }
        return code;
    }

    public void setServerHost(final String host) {
        this.host = host;
    }

    public void setName(final String language) {
        this.language = language;
    }

    public void setServerUrl(String url) {
		this.url = url;
	}

	public void setUserDefined(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public void setLabel(final String title) {
        this.title = title;
    }

    public void setLoginUsername(final String username) {
        this.username = username;
    }

}
