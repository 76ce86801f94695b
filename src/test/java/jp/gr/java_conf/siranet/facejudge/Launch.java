/*
 * Drives the app once by hand. It starts the app, picks the image named by the image property if
 * one is set, and lets a second of simulated time pass. It then prints each shown text and WebView
 * HTML in view-tree order, and saves the decor view, drawn into a bitmap, as a PNG to shot, or to
 * screen.png by default.
 */
package jp.gr.java_conf.siranet.facejudge;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric, its host here: -Dimage=FILE answers the gallery pick with that
 * image; the visible screen's texts are printed and the window is saved to -Dshot=FILE (a PNG).
 */
public class Launch extends FaceTestBase {
    @Test
    public void launch() throws Exception {
        start();
        String image = System.getProperty("image", "");
        // Made absolute so the file Uri holds a full path whatever the working directory is.
        if (!image.isEmpty()) pick(Uri.fromFile(new File(image).getAbsoluteFile()));
        idle(1000);
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View v) {
        // isShown is false when the view or any ancestor isn't visible, so hidden screens print
        // nothing.
        if (!v.isShown()) return;
        if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v instanceof WebView) System.out.println(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
