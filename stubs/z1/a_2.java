package z1;

import android.graphics.Bitmap;

/** Stand-in for ML Kit's InputImage: just holds the bitmap to be scanned. */
public class a_2 {
    /** The pixels to scan (read by the detector). */
    public final Bitmap bitmap;

    a_2(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Wraps a bitmap; the rotation (always 0 in the app) is ignored. */
    public static a_2 a(Bitmap bitmap, int rotationDegrees) {
        return new a_2(bitmap);
    }
}
