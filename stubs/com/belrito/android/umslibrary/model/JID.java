// Stand-in for the maker's messaging-server model library: JID bean, written from the app's calls.
package com.belrito.android.umslibrary.model;

public class JID implements java.io.Serializable {

    private String jid;

    public JID() {
    }

    public JID(String jid) {
        this.jid = jid;
    }

    /** The address, as the app's String.valueOf(jid) reads it. */
    @Override
    public String toString() {
        return jid;
    }
}
