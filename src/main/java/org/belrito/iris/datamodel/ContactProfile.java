package org.belrito.iris.datamodel;

import app.xsi.contacts.ContactInfo;

/**
 * A contact as shown on the profile screen and in the directory search: the directory entry plus
 * where it came from (source 1 directory, 2 device contacts) and its device photo / contact URIs.
 */
public class ContactProfile extends ContactInfo {

    private static final long serialVersionUID = 1L;

    private int sourceType;
    private int contactType;
    private String photoUri;
    private String contactUri;

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public void setContactUri(String contactUri) {
        this.contactUri = contactUri;
    }
}
