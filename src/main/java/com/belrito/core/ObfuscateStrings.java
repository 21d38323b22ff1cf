/*
 * Masks the body of a network name that starts with "WIFI:" or "MOBILE:". It keeps the prefix and
 * the first and last two characters and stars the rest. Any other input, or any failure, comes
 * back unchanged.
 */
package com.belrito.core;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObfuscateStrings {
    
    private static final String TAG = "ObfuscateStrings";
    
    private static final String PREFIX = "(WIFI:|MOBILE:)";
    private static final String BEGIN = "(..)";
    private static final String MIDDLE = "(.*)";
    private static final String END = "(..)";
    
    private static final String OBFUSCATE_NETWORK_NAME_REGEXP = 
        "^"+
        PREFIX +
        BEGIN +
        MIDDLE +
        END;
    
    
    public static String networkName(final String plainNetworkName) {
        try {
            if (!TextUtils.isEmpty(plainNetworkName)) {
                final Pattern pattern = Pattern.compile(OBFUSCATE_NETWORK_NAME_REGEXP);
                Matcher matcher = pattern.matcher(plainNetworkName);
                StringBuilder stringBuffer = new StringBuilder();
                // A match needs at least four characters after the prefix. "WIFI:abcdef" becomes
                // "WIFI:ab**ef", while "WIFI:abc" does not match and is returned whole.
                if (matcher.find()) {
                    stringBuffer.append(matcher.group(1));
                    String middle = matcher.group(3);
                    // With exactly four characters the middle is empty, so the first two are
                    // replaced by "**": "WIFI:abcd" becomes "WIFI:**cd".
                    if(middle.length() == 0) {
                        stringBuffer.append("**");
                    } else {
                        stringBuffer.append(matcher.group(2));
                        stringBuffer.append(middle.replaceAll(".", "*"));
                    }                    
                    stringBuffer.append(matcher.group(4));
                } else {
                    stringBuffer.append(plainNetworkName);
                }
                return stringBuffer.toString();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error while obfuscate network name", e);
        }
        return plainNetworkName;
    }
}
