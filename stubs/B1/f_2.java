package B1;

import android.graphics.PointF;

/** Stand-in for ML Kit's FaceLandmark: one point. */
public class f_2 {
    private final PointF point;

    f_2(PointF point) {
        this.point = point;
    }

    public PointF a() { return point; }
}
