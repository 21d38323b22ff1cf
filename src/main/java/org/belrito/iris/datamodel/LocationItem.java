/*
 * Holds one row of the location list. The row type decides which fields matter, and the
 * constructors set only the type and title, plus either a time or a colour resource. Selection,
 * enabled state, id and the linked LocationEntity are set afterwards.
 */
package org.belrito.iris.datamodel;

import org.belrito.iris.datamodel.db.LocationEntity;

/**
 * One row of the location screen. Types: 9 avatar, 7 note, 8 mood, 0 section header,
 * 4 automatic location, 2 add label, -1 suggested location, 6 history entry, 3 clear location.
 */
public class LocationItem {

    /**
     * Row type from the list in the class comment; there is no setter, so it is fixed when the row
     * is built.
     */
    private int type;
    private long id;
    private String title;
    private String time;
    /**
     * Colour resource id, 0 unless the colour constructor set it.
     */
    private int colorRes;
    private boolean selected;
    /**
     * Rows start enabled; only setEnabled turns this off.
     */
    private boolean enabled = true;
    /**
     * Null until setLocation is called.
     */
    private LocationEntity location;

    public LocationItem() {
    }

    public LocationItem(int type) {
        this.type = type;
    }

    public LocationItem(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public LocationItem(int type, String title, String time) {
        this.type = type;
        this.title = title;
        this.time = time;
    }

    public LocationItem(int type, String title, int colorRes) {
        this.type = type;
        this.title = title;
        this.colorRes = colorRes;
    }

    public int getType() {
        return type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getColorRes() {
        return colorRes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LocationEntity getLocation() {
        return location;
    }

    public void setLocation(LocationEntity location) {
        this.location = location;
    }
}
