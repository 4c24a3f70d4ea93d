package com.garnezo.burgerking.utils.patio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.io.File;

/**
 * Picture-taking helper placed in the profile layout. getTakePictureIntent builds the camera
 * intent and records in picturePath the file the camera writes to.
 */
public class Patio extends LinearLayout {

    public interface PatioCallbacks {
        void onImageCaptured();

        void onCaptureCancelled();
    }

    /** File of the last requested camera picture; null when none is pending. */
    public static String picturePath;

    private PatioCallbacks callbacks;

    public Patio(Context context) {
        super(context);
    }

    public Patio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Patio(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCallbacksListener(PatioCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public Intent getTakePictureIntent() {
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The millisecond timestamp gives each capture its own file name.
        File picture = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // Set before the intent leaves, so the caller can find the file when the camera returns.
        // Each call overwrites the path of the one before.
        picturePath = picture.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT, the camera writes the full picture to this file instead of returning
        // a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
        return intent;
    }
}
