// Stand-in for the maker's XSI model library: the server's release and the API versions it offers.
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.List;

public class h_2 {

    private final String release;
    private final List<String> versions;

    public h_2(String release, List<String> versions) {
        this.release = release;
        this.versions = versions != null ? versions : new ArrayList<String>();
    }

    /** The release string, e.g. "22.0". */
    public String a() {
        return release;
    }

    /** The API versions the server offers. */
    public List<String> b() {
        return versions;
    }

    /** The major release number, 0 when unknown. */
    public int c() {
        if (release == null) {
            return 0;
        }
        StringBuilder digits = new StringBuilder();
        for (char ch : release.toCharArray()) {
            if (Character.isDigit(ch)) {
                digits.append(ch);
            } else if (digits.length() > 0) {
                break;
            }
        }
        return digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
    }

    public boolean d(String version) {
        return versions.contains(version);
    }

    /** The stored form, read back by the (String, List) constructor. */
    @Override
    public String toString() {
        return release;
    }

    /** The major release number (same as c()). */
    public int getMajorVersion() {
        return c();
    }
}
