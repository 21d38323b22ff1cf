package com.belrito.rest;

import com.belrito.core.Logger;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * RESTful API Client
 */
public class Manager {

    private static final String TAG = "rest.Manager";
    
    /**
     * HTTP method Options
     */
    public final static int OPTIONS = 0;
    
    /**
     * HTTP method Get
     */
    public final static int GET = 1;

    /**
     * HTTP method Head
     */
    public final static int HEAD = 2;

    /**
     * HTTP method Post
     */
    public final static int POST = 3;

    /**
     * HTTP method Put
     */
    public final static int PUT = 4;

    /**
     * HTTP method Delete
     */
    public final static int DELETE = 5;

    /**
     * HTTP method Trace
     */
    public final static int TRACE = 6;

    /**
     * HTTP method Connect
     */
    public final static int CONNECT = 7;
    
	/**
	 * Static, so one store serves every Manager instance; setCookieStore tells the native side
	 * whether to use it.
	 */
	static CookieStore cookieStore;
    

    
    /**
     * API object instance handle
     */
    private long m_handle;
    
    /**
     * Manager object constructor
     *
     * @param settings setting object
     */
    public Manager(Settings settings) throws Exception{
    	// A false return from native setup becomes an exception, so no instance exists without
    	// native state.
    	if(!initInstance(settings)){
    		throw new Exception("Can't initilize the Manager");
    	}
    }
    
    /**
     * If true the manager uses singleton cookie storage
     * @return true if the shared cookie storage is used
     */
    private static native boolean isUseSharedCookieStorage();
    
    /**
     * If true the current object will use singleton cookie store
     * @param shouldUseSharedStorage
     */
    private static native void setUseSharedCookieStorage(boolean shouldUseSharedStorage);
    
    /**
     * The singleton cookie storage cache.
     * @return the shared cookie store, or null if it is not used
     */
    public static CookieStore getCookieStore() {
    	// Non-null only while native shared-cookie use is on and a store is set.
    	if (isUseSharedCookieStorage() && cookieStore != null) {
    		return cookieStore;
    	} else {
    		return null;
    	}
    }
    
    /**
     * Returns all the cookies that accept for a url
     * @param strUrl the url
     * @return the cookies as "name=value" strings, or null if there are none
     */
    private static String[] getCookiesForUrl(String strUrl) {
    	if (cookieStore == null ) {
    		Logger.d(TAG, "getCookiesForUrl invalid cookieStore");
    	}
    	
    	URI url;
		try {
			// An unparsable URL is logged and yields null rather than an exception.
			url = new URI(strUrl);
		} catch (URISyntaxException e) {
			Logger.d(TAG, "getCookiesForUrl invalid url: "+strUrl);
			return null;
		}
    	List<HttpCookie> cookies = cookieStore.get(url);
    	
    	int countCookies = cookies.size();
    	
    	// No matching cookies yields null, never an empty array. Each cookie is rendered
    	// "name=value", e.g. "sid=42".
    	if (countCookies > 0) {
	    	String retArray[] = new String[countCookies];
	    	int current = 0;
	    	for (HttpCookie header : cookies) {
	    	 retArray[current] = String.format("%s=%s", header.getName(), header.getValue());
	    	 ++current;
	    	}
	    	Logger.d(TAG, String.format("getCookiesForUrl %s return  %d cookies", strUrl, countCookies));
	    	return retArray;
    	}
    	return null;
    }
    
    /**
     * Set new cookie store. If value is null, shared cookie store not be.
     * @param inCookieStore A new cookie store to be set.  
     */
    public static void setCookieStore(CookieStore inCookieStore) {
    	cookieStore = inCookieStore;
    	
    	// Passing null switches native shared-cookie use off, after which getCookieStore returns
    	// null.
    	if (cookieStore != null) {
    		setUseSharedCookieStorage(true);
    	} else {
    		setUseSharedCookieStorage(false);
    	}
    }
    
    /**
     * Set all cookies for an url.
     * @param strUrl The url.
     * @param arrayCookies An array of cookies.
     */
    private static void setCookiesForUrl(String strUrl, String[] arrayCookies) {
    	if (cookieStore == null ) {
    		Logger.d(TAG, "setCookiesForUrl invalid cookieStore");
    	}
    	
    	URI url;
		try {
			url = new URI(strUrl);
		} catch (URISyntaxException e) {
			Logger.d(TAG, "setCookiesForUrl invalid url: "+strUrl);
			return;
		}
    	
		for (String rawCookie : arrayCookies) {
			// Splits at the first "=", so "a=b=c" gives name "a" and value "b=c"; entries without
			// "=" are skipped.
			int offset = rawCookie.indexOf("=");
			if (offset >= 0) {
				String name = rawCookie.substring(0, offset);
				String value = rawCookie.substring(offset+1);
				HttpCookie cookie = new HttpCookie(name, value);
				cookie.setDomain(url.getHost());
				cookie.setPath(url.getPath().concat("/"));
				cookie.setDiscard(true);
				cookieStore.add(url, cookie);
			}
		}
		// Logs how many cookies now apply to the URL.
		getCookiesForUrl(strUrl);
		Logger.d(TAG, "setCookiesForUrl");
    	
    }
  
   /**
	* API send request
	*
	* @param uri The URI of resource
	* @param headers array headers key:value
	* @param body The request body
	* @param content_type The content type of request
	* @param method The type of the request method
	* @param callback The callback will be called when send request is complete
	*/
    public boolean sendRequest(String uri, Map<String, String> headers, String body, String content_type, int method, IResultCallback callback) {
    	// Sends a non-multipart body.
    	return sendRequest(uri, headers, body, content_type, method, false, callback);
    };

   /**
	* API send request
	*
	* @param uri The URI of resource
	* @param headers array headers key:value
	* @param body The request body
	* @param content_type The content type of request
	* @param method The type of the request method
	* @param multipart use multipart format for the body
	* @param callback The callback will be called when send request is complete
	*/
    public boolean sendRequest(String uri, Map<String, String> headers, String body, String content_type, int method, boolean multipart, IResultCallback callback) {
    	// A null or empty map sends null name and value arrays; otherwise names[i] and values[i]
    	// come from the same entry.
    	int count = headers == null ? 0 : headers.size();
		String names[] = null;
		String values[] = null;
		
		if (count > 0) {
			names = new String[count];
			values = new String[count];
			int current = 0;
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				names[current] = entry.getKey();
				values[current] = entry.getValue();
				++current;
			}
		}
    	
    	return this.sendRequest(uri, names, values, body, content_type, method, multipart, callback);
    }
    
    
    /* Native implementations */

    
    /**
     * Network available event
     */
    public native void networkAvailable();
    
    /**
     * Network unavailable event
     */
    public native void networkUnavailable();
    
    /**
     * Enable the message logging of Rest requests and responses.
     * @see #isMessageLoggingEnabled
     * @param enable If true, the message logging will enabled.
     */
    public native void enableMessageLogging(boolean enable);
    
    /**
     * Returns true if the message logging of rest requests and responses is enabled.
     * @see #enableMessageLogging(boolean)
     * @return true If the message logging is enabled.
     */
    public native boolean isMessageLoggingEnabled();
    
    /**
     * Release all resources related to the instance
     */
    public native void release();
    
    /* Local private methods */
    private native boolean initInstance(Settings settings);
       
    /**
     * Takes headers as parallel arrays of equal length, or both null.
     */
    private native boolean sendRequest(String uri, String headers_names[], String headers_values[], String body, String content_type, int method, boolean multipart, IResultCallback callback);
   
    
    /**
     * DON'T USE IT
     * Does nothing.
     */
    public static void debugHelper(){
    	
    }
}
