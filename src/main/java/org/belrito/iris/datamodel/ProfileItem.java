package org.belrito.iris.datamodel;

/**
 * One row of the contact profile list. Types: 0 header (carries the contact), 4 shortcuts,
 * 3 a labelled value row. A Boolean value is the row's checked state (favorite toggle).
 */
public class ProfileItem {

    private final int type;
    private int labelRes;
    private ContactProfile contact;
    private Object value;
    private boolean checked;

    public ProfileItem(int type) {
        this.type = type;
    }

    public ProfileItem(int type, ContactProfile contact, Object value) {
        this.type = type;
        this.contact = contact;
        setRawValue(value);
    }

    public ProfileItem(int type, int labelRes, Object value) {
        this.type = type;
        this.labelRes = labelRes;
        setRawValue(value);
    }

    private void setRawValue(Object value) {
        this.value = value;
        if (value instanceof Boolean) {
            checked = (Boolean) value;
        }
    }

    public int getType() {
        return type;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public ContactProfile getContact() {
        return contact;
    }

    public String getValue() {
        return value instanceof String ? (String) value : null;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
