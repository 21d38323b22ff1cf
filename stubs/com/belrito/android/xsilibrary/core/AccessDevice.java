// Stand-in for the maker's XSI model library: one access device of the user (type, name, level, management URL and credentials).
package com.belrito.android.xsilibrary.core;

public class AccessDevice {

    private final String deviceType;
    private final String deviceName;
    private final String deviceLevel;
    private final String serverUrl;
    private final String userName;
    private final String password;

    public AccessDevice(String deviceType, String deviceName, String deviceLevel, String serverUrl, String userName, String password) {
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.deviceLevel = deviceLevel;
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.password = password;
    }

    public String getDeviceType() {
        return deviceType == null ? "" : deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceLevel() {
        return deviceLevel;
    }

    /** The device-management URL its configuration file is under. */
    public String getServerUrl() {
        return serverUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /** The device's line/port (e.g. "user_2@domain"), when the server lists one. */
    private String linePort;

    /** The device's identifier: its name. */
    public String getId() {
        return deviceName;
    }

    /** The label the SIP client addresses the device's line by: its line/port. */
    public String getLabel() {
        return linePort;
    }
}
