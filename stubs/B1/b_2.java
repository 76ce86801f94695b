package B1;

import android.graphics.PointF;
import java.util.List;

/** Stand-in for ML Kit's FaceContour: a run of points. */
public class b_2 {
    private final List<PointF> points;

    b_2(List<PointF> points) {
        this.points = points;
    }

    public List<PointF> a() { return points; }
}
