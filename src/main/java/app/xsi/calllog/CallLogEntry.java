package app.xsi.calllog;

/**
 * One conference on a bridge: its name, ids, PIN, the bridge's number and its path on the server.
 */
public class CallLogEntry {

    private String name;
    private String path;
    private String conferenceId;
    private String ownConferenceId;
    private String securityPin;
    private String confCall;
    private String lastRead;
    private AccountInfo bridge;

    public CallLogEntry() {
    }

    public CallLogEntry(String name, String path, AccountInfo bridge) {
        this.name = name;
        this.path = path;
        this.bridge = bridge;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Server-relative path of the conference. */
    public String getPath() {
        return path;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    /** The moderator's id of the conference. */
    public String getOwnConferenceId() {
        return ownConferenceId;
    }

    public void setOwnConferenceId(String ownConferenceId) {
        this.ownConferenceId = ownConferenceId;
    }

    public String getSecurityPin() {
        return securityPin;
    }

    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }

    /** The dial string of the conference (bridge number, id and PIN). */
    public String getConfCall() {
        return confCall;
    }

    public void setConfCall(String confCall) {
        this.confCall = confCall;
    }

    public void setLastRead(String lastRead) {
        this.lastRead = lastRead;
    }

    public AccountInfo getBridge() {
        return bridge;
    }
}
