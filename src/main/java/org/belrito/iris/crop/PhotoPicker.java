/*
 * Same flow as the fragment picker but bound to an activity: the camera and gallery intents go
 * through one launcher, and the result returns to the activity's onActivityResult.
 */
package org.belrito.iris.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;

import app.logging.Logger2;

/**
 * Starts the camera or the gallery to pick a new profile photo. The result comes back to the
 * activity's onActivityResult under REQUEST_CAMERA / REQUEST_GALLERY.
 */
public class PhotoPicker {

    private static final String TAG = PhotoPicker.class.getSimpleName();

    /**
     * These codes, 5001 and 5002, differ from the fragment picker's 5101 and 5102, so a screen
     * that handles both can tell which picker answered.
     */
    public static final int REQUEST_CAMERA = 5001;
    public static final int REQUEST_GALLERY = 5002;

    private PhotoPicker() {
    }

    public static void openCamera(Activity activity) {
        start(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public static void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        start(activity, intent, REQUEST_GALLERY);
    }

    private static void start(Activity activity, Intent intent, int requestCode) {
        // A null activity or a missing handler app both end here without a result, so
        // onActivityResult is never called for that request.
        if (activity == null) {
            return;
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Logger2.error(TAG, "No app to pick a photo", e);
        }
    }
}
