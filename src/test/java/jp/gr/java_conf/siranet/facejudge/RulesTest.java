/*
 * Checks the rules under the screens that a normal run would not reveal: thresholds in the
 * diagnosis, the rotation search, the screen stack, image loading limits, failure paths and the
 * daily ad reset. resultFor restarts the activity, walks through pick, analyse and skip, waits 600
 * ms, and returns the result WebView's HTML.
 */
package jp.gr.java_conf.siranet.facejudge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import common.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The rules that the jobs rest on, where a fault would go unseen. */
public class RulesTest extends FaceTestBase {
    private String resultFor(Bitmap image) throws Exception {
        // Restarts on each call, so one test can compare the results for two images on fresh
        // activities.
        start();
        pick(image);
        click(R.id.nextButton1);
        click(R.id.skipButton);
        idle(600);
        return shadowOf((WebView) activity.findViewById(R.id.advice_text)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void mouthWidthCrossingItsThresholdsChangesTheFinding() throws Exception {
        // Mouths of 50 px and 120 px sit on either side of the app's thresholds, and the wide
        // result must not also carry the small-mouth finding.
        String narrow = resultFor(face(50));
        assertTrue(narrow.contains(activity.getString(R.string.diagnosis_smallMouth)));
        String wide = resultFor(face(120));
        assertTrue(wide.contains(activity.getString(R.string.diagnosis_bigMouth)));
        assertFalse(wide.contains(activity.getString(R.string.diagnosis_smallMouth)));
    }

    @Test
    public void faceIsFoundAtEachOfTheFourAngles() throws Exception {
        // Each angle restarts the app. A face turned by angle is found by turning back (360 -
        // angle) % 360, so 90 gives 270 and 0 gives 0.
        for (int angle : new int[] {0, 90, 180, 270}) {
            Matrix turn = new Matrix();
            turn.postRotate(angle);
            start();
            pick(Utils.transformBitmap(face(80), turn));
            assertTrue("angle " + angle, shown(R.id.check_face_layout));
            assertEquals((360 - angle) % 360, activity.rotationAngle);
        }
    }

    @Test
    public void goBackWalksTheScreenStackAndStopsAtItsBottom() throws Exception {
        Bitmap image = blank(640, 360);
        drawFace(new Canvas(image), 160, 180, 1, 80);
        drawFace(new Canvas(image), 480, 180, 1, 80);
        start();
        assertFalse(activity.goBack());
        pick(image);
        // Calls the adapter's tap hook directly for row 0, cell 0 (the first face), with no view.
        activity.faceListAdapter.onItemClick(null, 0, 0);
        assertTrue(shown(R.id.check_face_layout));
        // Two faces put the select screen between start and the face screen, so two pops reach
        // start and a third returns false.
        assertTrue(activity.goBack());
        assertTrue(shown(R.id.check_face_select_layout));
        assertTrue(activity.goBack());
        assertTrue(shown(R.id.start_layout));
        assertFalse(activity.goBack());
    }

    @Test
    public void largeImageIsSampledDownAndExifRotationApplied() throws Exception {
        start();
        // A 4200x300 image must come out exactly 2048 wide, not just smaller.
        pick(blank(4200, 300));
        assertEquals(2048, activity.originalBitmap.getWidth());

        File jpeg = save(blank(300, 200), Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // A rotate-90 EXIF tag on a 300x200 JPEG must load as 200x300, which shows the tag is
        // applied.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        pick(Uri.fromFile(jpeg));
        assertEquals(200, activity.originalBitmap.getWidth());
        assertEquals(300, activity.originalBitmap.getHeight());
    }

    @Test
    public void unreadableImagesShowTheDialogOrJustHideProgress() throws Exception {
        start();
        // A missing file shows the image-not-found dialog and hides the loading indicator.
        pick(Uri.fromFile(new File(tmp.getRoot(), "missing.png")));
        assertEquals(activity.getString(R.string.dialog_image_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(shown(R.id.startLoading));

        ShadowAlertDialog.reset();
        // An empty file exists but decodes to nothing: no dialog appears, the indicator is hidden
        // and the start screen stays.
        pick(Uri.fromFile(tmp.newFile("text.png")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(shown(R.id.startLoading));
        assertTrue(shown(R.id.start_layout));
    }

    @Test
    public void anyKeyStopsTheScan() throws Exception {
        start();
        pick(face(80));
        click(R.id.nextButton1);
        // Any key, here volume up, stops the scan: after 10 s the scan screen remains and no
        // result shows.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idle(10000);
        assertTrue(shown(R.id.check_analyzing_eye_scan_layout));
        assertFalse(shown(R.id.check_result_layout));
    }

    @Test
    public void cameraCancelDeletesTheEntryAndMissingCameraOrAppShowDialogs() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        start();
        // No camera feature is declared yet, so the button shows the use-camera dialog.
        click(R.id.cameraButton);
        assertEquals(activity.getString(R.string.dialog_use_camera_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        click(R.id.cameraButton);
        // Cancelling the shot must delete the entry made for it and drop the mImageUri preference.
        Uri entry = Uri.parse(prefs().getString("mImageUri", ""));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().contains(entry));
        assertFalse(prefs().contains("mImageUri"));

        // Robolectric now fails startActivity when no activity resolves the intent, and the app
        // must then show the not-found dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        idle(800);
        click(R.id.cameraButton);
        assertEquals(activity.getString(R.string.dialog_act_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aNewDayStartsTheAdTouchCountAgain() {
        // A past date with count 6 is reset on the first down event, so the tap passes and the
        // count becomes 1.
        prefs().edit().putString("adTouchLastDate", "20180101").putInt("adTouchNum", 6).commit();
        start();
        assertTrue(tapAd());
        assertEquals(1, prefs().getInt("adTouchNum", 0));
    }
}
