/*
 * Stand-in for the native VoIP/SIP engine behind com.belrito.voipclient: a plain Java engine that
 * answers the app's calls so that call flows run without the native library.
 */
package com.belrito.voipclient;

import com.belrito.xsicore.XsiSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BSVoIPConfig
{
    private final String configXml;

    private final String userAgent;

    private final String deviceLinePort;

    private final String uniqueId;

    private final String userName;

    public BSVoIPConfig(String configXml, String userAgent, String deviceLinePort, XsiSettings xsiSettings, String uniqueId)
    {
        this.configXml = configXml != null ? configXml : "";
        this.userAgent = userAgent;
        this.deviceLinePort = deviceLinePort;
        this.uniqueId = uniqueId;
        this.userName = xsiSettings != null ? xsiSettings.getUserName() : null;
    }

    /** The user the client signs in for (its telephony server account). */
    public String getUserName()
    {
        return userName;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    /** An element {@code <push-notifications enabled="true">}. */
    public boolean isVoIPPushNotificationsEnabled()
    {
        return "true".equalsIgnoreCase(findAttribute("push-notifications", "enabled"));
    }

    /** The first {@code <domain>} element, else the domain part of the line/port ("user@domain"). */
    public String getSipDomain()
    {
        String domain = findText("domain");
        if ((domain == null || domain.isEmpty()) && deviceLinePort != null && deviceLinePort.contains("@"))
        {
            domain = deviceLinePort.substring(deviceLinePort.indexOf('@') + 1);
        }
        return domain;
    }

    /** {@code <fac name="Call Park" code="*68"/>} or {@code <fac name="Call Park">*68</fac>}; null when none. */
    public String getFacCode(String featureName)
    {
        if (featureName == null)
            return null;
        Pattern attr = Pattern.compile("<fac\\s+name=\"" + Pattern.quote(featureName) + "\"\\s+code=\"([^\"]*)\"");
        Matcher m = attr.matcher(configXml);
        if (m.find())
            return m.group(1);
        Pattern text = Pattern.compile("<fac\\s+name=\"" + Pattern.quote(featureName) + "\"\\s*>([^<]*)</fac>");
        m = text.matcher(configXml);
        if (m.find())
            return m.group(1).trim();
        return null;
    }

    String findText(String tag)
    {
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>([^<]*)</" + Pattern.quote(tag) + ">").matcher(configXml);
        return m.find() ? m.group(2).trim() : null;
    }

    String findAttribute(String tag, String attribute)
    {
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "\\s[^>]*" + Pattern.quote(attribute) + "=\"([^\"]*)\"").matcher(configXml);
        return m.find() ? m.group(1) : null;
    }
}
