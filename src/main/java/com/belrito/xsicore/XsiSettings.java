package com.belrito.xsicore;

import java.io.Serializable;

/**
 * This class represents XSI settings.
 *
 */
public class XsiSettings implements Serializable
{
    /**
     * Used only by setXsiDomain to build the default scheme prefix.
     */
    private static final String HTTPS = "https";
    private static final String PREFIX = "://";

    /**
     * Values for setAuthentication. Basic (0) is the default, and the setter stores any int
     * without checking it against 0 to 3.
     */
    public static final int AUTHENTICATION_BASIC = 0;
    public static final int AUTHENTICATION_DIGEST = 1;
    public static final int AUTHENTICATION_TOKEN = 2;
    public static final int AUTHENTICATION_DEVICE_TOKEN = 3;

    private String m_broadworksProtocolVersion;
	private String m_userName;
    private String m_password;
    
    private String m_xsiDomain;
    /**
     * Both default paths have a leading and a trailing slash. Their setters store values exactly
     * as given, with no slash handling, and null replaces the default.
     */
    private String m_xsiActionsPath = "/com.belrito.xsi-actions/";
    private String m_xsiEventsPath = "/com.belrito.xsi-events/";
    
    /**
     * Defaults apply until the setters change them. The setters accept any int, including zero or
     * negative values.
     */
    private int m_requestTimeout = 30000;
    private int m_heartbeatTimeout = 7000;
    private String m_sslVerificationName;
    private String m_userAgent;

    /**
     * Defaults to false; only setIgnoreSslErrors changes it.
     */
    private boolean m_ignoreSslErrors = false;
    private int m_authentication = AUTHENTICATION_BASIC;

    /**
     * Gets the HTTP authentication option.
     * 
     * The following options are supported: Basic, Digest, Token or Device Token.
     * 
     * @return Returns one of the AUTHENTICATION_x constants.
     */
    public int getAuthentication()
    {
        return m_authentication;
    }

    /**
     * Gets the Broadworks Protocol Version as a String. This is version number
     * including both major and minor number, i.e. "1.13".
     * 
     * @return                  the Broadworks protocol version
     * @see                     {@link IXsi#setBroadworksProtocolVersion(String)}
     */
    public String getBroadworksProtocolVersion()
    {
        return m_broadworksProtocolVersion;
    }

    /**
     * Gets the heartbeat timeout between each event channel
     * heartbeat.
     * 
     * @return                  the heartbeat timeout
     * @see                     {@link IXsi#setHeartbeatTimeout(int)}
     */
    public int getHeartbeatTimeout()
    {
        return m_heartbeatTimeout;
    }

    /**
     * Returns ignoreSslErrors flag
     * 
     * @return boolean
     */
    public boolean getIgnoreSslErrors()
    {
        return m_ignoreSslErrors;
    }

    /**
     * Gets the password of the XSI user. 
     * 
     * @return                  the password of the XSI user
     * @see                     {@link IXsi#setPassword(String)}                                       
     */
    public String getPassword()
    {
        return m_password;
    }

    /**
     * Gets the request timeout period between XSI requests
     * 
     * @return                  the request timeout between XSI requests
     * @see                     {@link IXsi#setRequestTimeout(int)}
     */
    public int getRequestTimeout()
    {
        return m_requestTimeout;
    }

    /**
     * Returns SSL verification dns name
     * 
     * @return A string representing the SSL verication name
     */
    public String getSslVerificationName()
    {
        return m_sslVerificationName;
    }

    /**
     * Gets the user agent property for this XSI subscriber
     * 
     * @return                  the user agent of the XSI subscriber
     * @see                     {@link IXsi#setBWKSUserAgent(IBWKSCall, String)}
     */
    public String getUserAgent()
    {
        return m_userAgent;
    }

    /**
     * Gets the username of the XSI user.
     * 
     * @return                  the username of the XSI user
     * @see                     {@link IXsi#setUserName(String)}
     */
    public String getUserName()
    {
        return m_userName;
    }

    /**
     * Gets the XSI actions path as a URL. <br/>
     * 
     * Default value is: '/com.belrito.xsi-actions/'.
     * 
     * @return                  the XSI actions path as a URL
     * @see                     {@link IXsi#setXsiActionsPath(String)}
     */
    public String getXsiActionsPath()
    {
        return m_xsiActionsPath;
    }

    /**
     * Gets the hostname (&lt;host&gt;:&lt;port&gt;) of the HTTP server 
     * known as the XSP.
     * 
     * @return                  the hostname of the XSP
     * @see                     {@link IXsi#setXsiDomain(String)}
     */
    public String getXsiDomain()
    {
        return m_xsiDomain;
    }

    /**
     * Gets the XSI events path as a URL. Default: "/com.belrito.xsi-events/"
     * 
     * @return                  the XSI events path as a URL
     * @see                     {@link IXsi#setXsiEventsPath(String)}
     */
    public String getXsiEventsPath()
    {
        return m_xsiEventsPath;
    }

    /* (non-Javadoc)
     * @see com.belrito.xsicore.IXsi#setAuthentication(int)
     */
    public void setAuthentication(int authenticationType)
    {
        m_authentication = authenticationType;
    }

    /* (non-Javadoc)
     * @see com.belrito.xsicore.IXsi#setBroadworksProtocolVersion(java.lang.String)
     */
    public void setBroadworksProtocolVersion(String version)
    {
        m_broadworksProtocolVersion = version;
    }

    /* (non-Javadoc)
     * @see com.belrito.xsicore.IXsi#setHeartbeatTimeout(int)
     */
    public void setHeartbeatTimeout(int heartbeatTimeout)
    {
        m_heartbeatTimeout = heartbeatTimeout;
    }

    /**
     * Sets ignoreSslErrors flag
     * 
     * @param ignoreSslErrors boolean
     */
    public void setIgnoreSslErrors(boolean ignoreSslErrors)
    {
        m_ignoreSslErrors = ignoreSslErrors;
    }
    
    /* (non-Javadoc)
	 * @see com.belrito.xsicore.IXsi#setPassword(java.lang.String)
	 */
	public void setPassword(String password)
	{
		this.m_password = password;
	}

    /* (non-Javadoc)
     * @see com.belrito.xsicore.IXsi#setRequestTimeout(int)
     */
    public void setRequestTimeout(int requestTimeout)
    {
        m_requestTimeout = requestTimeout;
    }

    /**
     * Sets SslVerificationName property
     * 
     * @param verificationName A string containing the verification name
     */
    public void setSslVerificationName(String verificationName)
    {
        m_sslVerificationName = verificationName;
    }

    /**
     * Sets the user agent property for this XSI subscriber
     * 
     * @param userAgent The user agent string for this device
     */
    public void setUserAgent(String userAgent)
    {
        m_userAgent = userAgent;
    }

    /* (non-Javadoc)
     * @see com.belrito.xsicore.IXsi#setUserName(java.lang.String)
     */
    public void setUserName(String userName)
    {
        m_userName = userName;
    }

    /* (non-Javadoc)
     * @see com.belrito.xsicore.IXsi#setXsiActionsPath(java.lang.String)
     */
    public void setXsiActionsPath(String actionsPath)
    {
        m_xsiActionsPath = actionsPath;
    }

    /* (non-Javadoc)
     * @see com.belrito.xsicore.IXsi#setXsiDomain(java.lang.String)
     */
    public void setXsiDomain(String domain)
    {
    	if (domain != null)
    	{
        	// contains() looks at the whole string, not only its start, so a "://" later in the
        	// value also stops the https prefix from being added.
        	boolean withPrefix = domain.contains(PREFIX);
        	m_xsiDomain = withPrefix ? domain : HTTPS + PREFIX + domain;
    	}
    	else
    	{
    		// A null domain is stored as null and clears any domain set earlier. It gets no
    		// prefix.
    		m_xsiDomain = domain;
    	}
    }
    
    /* (non-Javadoc)
     * @see com.belrito.xsicore.IXsi#setXsiEventsPath(java.lang.String)
     */
    public void setXsiEventsPath(String eventsPath)
    {
        m_xsiEventsPath = eventsPath;
    }

}
