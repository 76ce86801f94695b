package com.google.mlkit.vision.face;

import android.graphics.Rect;
import java.util.List;

/** Stand-in for ML Kit's Face: box, cheek landmarks and 13 contours. */
public class Face {
    /**
     * ML Kit's head angles, tracking id and classification probabilities are absent; only box,
     * cheeks and contours are kept.
     */
    private final Rect box;
    private final FaceLandmark left, right; // null when landmark mode is NONE
    private final List<FaceContour> contours; // empty when contour mode is NONE

    Face(Rect box, FaceLandmark left, FaceLandmark right, List<FaceContour> contours) {
        this.box = box;
        this.left = left;
        this.right = right;
        this.contours = contours;
    }

    public Rect getBoundingBox() { return box; }

    /** LEFT_CHEEK (smaller x) or RIGHT_CHEEK; other types null. */
    public FaceLandmark getLandmark(int type) {
        return type == FaceLandmark.LEFT_CHEEK ? left : type == FaceLandmark.RIGHT_CHEEK ? right : null;
    }

    /** Contour type FACE..NOSE_BOTTOM, or null. */
    public FaceContour getContour(int type) {
        return type >= FaceContour.FACE && type <= contours.size() ? contours.get(type - 1) : null;
    }

    public List<FaceContour> getAllContours() { return contours; }
}
