package app.xsi;

/**
 * Maps the service ids the app uses to their path under the user's services URL.
 */
public final class CallPathCodes {

    public static final int SIMULTANEOUS_RING = 200;
    public static final int REMOTE_OFFICE = 205;
    public static final int CALLING_LINE_ID_BLOCKING = 206;
    public static final int ANYWHERE = 207;
    public static final int MOBILITY = 208;
    /** The mobile-link licence: sign-in downloads the device's config (XsiSessionManager.isMobileLinkEnabled). */
    public static final int MOBILE_LINK = 210;
    public static final int BASIC_CALL_LOGS = 217;
    public static final int ENHANCED_CALL_LOGS = 218;

    private CallPathCodes() {
    }

    public static String pathFor(int serviceId) {
        switch (serviceId) {
            case SIMULTANEOUS_RING:
                return "SimultaneousRingPersonal";
            case REMOTE_OFFICE:
                return "RemoteOffice";
            case CALLING_LINE_ID_BLOCKING:
                return "CallingLineIDDeliveryBlocking";
            case ANYWHERE:
                return "BroadWorksAnywhere";
            case MOBILITY:
                return "BroadWorksMobility";
            case MOBILE_LINK:
                return "MobileLink";
            case BASIC_CALL_LOGS:
                return "BasicCallLogs";
            case ENHANCED_CALL_LOGS:
                return "EnhancedCallLogs";
            default:
                return "";
        }
    }

    /**
     * The id of a service path or service name, -1 when unknown.
     */
    public static int idFor(String name) {
        for (int id : new int[]{SIMULTANEOUS_RING, REMOTE_OFFICE, CALLING_LINE_ID_BLOCKING, ANYWHERE, MOBILITY, MOBILE_LINK, BASIC_CALL_LOGS,
                ENHANCED_CALL_LOGS}) {
            if (pathFor(id).equalsIgnoreCase(name)) {
                return id;
            }
        }
        return -1;
    }
}
