/*
 * Unlike ML Kit's options, the built object keeps only the landmark and contour modes, and drops
 * the performance and classification modes.
 */
package com.google.mlkit.vision.face;

/** Stand-in for ML Kit's FaceDetectorOptions. */
public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int CONTOUR_MODE_NONE = 1;
    public static final int CONTOUR_MODE_ALL = 2;

    final int landmark, contour;

    FaceDetectorOptions(int landmark, int contour) {
        this.landmark = landmark;
        this.contour = contour;
    }

    /** Only landmark and contour modes matter. */
    public static class Builder {
        private int landmark = LANDMARK_MODE_NONE, contour = CONTOUR_MODE_NONE;

        public Builder setPerformanceMode(int mode) { return this; } // ignored

        public Builder setLandmarkMode(int mode) { landmark = mode; return this; }

        public Builder setClassificationMode(int mode) { return this; } // ignored

        public Builder setContourMode(int mode) { contour = mode; return this; }

        public FaceDetectorOptions build() { return new FaceDetectorOptions(landmark, contour); }
    }
}
