// Stand-in for com.nguyenhoanglam.imagepicker.activity.ImagePicker (nguyenhoanglam ImagePicker,
// not served): starts ImagePickerActivity for a result that carries the picked images as the
// parcelable ArrayList extra "selectedImages".
package com.nguyenhoanglam.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {
    public static final String EXTRA_SELECTED_IMAGES = "selectedImages";
    static final String EXTRA_SHOW_CAMERA = "showCamera";

    private final Activity activity;
    private boolean showCamera = true;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    /** One image is picked: the only mode the stand-in has. */
    public ImagePicker single() {
        return this;
    }

    /** The stand-in has no camera entry; the flag is passed along only. */
    public ImagePicker showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(EXTRA_SHOW_CAMERA, showCamera);
        activity.startActivityForResult(intent, requestCode);
    }
}
