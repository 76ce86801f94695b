package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** Stand-in for ML Kit's InputImage: just holds the bitmap to be scanned. */
public class InputImage {
    /** The pixels to scan (read by the detector). */
    public final Bitmap bitmap;

    InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Wraps a bitmap; the rotation (always 0 in the app) is ignored. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }
}
