package app.xsi.services;

/**
 * Device-level services whose settings the app reads from the server.
 */
public enum ServiceType {
    CALL_CENTER("CallCenter"),
    SHARED_CALL_APPEARANCE("SharedCallAppearance"),
    VOICE_MESSAGING("VoiceMessaging");

    private final String name;

    ServiceType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
