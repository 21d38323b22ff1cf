// Stand-in for the chat service SDK: a picture (avatar or thumbnail).
package com.cisco.uc;

import android.graphics.Bitmap;

public class Image {

    private final Bitmap image;

    public Image(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage() {
        return image;
    }
}
