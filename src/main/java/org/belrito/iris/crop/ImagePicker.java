/*
 * Launches the system camera or the image picker from a fragment, so the result lands in that
 * fragment's onActivityResult under one of the two request codes below. Both entry points build
 * their intent and pass it to one launcher. That launcher ignores a null fragment, and it logs
 * rather than throws when no app handles the intent. In either case no result is delivered.
 */
package org.belrito.iris.crop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import app.logging.Logger2;

/**
 * Starts the camera or the gallery to pick an image to send. The result comes back to the
 * fragment's onActivityResult under REQUEST_CAMERA / REQUEST_GALLERY.
 */
public class ImagePicker {

    private static final String TAG = ImagePicker.class.getSimpleName();

    public static final int REQUEST_CAMERA = 5101;
    public static final int REQUEST_GALLERY = 5102;

    private ImagePicker() {
    }

    public static void openCamera(Fragment fragment) {
        start(fragment, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public static void openGallery(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        start(fragment, intent, REQUEST_GALLERY);
    }

    private static void start(Fragment fragment, Intent intent, int requestCode) {
        if (fragment == null) {
            return;
        }
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Logger2.error(TAG, "No app to pick an image", e);
        }
    }
}
