package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for ML Kit's FaceDetector. A face is a 4-connected skin-coloured region (at least 1% of
 * the image) holding six enclosed non-skin features: two brow/eye pairs, a nose and a mouth.
 */
public class FaceDetector {
    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /**
     * Detection runs on the calling thread inside this call; only delivery through Task is
     * deferred, whereas ML Kit detects off the caller's thread.
     */
    public Task<List<Face>> process(InputImage image) {
        try {
            Bitmap b = image.bitmap;
            int w = b.getWidth(), h = b.getHeight();
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            return new Task<>(detect(px, w, h, options.landmark == FaceDetectorOptions.LANDMARK_MODE_ALL,
                    options.contour == FaceDetectorOptions.CONTOUR_MODE_ALL), null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }

    // Component stats: area, sumX, sumY, minX, minY, maxX, maxY, enclosing skin label
    // (0 none yet, -1 border or several), own label.
    static List<Face> detect(int[] px, int w, int h, boolean marks, boolean contours) {
        int n = w * h;
        boolean[] skin = new boolean[n];
        for (int i = 0; i < n; i++) {
            int r = px[i] >> 16 & 255, g = px[i] >> 8 & 255, b = px[i] & 255;
            int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
            // A fixed colour rule stands in for ML Kit's model: (200,120,90) counts as skin, while
            // grey (120,120,120) fails r > g.
            skin[i] = r > 95 && g > 40 && b > 20 && r > g && r > b && mx - mn > 15 && Math.abs(r - g) > 15;
        }
        int[] lab = new int[n], q = new int[n];
        List<long[]> st = new ArrayList<>();
        st.add(null); // label 0 = unlabelled
        int skinLabels = 0;
        for (int pass = 0; pass < 2; pass++) { // skin first, so features can name their face
            for (int i = 0; i < n; i++) {
                if (lab[i] != 0 || skin[i] != (pass == 0)) continue;
                long[] t = fill(skin, lab, q, w, h, i, st.size());
                // A skin region needs at least 1% of the pixels, e.g. 100 of 10,000; a feature
                // needs 4 or more pixels and exactly one enclosing skin region.
                boolean keep = pass == 0 ? t[0] * 100 >= n
                        : t[7] > 0 && t[0] >= 4;
                st.add(keep ? t : null);
            }
            if (pass == 0) {
                skinLabels = st.size() - 1;
                // skin specks too small to be a face (noise inside a feature) count as non-skin
                for (int i = 0; i < n; i++) if (skin[i] && st.get(lab[i]) == null) { skin[i] = false; lab[i] = 0; }
            }
        }
        List<Face> faces = new ArrayList<>();
        long bestArea = -1;
        for (int L = 1; L <= skinLabels; L++) {
            long[] f = st.get(L);
            if (f == null) continue;
            List<long[]> ft = new ArrayList<>();
            for (int k = skinLabels + 1; k < st.size(); k++) {
                long[] t = st.get(k);
                if (t != null && t[7] == L && t[0] * 2000 >= f[0]) ft.add(t);
            }
            // Faces without six enclosed features, each at least 1/2000 of the skin area, are not
            // reported.
            if (ft.size() < 6) continue;
            ft.sort((a, b) -> Long.compare(b[0], a[0]));
            ft = new ArrayList<>(ft.subList(0, 6));
            ft.sort(Comparator.comparingDouble(t -> cy(t)));
            List<long[]> top = new ArrayList<>(ft.subList(0, 4));
            top.sort(Comparator.comparingDouble(t -> cx(t)));
            long[] lb = upper(top.get(0), top.get(1)), le = lb == top.get(0) ? top.get(1) : top.get(0);
            long[] rb = upper(top.get(2), top.get(3)), re = rb == top.get(2) ? top.get(3) : top.get(2);
            long[] nose = ft.get(4), mouth = ft.get(5);
            double d = cx(re) - cx(le), mid = (cx(le) + cx(re)) / 2;
            // Only upright frontal layouts pass: brows above eyes, nose and mouth below and within
            // a quarter of the eye spacing of the midline, and a mouth wider than tall, so tilted
            // or upside-down faces are rejected.
            boolean upright = cy(lb) < cy(le) && cy(rb) < cy(re) && d > 0
                    && cy(nose) > Math.max(cy(le), cy(re)) && cy(mouth) > cy(nose)
                    && Math.abs(cx(nose) - mid) < d / 4 && Math.abs(cx(mouth) - mid) < d / 4
                    && mouth[5] - mouth[3] > mouth[6] - mouth[4];
            if (!upright || contours && f[0] <= bestArea) continue;
            // Cheek points are not detected but set at each eye's x and the nose's y.
            FaceLandmark lc = marks ? new FaceLandmark(new PointF((float) cx(le), (float) cy(nose))) : null;
            FaceLandmark rc = marks ? new FaceLandmark(new PointF((float) cx(re), (float) cy(nose))) : null;
            List<FaceContour> cs = new ArrayList<>();
            if (contours) {
                bestArea = f[0];
                faces.clear();
                cs.add(rays(lab, w, f, 36, -90, 10));
                for (long[] b : new long[][] {lb, rb}) {
                    cs.add(cols(lab, w, b, 5, 0, 0, 5));
                    cs.add(cols(lab, w, b, 5, 1, 0, 5));
                }
                cs.add(rays(lab, w, le, 16, 180, 22.5));
                cs.add(rays(lab, w, re, 16, 180, 22.5));
                cs.add(cols(lab, w, mouth, 11, 0, 0, 11));
                cs.add(cols(lab, w, mouth, 11, 2, 1, 10));
                cs.add(cols(lab, w, mouth, 11, 2, 1, 10));
                cs.add(cols(lab, w, mouth, 11, 1, 1, 10));
                int c = (int) (nose[3] + nose[5]) / 2;
                List<PointF> br = new ArrayList<>(), bt = new ArrayList<>();
                br.add(col(lab, w, nose, c, 0));
                br.add(col(lab, w, nose, c, 1));
                for (long x : new long[] {nose[3], c, nose[5]}) bt.add(col(lab, w, nose, (int) x, 1));
                cs.add(new FaceContour(br));
                cs.add(new FaceContour(bt));
            }
            Rect box = new Rect((int) f[3], (int) f[4], (int) f[5] + 1, (int) f[6] + 1);
            faces.add(new Face(box, lc, rc, Collections.unmodifiableList(cs)));
        }
        return faces;
    }

    static double cx(long[] t) { return (double) t[1] / t[0]; }

    static double cy(long[] t) { return (double) t[2] / t[0]; }

    static long[] upper(long[] a, long[] b) { return cy(a) <= cy(b) ? a : b; }

    /** Queue-based flood fill of the region of start's class, labelling it L. */
    static long[] fill(boolean[] skin, int[] lab, int[] q, int w, int h, int start, int L) {
        boolean c = skin[start];
        long[] t = {0, 0, 0, w, h, -1, -1, 0, L};
        int head = 0, tail = 0;
        q[tail++] = start;
        lab[start] = L;
        while (head < tail) {
            int p = q[head++], x = p % w, y = p / w;
            t[0]++; t[1] += x; t[2] += y;
            t[3] = Math.min(t[3], x); t[4] = Math.min(t[4], y);
            t[5] = Math.max(t[5], x); t[6] = Math.max(t[6], y);
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) t[7] = -1;
            for (int k = 0; k < 4; k++) {
                int nx = x + (k == 0 ? -1 : k == 1 ? 1 : 0), ny = y + (k == 2 ? -1 : k == 3 ? 1 : 0);
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                int np = ny * w + nx;
                if (skin[np] == c) {
                    if (lab[np] == 0) { lab[np] = L; q[tail++] = np; }
                } else if (!c && t[7] >= 0) { // neighbouring skin: must all be one region
                    t[7] = t[7] == 0 || t[7] == lab[np] ? lab[np] : -1;
                }
            }
        }
        return t;
    }

    /** Farthest pixel of region t along count rays from its centroid, from angle a0 by step. */
    static FaceContour rays(int[] lab, int w, long[] t, int count, double a0, double step) {
        List<PointF> pts = new ArrayList<>();
        double cx = cx(t), cy = cy(t);
        for (int k = 0; k < count; k++) {
            double a = Math.toRadians(a0 + step * k), dx = Math.cos(a), dy = Math.sin(a);
            PointF best = new PointF((float) cx, (float) cy);
            for (double s = 0; ; s += 0.5) {
                int x = (int) Math.round(cx + s * dx), y = (int) Math.round(cy + s * dy);
                if (x < t[3] || x > t[5] || y < t[4] || y > t[6]) break;
                if (lab[y * w + x] == t[8]) best = new PointF(x, y);
            }
            pts.add(best);
        }
        return new FaceContour(pts);
    }

    /** Edge points (mode 0 top, 1 bottom, 2 middle) at columns from..to-1 of n even columns. */
    static FaceContour cols(int[] lab, int w, long[] t, int n, int mode, int from, int to) {
        List<PointF> pts = new ArrayList<>();
        for (int i = from; i < to; i++) {
            pts.add(col(lab, w, t, (int) (t[3] + Math.round(i * (t[5] - t[3]) / (n - 1.0))), mode));
        }
        return new FaceContour(pts);
    }

    /** Top, bottom or middle of region t in column x. */
    static PointF col(int[] lab, int w, long[] t, int x, int mode) {
        int top = -1, bot = -1;
        for (int y = (int) t[4]; y <= t[6]; y++) {
            if (lab[y * w + x] != t[8]) continue;
            if (top < 0) top = y;
            bot = y;
        }
        if (top < 0) top = bot = (int) Math.round(cy(t));
        return new PointF(x, mode == 0 ? top : mode == 1 ? bot : (top + bot) / 2f);
    }
}
