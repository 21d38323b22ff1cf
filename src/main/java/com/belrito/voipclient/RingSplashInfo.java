package com.belrito.voipclient;

/**
 * RingSplashInfo stores information about a received ring splash.
 * 
 */
public class RingSplashInfo
{
    private boolean m_privacy;
    private String m_from;
    private String m_passertedIdentity;
    private IUri m_callingNumber;
    private String m_user;
    
    
    /**
     * The argument order differs from the field order: user first, then privacy, from, P-Asserted
     * identity and calling number. Fields are set only here and have no setters, so an instance
     * never changes after construction.
     */
    public RingSplashInfo(String user, boolean privacy, String from, String passertedIdentity, IUri callingNumber)
    {
        m_user = user;
        m_privacy = privacy;
        m_from = from;
        m_passertedIdentity = passertedIdentity;
        m_callingNumber = callingNumber;
    }
        
    /**
     * Gets the Calling Number.
     * 
     * @return the Calling Number
     */
    public IUri getCallingNumber()
    {
        return m_callingNumber;
    }

    /**
     * Gets the FROM field info.
     * 
     * @return the FROM field info
     */
    public String getFrom() 
    {
        return m_from;
    }

    /**
     * Gets the P Asserted header field info.
     * 
     * @return the P-Asserted header field info
     */
    public String getPAssertedIdentity() 
    {
        return m_passertedIdentity;
    }

    /**
     * Gets the Privacy.
     * 
     * @return the privacy info
     */
    public boolean getPrivacy() 
    {
        return m_privacy;
    }

    /**
     * Gets the User ID.
     * 
     * @return the User ID field info
     */
    public String getUser() 
    {
        return m_user;
    }
}
