/*
 * Holds one AVATAR row for AvatarDao: the jid key, the image hash, the image bytes and an update
 * time, each of which may be null.
 */
package org.belrito.iris.datamodel.db;

/**
 * The avatar image of a user with its hash (table AVATAR); keyed by jid.
 */
public class AvatarEntity {

    private String jid;
    private String hash;
    /**
     * The array is stored and returned without a copy, so a caller's later changes show here.
     */
    private byte[] image;
    /**
     * Boxed so that a missing time reads back as null rather than 0.
     */
    private Long updatedTs;

    public AvatarEntity() {
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public Long getUpdatedTs() {
        return updatedTs;
    }

    public void setUpdatedTs(Long updatedTs) {
        this.updatedTs = updatedTs;
    }

}
