// Stand-in for the maker's messaging-server model library: ContactStorageResponse bean, written from the app's calls.
package com.belrito.android.umslibrary.response;

public class ContactStorageResponse extends UMSResponse {

    private String contactStorage;
    private long timestamp;

    public String getContactStorage() {
        return contactStorage;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
