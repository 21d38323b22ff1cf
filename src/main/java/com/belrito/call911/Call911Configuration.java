/*
 * Holds settings for a session request as plain mutable properties: the request URL, credentials,
 * user agent, an expiration timeout and a flag for SSL errors. Each value is read and written
 * through its own getter and setter, with no validation or defaults beyond Java's.
 */
package com.belrito.call911;

public class Call911Configuration {
	private String m_sessionRequestURL;
	private String m_username;
	private String m_password;
	private String m_userAgent;
	/**
	 * Stays zero until set; the unit is not fixed anywhere in this class.
	 */
	private int m_expirationTimeout;
	private boolean m_ignoreSslErrors;
	
	public int getExpirationTimeout() {
		return m_expirationTimeout;
	}
	
	public boolean getIgnoreSslErrors() {
		return m_ignoreSslErrors;
	}
	
	public String getPassword() {
		return m_password;
	}
	
	public String getSessionRequestURL() {
		return m_sessionRequestURL;
	}
	
	public String getUserAgent() {
		return m_userAgent;
	}
	
	public String getUsername() {
		return m_username;
	}

	public void setExpirationTimeout(int expirationTimeout) {
		this.m_expirationTimeout = expirationTimeout;
	}
	
	public void setIgnoreSslErrors(boolean ignoreSslErrors) {
		this.m_ignoreSslErrors = ignoreSslErrors;
	}
	
	public void setPassword(String password) {
		this.m_password = password;
	}
	
	public void setSessionRequestURL(String sessionRequestURL) {
		this.m_sessionRequestURL = sessionRequestURL;
	}
	
	public void setUserAgent(String userAgent) {
		this.m_userAgent = userAgent;
	}
	
	public void setUsername(String username) {
		this.m_username = username;
	}
	
	
}
