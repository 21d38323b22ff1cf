// Stand-in for the chat service SDK: the app's identity and storage settings handed to the client.
package com.cisco.uc.impl;

public class SparkClientContext {
    public String clientId;
    public String clientSecret;
    public String dbPath;
    public String wdmDeviceType;
    public String appVersion;
    public String osVersion;
    public String osLang;
    public String platformInfo;
    public String appType;
    public String productName;
    public String wdmUrl;
    public String ciUrl;
    public String userAgent;
}
