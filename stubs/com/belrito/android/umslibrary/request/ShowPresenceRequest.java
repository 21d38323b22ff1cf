// Stand-in for the maker's messaging-server model library: ShowPresenceRequest bean, written from the app's calls.
package com.belrito.android.umslibrary.request;

public class ShowPresenceRequest {

    private String show;
    private int priority;

    public void setShow(String show) {
        this.show = show;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
