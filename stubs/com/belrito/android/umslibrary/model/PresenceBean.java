// Stand-in for the maker's messaging-server model library: the PresenceBean bean, written from the app's calls.
package com.belrito.android.umslibrary.model;

import android.location.Address;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PresenceBean {

    private String jid;
    private String show;
    private int priority;
    private String status;
    private String res;
    private String expTime;
    private Date scfDate;
    private PresenceLocation location;
    private boolean ringSplash;
    private String attendantNumber;
    private boolean alertMeFirst;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getStatus() {
        return status;
    }

    public String getRes() {
        return res;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public String getExpTime() {
        return expTime;
    }

    public Date getScfDate() {
        return scfDate;
    }

    public void setScfDate(Date scfDate) {
        this.scfDate = scfDate;
    }

    public PresenceLocation getLocation() {
        return location;
    }

    public void setLocation(PresenceLocation location) {
        this.location = location;
    }

    public PresenceBean() {
    }

    public PresenceBean(String show) {
        this.show = show;
    }

    /** Trimmed, never null. */
    public String getShowValue() {
        return show == null ? "" : show.trim();
    }

    /** "+HH:MM" / "-HH:MM" (7200000 gives "+02:00"); null stays null. */
    public static String getOffsetString(Integer offsetMs) {
        if (offsetMs == null) {
            return null;
        }
        int minutes = Math.abs(offsetMs) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", offsetMs < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    /** The state name without prefix, lower case ("online", "dnd"); null gives the bean's own. */
    public String getShowValue(PresenceState state) {
        if (state == null) {
            return getShowValue();
        }
        return state.name().substring("PRESENCE_".length()).toLowerCase(Locale.US);
    }

    public boolean isRingSplash() {
        return ringSplash;
    }

    public String getAttendantNumber() {
        return attendantNumber;
    }

    public boolean getAlertMeFirst() {
        return alertMeFirst;
    }

    public enum PresenceState {
        PRESENCE_ONLINE, PRESENCE_AWAY, PRESENCE_BUSY, PRESENCE_DND, PRESENCE_MEETING, PRESENCE_CALL,
        PRESENCE_OFFLINE, PRESENCE_PENDING, PRESENCE_UNAVAILABLE, PRESENCE_AUTOMATIC, PRESENCE_VACATION,
        PRESENCE_TRAINING, PRESENCE_TEMP_OUT, PRESENCE_OUT_OF_OFFICE, PRESENCE_LUNCH, PRESENCE_GONE_FOR_DAY,
        PRESENCE_BUSINESS_TRIP
    }

    public static class PresenceLocation {

        private String text;
        private String timeZone;

        public PresenceLocation() {
        }

        /** With the device's current zone offset. */
        public PresenceLocation(Address address) {
            this.text = describe(address);
            this.timeZone = getOffsetString(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
        }

        private static String describe(Address address) {
            if (address == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            if (address.getLocality() != null) {
                builder.append(address.getLocality());
            }
            if (address.getCountryName() != null) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(address.getCountryName());
            }
            return builder.toString();
        }

        /** Ignoring case. */
        public boolean matches(Address address) {
            String other = describe(address);
            return text != null && other != null && text.equalsIgnoreCase(other);
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
        }

        @Override
        public String toString() {
            return text == null ? "" : text;
        }
    }
}
