// Stand-in for the maker's messaging-server model library: SetContactStorageRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

public class SetContactStorageRequest {

    private String contactStorage;
    private String timestampBlob;

    public void setContactStorage(String contactStorage) {
        this.contactStorage = contactStorage;
    }

    public void setTimestampBlob(String timestampBlob) {
        this.timestampBlob = timestampBlob;
    }
}
