// Stand-in for com.nguyenhoanglam.imagepicker.activity.ImagePicker (nguyenhoanglam ImagePicker,
// not served): starts ImagePickerActivity for a result that carries the picked images as the
// parcelable ArrayList extra "selectedImages".
package com.nguyenhoanglam.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {
    public static final String EXTRA_SELECTED_IMAGES = "selectedImages";

    private final Activity activity;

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

    /** The stand-in has no camera entry. */
    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
