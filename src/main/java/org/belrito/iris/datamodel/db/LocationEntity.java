/*
 * Stores a named location with a category, a timestamp and a time zone id, and formats the current
 * wall-clock time in that zone. The zone is resolved from its id on first use and then cached.
 * isSameLocation compares by name and zone, while equals and hashCode compare by id only.
 */
package org.belrito.iris.datamodel.db;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.TimeZone;

import app.logging.Logger2;

import org.belrito.iris.util.IrisUtils;

public class LocationEntity {
    private static final String TAG = "org.belrito.iris.datamodel.db.p";

    private Long id;
    private String name;
    private Long timestamp;
    private Integer category;
    private String timeZoneId;

    public LocationEntity() {

    }

    /**
     * Uses the current moment read in this location's zone, not the stored timestamp, and returns
     * an empty string when there is no zone id. In 12-hour mode, 15:07 gives "03:07 pm" and 00:30
     * gives "12:30 am". In 24-hour mode they give "15:07 " and "00:30 ", keeping the trailing
     * space.
     */
    public String formatTime() {
        String result = "";
        TimeZone tz = this.getTimeZone();
        if (tz != null) {
            Calendar c = Calendar.getInstance(tz);
            result = String.format("%02d", (c.get(Calendar.HOUR) == 0
                    && !DateFormat.is24HourFormat(IrisUtils.getAppContext())) ? 12 : c.get(Calendar.HOUR)) + ":"
                    + String.format("%02d", c.get(Calendar.MINUTE)) + " ";
            if (DateFormat.is24HourFormat(IrisUtils.getAppContext())) {
                // Only PM needs rebuilding: before noon HOUR equals HOUR_OF_DAY, so the first
                // string is already right.
                if (c.get(Calendar.AM_PM) == Calendar.PM) {
                    result = String.format("%02d", c.get(Calendar.HOUR_OF_DAY))
                            + ":" + String.format("%02d", c.get(Calendar.MINUTE))
                            + " ";
                }
            } else {
                if (c.get(Calendar.AM_PM) == Calendar.AM) {
                    result += "am";
                } else {
                    result += "pm";
                }
            }
        }
        return result;
    }
    

    public Long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public Integer getCategory() {
        return this.category;
    }

    public TimeZone getTimeZone() {
        // Resolved once from the id and kept, so a later setTimeZoneId does not change what this
        // returns. An id Java does not recognise resolves to GMT.
        if(this.timeZone == null && this.timeZoneId != null) {
            this.timeZone =  TimeZone.getTimeZone(this.timeZoneId);
        }
        return this.timeZone;
    }
    private TimeZone timeZone;

    public String getTimeZoneId() {
        return timeZoneId;
    }
    public boolean isSameLocation(LocationEntity that) {
        try {
            // The zones match when they are the same object, including both null, or when they are
            // equal. Any exception is logged and gives false, such as this location's name being
            // null or only this zone being null.
            if(that!=null && this.name.equalsIgnoreCase(that.getName())
                && ((this.getTimeZone() == that.getTimeZone()) || this.getTimeZone().equals(that.getTimeZone()))) {
                return true;
            }
        }
        catch (Exception ex) {
            Logger2.e(TAG, ex.getMessage(), ex);
        }
        return false;
    }


    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    @Override
    public boolean equals(Object p)
    {
        if(p==null)
            return false;

        try{
            LocationEntity obj = (LocationEntity)p;
            // A null id on this object, or an argument of another class, throws and is logged, so
            // the result is false; two entities with null ids are never equal.
            return this.id.equals(obj.getId());
        }catch(Exception ex)
        {
            Logger2.e(TAG, ex.getMessage(), ex);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.id == null ? 0 : this.id.hashCode();
    }
    public LocationEntity(Long id, String name, String timeZoneId,
            Integer category, Long timestamp) {
        this.id = id;
        this.name = name;
        this.timeZoneId = timeZoneId;
        this.category = category;
        this.timestamp = timestamp;
    }

}
