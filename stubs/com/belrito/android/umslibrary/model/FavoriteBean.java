// Stand-in for the maker's messaging-server model library: a favourite contact entry bean, written from the app's calls.
package com.belrito.android.umslibrary.model;

public class FavoriteBean {

    private Long id;
    private String jid;
    private String name;
    private int position;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
