/*
 * Stand-in for the native VoIP/SIP engine behind com.belrito.voipclient: a plain Java engine that
 * answers the app's calls so that call flows run without the native library.
 */
package com.belrito.voipclient;

/**
 * A parsed SIP or tel address: {@code "Name" <sip:user@domain;params>}, {@code sip:user@domain},
 * {@code tel:+15551234} or a bare number.
 */
class VoIPUri implements IUri
{
    private final String displayName;

    private final String userName;

    private final String domain;

    VoIPUri(String displayName, String userName, String domain)
    {
        this.displayName = displayName;
        this.userName = userName;
        this.domain = domain;
    }

    static VoIPUri parse(String address, String defaultDomain)
    {
        if (address == null)
            return null;
        String rest = address.trim();
        if (rest.isEmpty())
            return null;
        String name = null;
        int lt = rest.indexOf('<');
        int gt = rest.lastIndexOf('>');
        if (lt >= 0 && gt > lt)
        {
            name = rest.substring(0, lt).trim();
            if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2)
                name = name.substring(1, name.length() - 1);
            rest = rest.substring(lt + 1, gt);
        }
        String lower = rest.toLowerCase();
        boolean isTel = lower.startsWith("tel:");
        if (lower.startsWith("sips:"))
            rest = rest.substring(5);
        else if (lower.startsWith("sip:") || isTel)
            rest = rest.substring(4);
        int params = rest.indexOf(';');
        if (params >= 0)
            rest = rest.substring(0, params);
        String user = rest;
        String domain = isTel ? null : defaultDomain;
        int at = rest.indexOf('@');
        if (at >= 0)
        {
            user = rest.substring(0, at);
            domain = rest.substring(at + 1);
        }
        return new VoIPUri(name == null || name.isEmpty() ? null : name, user, domain);
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public String getUserName()
    {
        return userName;
    }

    @Override
    public String getDomain()
    {
        return domain;
    }

    @Override
    public String toString()
    {
        return "sip:" + userName + (domain != null ? "@" + domain : "");
    }
}
