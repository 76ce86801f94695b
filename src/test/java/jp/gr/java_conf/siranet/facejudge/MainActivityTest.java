/*
 * End-to-end tests of each screen and side job, built on FaceTestBase. Each test starts the
 * activity and acts through clicks, picks, key events and ad taps. It then checks which layout is
 * VISIBLE, what the result WebView holds, the DataSave preferences and the dialogs Robolectric
 * recorded.
 */
package jp.gr.java_conf.siranet.facejudge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.ump.ConsentInformation;

import common.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One test for each of the app's jobs, run as a user runs them. */
public class MainActivityTest extends FaceTestBase {
    private ConsentInformation consent() {
        return Utils.getConsentInformation(RuntimeEnvironment.getApplication());
    }

    private void waitForConsent() {
        // Idles in 100 ms steps, at most 50 times (about 5 s simulated), and stops as soon as the
        // status is no longer 0.
        for (int i = 0; i < 50 && consent().getConsentStatus() == 0; i++) idle(100);
    }

    private static String today() {
        // Uses the same pattern and locale as AdTouchLayout, so it matches the stored date.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private String advice() {
        // The diagnosis is HTML handed to the WebView; Robolectric records the data of the last
        // loadDataWithBaseURL call.
        return shadowOf((WebView) activity.findViewById(R.id.advice_text)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void startShowsStartScreenSetsUpDetectorsAndAsksForConsent() {
        start();
        waitForConsent();
        assertTrue(shown(R.id.start_layout));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.commentLayout).getVisibility());
        assertNotNull(activity.faceDetector);
        assertNotNull(activity.detailFaceDetector);
        assertEquals(ConsentInformation.NOT_REQUIRED, consent().getConsentStatus());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A thread named AdMob must finish within a 1 s join, so the ads start-up work doesn't
        // keep running.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("AdMob")) {
                try { t.join(1000); } catch (InterruptedException e) { }
                assertFalse("the ads start-up thread ends", t.isAlive());
            }
        }
    }

    @Test
    public void infoButtonShowsCommentAndIsDisabledFor800ms() {
        start();
        View info = activity.findViewById(R.id.infoBtn);
        // performClick runs at once, so the comment shows and the button is disabled before any
        // idle; 800 ms of simulated time enables it again.
        info.performClick();
        assertTrue(shown(R.id.commentLayout));
        assertEquals(activity.getString(R.string.start_comment2),
                ((TextView) activity.findViewById(R.id.comment)).getText().toString());
        assertFalse(info.isEnabled());
        idle(800);
        assertTrue(info.isEnabled());
    }

    @Test
    public void galleryPickFindsTheFaceAndCancelHidesProgress() throws Exception {
        start();
        click(R.id.galleryButton);
        // The loading indicator shows on the click itself, before the picker answers, and a cancel
        // must hide it again.
        assertTrue(shown(R.id.startLoading));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        // Null data with RESULT_CANCELED: the pick contract turns this into a null Uri.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertFalse(shown(R.id.startLoading));

        pick(face(80));
        assertTrue(shown(R.id.check_face_layout));
        assertEquals(1, activity.detectedFaces.size());
    }

    @Test
    public void cameraShotIsReadFromItsMediaStoreEntry() throws Exception {
        // Without a camera feature the button shows a dialog instead, as RulesTest checks, so the
        // feature is declared before start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        start();
        click(R.id.cameraButton);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app saves the MediaStore entry it made under mImageUri and hands the same Uri to the
        // camera as EXTRA_OUTPUT.
        Uri entry = Uri.parse(prefs().getString("mImageUri", ""));
        assertEquals(entry, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        File photo = save(face(80), Bitmap.CompressFormat.JPEG);
        // Plays the camera's part: reading that Uri now yields the saved JPEG.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(entry, () -> {
            try {
                return new FileInputStream(photo);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
        // The camera result carries no data, so the image can only come from the stored entry.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle(100);
        assertTrue(shown(R.id.check_face_layout));
    }

    @Test
    public void imageWithoutFaceShowsItAndBackReturnsToStart() throws Exception {
        Bitmap image = blank(300, 200);
        pickAfterStart(image);
        assertTrue(shown(R.id.check_faceNonDetect_layout));
        assertNotNull(((ImageView) activity.findViewById(R.id.check_faceNonDetect_layout)
                .findViewById(R.id.faceImageView)).getDrawable());
        click(R.id.backButton);
        assertTrue(shown(R.id.start_layout));
    }

    private void pickAfterStart(Bitmap image) throws Exception {
        start();
        pick(image);
    }

    @Test
    public void severalFacesAreListedTwoToARowAndTappingOneOpensIt() throws Exception {
        Bitmap image = blank(640, 360);
        // Two faces centred at x = 160 and x = 480, each 200 px wide, so they don't overlap.
        drawFace(new Canvas(image), 160, 180, 1, 80);
        drawFace(new Canvas(image), 480, 180, 1, 80);
        pickAfterStart(image);
        assertTrue(shown(R.id.check_face_select_layout));
        ListView list = activity.findViewById(R.id.faceGrid);
        // Two faces fill a single row: (2 + 1) / 2 = 1.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // face2 is the second cell of row 0, which is item 0*2+1, hence selectedIndex 1.
        row.findViewById(R.id.face2).performClick();
        idle(100);
        assertTrue(shown(R.id.check_face_layout));
        assertEquals(1, activity.selectedIndex);
    }

    @Test
    public void oneFaceShowsItsCropAndBackGoesOneScreenBack() throws Exception {
        pickAfterStart(face(80));
        View screen = activity.findViewById(R.id.check_face_layout);
        assertTrue(shown(R.id.check_face_layout));
        assertNotNull(((ImageView) screen.findViewById(R.id.faceImageView)).getDrawable());
        // With one face the select screen is skipped, so back from the face screen lands on start.
        click(R.id.back_face_select);
        assertTrue(shown(R.id.start_layout));
    }

    @Test
    public void scanDrawsAllPointsFadesAndShowsResult() throws Exception {
        pickAfterStart(face(80));
        click(R.id.nextButton1);
        assertTrue(shown(R.id.check_analyzing_eye_scan_layout));
        // 10 s of simulated time lets the whole point animation and the fade run to the end.
        idle(10000);
        FaceView faceView = activity.findViewById(R.id.faceView);
        assertEquals(144, faceView.points.size());
        // drawCount equal to the point count means every point was drawn.
        assertEquals(144, faceView.drawCount);
        // & 0xffffff drops the alpha, so only the colour is checked: black after the fade.
        assertEquals(0, ((ColorDrawable) activity.findViewById(R.id.check_analyzing_eye_scan_layout)
                .getBackground()).getColor() & 0xffffff);
        assertTrue(shown(R.id.check_result_layout));
    }

    @Test
    public void resultShowsDiagnosisAndBackReturnsToStart() throws Exception {
        pickAfterStart(face(80));
        click(R.id.nextButton1);
        // Skip ends the scan early; the 600 ms wait covers the move to the result screen.
        click(R.id.skipButton);
        idle(600);
        assertTrue(shown(R.id.check_result_layout));
        String html = advice();
        assertTrue(html.contains("<h3>顔の形からの診断結果</h3>"));
        assertTrue(html.contains("<h3>顔のバランスからの診断結果</h3>"));
        assertTrue(html.contains(activity.getString(R.string.diagnosis_downEye)));
        click(R.id.backButton2);
        assertTrue(shown(R.id.start_layout));
    }

    @Test
    public void backKeyWalksBackThenLeavesTheApp() throws Exception {
        pickAfterStart(face(80));
        assertTrue(shown(R.id.check_face_layout));
        // Back from the face screen returns to start without finishing; back on the start screen
        // finishes the activity.
        pressBack();
        assertTrue(shown(R.id.start_layout));
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // A full press, down then up, as the system delivers it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
    }

    @Test
    public void adTouchesAreCountedAndStopAtTheThreshold() {
        // commit writes the values before start reads the preferences. With today's date and 5
        // stored taps, the sixth tap passes and is saved, and the seventh is blocked with the
        // count left at 6, so the app's threshold here is 6.
        prefs().edit().putString("adTouchLastDate", today()).putInt("adTouchNum", 5).commit();
        start();
        assertTrue(tapAd());
        assertEquals(6, prefs().getInt("adTouchNum", 0));
        assertEquals(today(), prefs().getString("adTouchLastDate", ""));
        assertFalse(tapAd());
        assertEquals(6, prefs().getInt("adTouchNum", 0));
    }

    @Test
    public void consentFormIsShownWhenRequired() {
        // With consent required, the form must show as a dialog whose message is the
        // privacy-policy URL string.
        consent().setRequired(true);
        start();
        waitForConsent();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(form);
        assertEquals(activity.getString(R.string.AdMobPrivacyPolicyURL), shadowOf(form).getMessage().toString());
    }
}
