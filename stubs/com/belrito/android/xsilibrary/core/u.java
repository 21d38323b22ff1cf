// Stand-in for the maker's XSI model library: the directory a user search runs against; c() is the URL segment after the users path.
package com.belrito.android.xsilibrary.core;

public enum u {
    ENTERPRISE("Enterprise"),
    GROUP("Group"),
    ENTERPRISE_COMMON("EnterpriseCommon"),
    GROUP_COMMON("GroupCommon"),
    PERSONAL("Personal");

    private final String segment;

    u(String segment) {
        this.segment = segment;
    }

    public String c() {
        return segment;
    }
}
