package B1;

/** Stand-in for ML Kit's FaceDetectorOptions (modes: 1 none, 2 all). */
public class e_2 {
    final int landmark, contour;

    e_2(int landmark, int contour) {
        this.landmark = landmark;
        this.contour = contour;
    }

    /** Stand-in for FaceDetectorOptions.Builder; only landmark and contour modes matter. */
    public static class a_2 {
        private int landmark = 1, contour = 1;

        public a_2 e(int mode) { return this; } // performance mode: ignored

        public a_2 d(int mode) { landmark = mode; return this; }

        public a_2 b(int mode) { return this; } // classification mode: ignored

        public a_2 c(int mode) { contour = mode; return this; }

        public e_2 a() { return new e_2(landmark, contour); }
    }
}
