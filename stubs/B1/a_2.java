package B1;

import android.graphics.Rect;
import java.util.List;

/** Stand-in for ML Kit's Face: box, cheek landmarks (1, 7) and 13 contours. */
public class a_2 {
    private final Rect box;
    private final f_2 left, right; // null when landmark mode is 1
    private final List<b_2> contours; // empty when contour mode is 1

    a_2(Rect box, f_2 left, f_2 right, List<b_2> contours) {
        this.box = box;
        this.left = left;
        this.right = right;
        this.contours = contours;
    }

    public Rect b() { return box; }

    /** 1: left cheek (smaller x), 7: right cheek; other types null. */
    public f_2 d(int type) { return type == 1 ? left : type == 7 ? right : null; }

    /** Contour type 1..13, or null. */
    public b_2 c(int type) { return type >= 1 && type <= contours.size() ? contours.get(type - 1) : null; }

    public List<b_2> a() { return contours; }
}
