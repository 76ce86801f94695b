package com.google.mlkit.vision.face;

import android.graphics.PointF;

/** Stand-in for ML Kit's FaceLandmark: one point. */
public class FaceLandmark {
    /**
     * Only the two cheek types exist here; ML Kit also defines eye, ear, mouth and nose landmarks.
     */
    public static final int LEFT_CHEEK = 1;
    public static final int RIGHT_CHEEK = 7;

    private final PointF point;

    FaceLandmark(PointF point) {
        this.point = point;
    }

    public PointF getPosition() { return point; }
}
