package app.xsi.conference;

/**
 * The user's own room bridge as parsed from the my-room-call-bridge XML: dial-in number,
 * moderator pin, conference id and security pin.
 */
public class TokenRegistrar {

    private String dial;
    private String moderatorPin;
    private String confId;
    private String securityPin;

    public String getDial() {
        return dial;
    }

    public void setDial(String dial) {
        this.dial = dial;
    }

    public void setModeratorPin(String moderatorPin) {
        this.moderatorPin = moderatorPin;
    }

    public String getConfId() {
        return confId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getSecurityPin() {
        return securityPin;
    }

    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }

}
