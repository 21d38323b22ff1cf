package app.xsi.calllog;

/**
 * One conference bridge the user may use: its id, numbers, state and path on the server.
 */
public class AccountInfo {

    private String id;
    private String name;
    private String number;
    private String altNumber;
    private boolean enabled;
    private String path;

    public AccountInfo() {
    }

    public AccountInfo(String id, String name, String number, String altNumber, boolean enabled, String path) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.altNumber = altNumber;
        this.enabled = enabled;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getAltNumber() {
        return altNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Server-relative path of the bridge. */
    public String getPath() {
        return path;
    }
}
