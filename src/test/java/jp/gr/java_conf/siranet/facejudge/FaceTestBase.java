/*
 * Shared Robolectric harness. start builds MainActivity through its lifecycle, and the other
 * helpers act as a user would: clicking views, tapping the ad area, and answering the gallery
 * picker with images written to a per-test temporary folder. Each helper that acts then idles the
 * main looper on simulated time, so posted and delayed steps have run before the test asserts.
 * Test faces are plain shapes at fixed proportions, so tests can vary mouth width, size and
 * position.
 */
package jp.gr.java_conf.siranet.facejudge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Starts MainActivity, draws test faces and answers the gallery as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class FaceTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected MainActivity activity;

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        return activity;
    }

    protected void idle(long ms) {
        // Advances the paused main-looper clock, running every task due within ms at once, with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected boolean shown(int id) {
        // Checks only the view's own flag: a VISIBLE view inside a hidden parent still counts as
        // shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE);
    }

    /** Taps the ad area; true when the tap reached the ad. */
    protected boolean tapAd() {
        ViewGroup area = activity.findViewById(R.id.touch_layout);
        boolean[] reached = {false};
        // The flag proves the layout passed the tap on to its first child, whose click fires on
        // the up event.
        area.getChildAt(0).setOnClickListener(v -> reached[0] = true);
        long t = SystemClock.uptimeMillis();
        // Sent straight to the layout, so its own dispatchTouchEvent counts or blocks the gesture.
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(100);
        return reached[0];
    }

    /** Draws a face (skin, brows, white eyes, nose, mouth) centred at (cx, cy), 200 x 260 times scale. */
    protected static void drawFace(Canvas c, float cx, float cy, float s, float mouthWidth) {
        Paint p = new Paint();
        p.setColor(Color.rgb(240, 200, 160));
        c.drawOval(new RectF(cx - 100 * s, cy - 130 * s, cx + 100 * s, cy + 130 * s), p);
        for (int side = -1; side <= 1; side += 2) {
            float ex = cx + side * 45 * s;
            p.setColor(Color.rgb(60, 40, 30));
            c.drawRect(ex - 25 * s, cy - 62 * s, ex + 25 * s, cy - 54 * s, p);
            p.setColor(Color.WHITE);
            c.drawOval(new RectF(ex - 22 * s, cy - 40 * s, ex + 22 * s, cy - 26 * s), p);
        }
        p.setColor(Color.rgb(90, 60, 50));
        c.drawOval(new RectF(cx - 26 * s, cy - 5 * s, cx + 26 * s, cy + 30 * s), p);
        p.setColor(Color.rgb(150, 30, 40));
        // mouthWidth is in face units and scaled by s, so face(50) and face(120) draw 50 px and
        // 120 px mouths.
        c.drawOval(new RectF(cx - mouthWidth / 2 * s, cy + 55 * s, cx + mouthWidth / 2 * s, cy + 75 * s), p);
    }

    protected static Bitmap blank(int w, int h) {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // createBitmap starts fully transparent.
        bm.eraseColor(Color.WHITE);
        return bm;
    }

    protected static Bitmap face(float mouthWidth) {
        // Leaves a 50 px margin on every side of the 200x260 face centred at (150, 180).
        Bitmap bm = blank(300, 360);
        drawFace(new Canvas(bm), 150, 180, 1, mouthWidth);
        return bm;
    }

    protected File save(Bitmap bm, Bitmap.CompressFormat format) throws IOException {
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(format, 95, out);
        }
        return f;
    }

    /** Taps the gallery button and answers the picker with the image. */
    protected void pick(Uri uri) {
        click(R.id.galleryButton);
        // The gallery click started the picker for a result. RESULT_OK with the Uri as data is
        // what the picker would return.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle(100);
    }

    protected void pick(Bitmap bm) throws IOException {
        pick(Uri.fromFile(save(bm, Bitmap.CompressFormat.PNG)));
    }
}
