/*
 * Carries one label-and-number pair and writes it into a Parcel so that it can be passed between
 * Android components. The Parcel constructor restores both fields in the order writeToParcel wrote
 * them.
 */
package org.belrito.iris.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One number offered by the number picker: its label (work, mobile, ...) and the number.
 */
public class SelectNumberListItem implements Parcelable {

    private final String type;
    private final String number;

    public SelectNumberListItem(String type, String number) {
        this.type = type;
        this.number = number;
    }

    /**
     * Must read in the order writeToParcel writes, type then number, or the two strings swap.
     */
    protected SelectNumberListItem(Parcel in) {
        type = in.readString();
        number = in.readString();
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(number);
    }

    /**
     * Parcelable requires this field; the platform uses it to rebuild single items and arrays from
     * a Parcel.
     */
    public static final Creator<SelectNumberListItem> CREATOR = new Creator<SelectNumberListItem>() {
        @Override
        public SelectNumberListItem createFromParcel(Parcel in) {
            return new SelectNumberListItem(in);
        }

        @Override
        public SelectNumberListItem[] newArray(int size) {
            return new SelectNumberListItem[size];
        }
    };
}
