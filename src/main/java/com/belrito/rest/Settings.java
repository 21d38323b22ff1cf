package com.belrito.rest;

/**
 * Use the <code>Settings</code> object to change settings for the RESTful API Manager.
 */
public class Settings {

	/**
	 * Plain mutable holder handed to the Manager constructor; setters store any value without
	 * checking it against the constants below.
	 */
	private String m_domain;	// The domain name for the FQDN for the server/API
	private String m_password;	// The password for the server/API
	private String m_services;	// The services for the server/API
	private String m_sslVerificationName; // SSL verification name for certificate
	/**
	 * Field initializers may use constants declared further down because those are static
	 * compile-time constants.
	 */
	private int m_serviceDiscoveryType = RESOLVE_BY_NAME; // The service discovery type
	private boolean m_sslEnabled = false; // Whether to use SSL / TLS
	/**
	 * Default 30000 ms, i.e. 30 seconds.
	 */
	private int m_requestTimeout = 30000; // The request timeout value, in milliseconds
	private boolean m_ignoreSslErrors = false; // Whether to ignore SSL / TLS errors
	private boolean m_ipv6Only = false; // Use only IPv6
	private String m_userAgent;	// The user agent value for requests
	private String m_userName;	// The username for the server/API
	private int m_responseType = RESPONSE_TYPE_BY_CONTENT_TYPE; // The content type for responses
	private int m_authentication = AUTHENTICATION_BASIC; // The authentication scheme for the server/API
	private boolean m_reuseConnection = false; // Reuse connections (keep-alive)
	
	/**
	 * Values for setServiceDiscoveryType; the default is RESOLVE_BY_NAME.
	 */
	public static final int RESOLVE_BY_NAME = 0;
	public static final int RESOLVE_BY_SRV = 1;
	public static final int RESOLVE_BY_NAPTR = 2;
	
	/**
	 * Values for setResponseType; the default picks the format from the response's content type.
	 */
	public static final int RESPONSE_TYPE_BY_CONTENT_TYPE = 0;
	public static final int RESPONSE_TYPE_XML = 1;
	public static final int RESPONSE_TYPE_JSON = 2;
	public static final int RESPONSE_TYPE_STRING = 3;
	public static final int RESPONSE_TYPE_RAW_DATA = 4;
	
	/**
	 * Values for setAuthentication; the default is AUTHENTICATION_BASIC.
	 */
	public static final int AUTHENTICATION_BASIC = 0;
	public static final int AUTHENTICATION_DIGEST = 1;
	public static final int AUTHENTICATION_TOKEN = 2;
	public static final int AUTHENTICATION_DEVICE_TOKEN = 3;
	
	/**
	 * Get the authentication method
	 *
	 * @return Returns an integer value representing the authentication method
	 */
	public int getAuthentication() {
		return m_authentication;
	}
	
	/**
	 * Get the domain name of the server
	 *
	 * @return Returns a string containing the domain
	 */
	public String getDomain() {
		return m_domain;
	}
	
	/**
	 * IPv6 only
	 * 
	 * @return Whether to use IPv6 *only*
	 */
	public boolean getIPv6Only() {
		return m_ipv6Only;
	}
	
	/**
	 * Get ignore the error flag from ssl provider
	 * 
	 * @return Whether to ignore SSL provider errors
	 */
	public boolean getIgnoreSslErrors() {
		return m_ignoreSslErrors;
	}
	
	/**
	 * Get the password
	 *
	 * @return Returns a string containing the user's password
	 */
	public String getPassword() {
		return m_password;
	}
	
	/**
	 * Get the request timeout value
	 *
	 * @return Returns a value, in milliseconds, used for a timeout timer
	 */
	public int getRequestTimeout() {
		// Zero or negative values are returned as set; no range is enforced here.
		return m_requestTimeout;
	}
	
	/**
	 * Get responses type
	 *
	 * @return Returns enumeration constants data type response
	 */
	public int getResponseType() {
		return m_responseType;
	}
	
	/**
	 * Reuse connections
	 * 
	 * @return Whether to reuse connections
	 */
	public boolean getReuseConnection() {
		return m_reuseConnection;
	}
	
	/**
         * Service discovery resolution type
         *
         * @return Returns an integer value representing the service discovery mechanism
         *		   to be used when determining the service URI:<br><br>
	 *			   RESOLVE_BY_NAME = 0; resolve by domain name,<br>
	 *			   RESOLVE_BY_SRV = 1; resolve by SRV record,<br>
	 *			   RESOLVE_BY_NAPTR = 2; resolve by NAPTR (U-NAPTR) record.
         */
	public int getServiceDiscoveryType() {
		return m_serviceDiscoveryType;
	}
	
	/**
	 * Get the services value
	 *
	 * @return Returns a string containing the services (or service) configured for the server
	 */
	public String getServices() {
		return m_services;
	}
	
	/**
	 * Get SSL / TLS enabled flag
	 * 
	 * @return Returns a boolean value denoting whether SSL / TLS is enabled
	 */
	public boolean getSslEnabled() {
		return m_sslEnabled;
	}
	
	/**
	 * Get SSL / TLS verification name
	 * 
	 * @return Returns a string value containing the verification name
	 */
	public String getSslVerificationName() {
		return m_sslVerificationName;
	}
	
	/**
	 * Get the user agent string.
	 *
	 * @return Returns the user agent string value
	 */
	public String getUserAgent() {
		return m_userAgent;
	}
	
	/**
	 * Get the user name.
	 *
	 * @return Returns the user name
	 */
	public String getUserName() {
		return m_userName;
	}
	
	/**
	 * Set the authenication method
	 *
	 * @param authentication The authentication method (one of the AUTHENTICATION_* constants)
	 */
	public void setAuthentication(int authentication) {
		// Any int is accepted, including values outside the AUTHENTICATION_* constants.
		this.m_authentication = authentication;
	}
	
	/**
	 * Set the domain FQDN
	 *
	 * @param domain The domain name to set
	 */
	public void setDomain(String domain) {
		this.m_domain = domain;
	}
	
	/**
	 * Set ignore SSL provider errors
	 *
	 * @param ignoreSslErrors Whether to ignore SSL erros returned by ssl provider
	 */
	public void setIgnoreSslErrors(boolean ignoreSslErrors) {
		this.m_ignoreSslErrors = ignoreSslErrors;
	}
	
	/**
	 * Set the user's password
	 *
	 * @param password The string to use for the password
	 */
	public void setPassword(String password) {
		// Stored as given; getPassword returns the same String object.
		this.m_password = password;
	}
	
	/**
	 * Set the request timeout value
	 *
	 * @param requestTimeout A value, in milliseconds, to use for a timeout
	 */
	public void setRequestTimeout(int requestTimeout) {
		this.m_requestTimeout = requestTimeout;
	}

        /**
         * Set the response type
         *
	 * @param responseType The response type to accept (xml/json/others)
         */
        public void setResponseType(int responseType) {
                // Any int is accepted, including values outside the RESPONSE_TYPE_* constants.
                this.m_responseType = responseType;
        }

	/**
	 * Reuse connections
	 * 
	 * @param reuseConnection Whether to reuse connections
	 */
	public void setReuseConnection(boolean reuseConnection) {
		this.m_reuseConnection = reuseConnection;
	}
	
	/**
	 * Set the service discovery type
         *
         * @param serviceDiscoveryType The service discovery type (normal/naptr/srv)
         */
	public void setServiceDiscoveryType(int serviceDiscoveryType) {
                // Any int is accepted, including values outside the RESOLVE_BY_* constants.
                this.m_serviceDiscoveryType = serviceDiscoveryType;
        }
	
	/**
	 * Set the services configured for the server
	 *
	 * @param services The services to set
	 */
	public void setServices(String services) {
		this.m_services = services;
	}
	
	/**
	 * Set SSL / TLS enabled flag
	 *
	 * @param sslEnabled Whether to enable SSL / TLS
	 */
	public void setSslEnabled(boolean sslEnabled) {
		this.m_sslEnabled = sslEnabled;
	}
	
	/**
	 * Set SSL / TLS verification name
	 *
	 * @param sslVerificationName String containing the verification name
	 */
	public void setSslVerificationName(String sslVerificationName) {
		this.m_sslVerificationName = sslVerificationName;
	}
	
	/**
	 * Set the user agent string
	 *
	 * @param userAgent The user agent string value to set
	 */
	public void setUserAgent(String userAgent) {
		this.m_userAgent = userAgent;
	}
	
	/**
	 * Set the user name
	 *
	 * @param userName A string containing the user name
	 */
	public void setUserName(String userName) {
		this.m_userName = userName;
	}
}
