// Stand-in for the maker's messaging-server model library: DeviceRegistrationRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

public class DeviceRegistrationRequest {

    private String token;
    private String appId;
    private String deviceType;
    private String clientVersion;
    private String deviceVersion;
    private boolean room;
    private boolean autoDetect;
    private boolean pin;
    private boolean pushNotify;

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public DeviceRegistrationRequest() {
    }

    public DeviceRegistrationRequest(boolean room, boolean autoDetect, boolean pin, boolean pushNotify) {
        this.room = room;
        this.autoDetect = autoDetect;
        this.pin = pin;
        this.pushNotify = pushNotify;
    }
}
