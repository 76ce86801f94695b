/*
 * Runs a face-reading flow inside one activity: a picked or captured image is decoded, capped in
 * size, turned upright from EXIF and searched at 0, 90, 180 and 270 degrees by a landmark
 * detector. Faces with a near-level cheek line are cropped at full size and checked by a contour
 * detector; confirmed pairs fill detectedFaces and detailFaces, which choose the no-face,
 * thumbnail or single-face screen. ScanAnimator then animates the chosen face's contour points,
 * and showResultScreen turns normalized points into ratios compared with fixed bands to build
 * advice HTML. Screens are layouts toggled by hideAllScreens, and Back walks screenStack through
 * goBack.
 */
package jp.gr.java_conf.siranet.facejudge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.ump.ConsentInformation;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import common.AdTouchLayout;
import common.BaseActivity;
import common.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Flow state lives in fields shared by the screen methods and the detector callbacks. The ML Kit
 * Task listeners are added without an executor, so they run on the main thread alongside the
 * screen methods that read and write the same fields.
 */
public class MainActivity extends BaseActivity {
    // 診断に使うのは元画像(Scaled)でSCALED_MAX_PIXELのピクセル数にスケーリング
    private final int SCALED_MAX_PIXEL = 350;

    // ロギング用のタグ
    private final String TAG = "check1";

    // 画面遷移をAndroidのスタックを使わずに自力でやる
    // スタックに積む定数一覧
    private final int START_SCREEN = 11;
    /**
     * These values are pushed onto screenStack and matched in goBack. Each show method pushes its
     * own value except showLandmarkScreen, which only sets screenState, so the scan screen is
     * never on the stack.
     */
    private final int NO_FACE_SCREEN = 12;
    private final int MULTIPLE_FACES_SCREEN = 13;
    private final int FACE_SELECT_SCREEN = 14;
    private final int LANDMARK_SCREEN = 15;
    private final int RESULT_SCREEN = 16;

    // ハンドラー AdMob用
    private final Handler handler = new Handler();

    // 同意フォームの処理に渡すフラグ
    private boolean busy = false;

    // 現在表示している画面
    private int screenState = 0;

    // 表示した画面をスタック
    private Deque screenStack = new ArrayDeque<>();

    // 読み込む画像の最大サイズ
    int maxImageSize = 2048;

    // 顔モデルのデータのポイントと各パーツの区切りのインデックス
    final int faceOutlineEnd = 36;
    /**
     * Index layout of the flat point list that showResultScreen builds from the contours: 0–35
     * outline, 36–40 left brow top, 41–45 left brow bottom, 46–50 right brow top, 51–55 right brow
     * bottom, 56–71 left eye, 72–87 right eye, 88–98 upper lip top, 99–107 upper lip bottom,
     * 108–116 lower lip top, 117–125 lower lip bottom, 126–127 nose bridge, 128–130 nose bottom.
     * The literal 46 in showLandmarkScreen is the start of the right brow top.
     */
    final int leftBrowBottomStart = 41;
    final int rightBrowBottomStart = 51;
    final int leftEyeStart = 56;
    final int rightEyeStart = 72;
    final int upperLipTopStart = 88;
    final int upperLipBottomStart = 99;
    final int lowerLipTopStart = 108;
    final int lowerLipBottomStart = 117;
    final int noseBridgeStart = 126;
    final int noseBottomStart = 128;
    final int landmarkCount = 131; // ランドマークポイント数
    final int outlineCount = 36; // 輪郭ポイント数

    // 診断の基準値（平均とばらつき）
    final float faceAspectMean = 1.1588386F;
    /**
     * Means and spreads for the twelve measures. The cut-offs in showResultScreen are literals
     * derived from these pairs, mostly mean minus and plus one dev. For example, 0.36903736 -
     * 0.034074172 = 0.3349632. eyeSize uses a third of its dev and noseWidth uses half of its dev.
     */
    final float faceAspectDev = 0.030378208F;
    final float faceShapeMean = 0.36903736F;
    final float faceShapeDev = 0.034074172F;
    final float faceRatioMean = 0.9860882F;
    final float faceRatioDev = 0.121403866F;
    final float eyeSizeMean = 0.026400704F;
    final float eyeSizeDev = 0.00461467F;
    final float eyeSlopeMean = 0.028342415F;
    final float eyeSlopeDev = 0.015509468F;
    final float eyeGapMean = 0.2582682F;
    final float eyeGapDev = 0.0078843655F;
    final float eyeAspectMean = 3.2889276F;
    final float eyeAspectDev = 0.5486427F;
    final float noseWidthMean = 0.2641649F;
    final float noseWidthDev = 0.016988674F;
    final float noseHeightMean = 0.3237236F;
    final float noseHeightDev = 0.02421442F;
    final float mouthWidthMean = 0.40000743F;
    final float mouthWidthDev = 0.04647894F;
    final float mouthAspectMean = 4.0172305F;
    final float mouthAspectDev = 0.78266776F;
    final float mouthCornerMean = 0.0048200586F;
    final float mouthCornerDev = 0.0072044088F;

    // 画像ファイルのUri
    private Uri imageUri;

    // カメラで撮影する画像の保存先としてContentResolverで作ったUri
    private Uri pendingImageUri;

    // 顔検出に使った回転角
    int rotationAngle;

    // 最初に検出に使った画像
    Bitmap originalBitmap;

    // 拡大縮小した画像 回転しながら分析する
    Bitmap scaledBitmap;

    // 拡大縮小率
    float scaleFactor;
    /**
     * Set by loadBitmap to the factor from Utils.calcScale when the image had to be shrunk, or to
     * 1.0 when it was decoded at full size.
     */
    float lastSampleScale;

    // 選択した顔の切り出し画像
    Bitmap selectedFaceBitmap;

    // スキャン表示の高さ
    int faceViewHeight;

    // 検出系のクラス
    FaceDetector faceDetector; // 大雑把な顔検出
    /**
     * faceDetector returns landmarks (the cheeks drive the tilt test) on the small rotated image.
     * detailFaceDetector returns all contours and runs on full-resolution crops, and its points
     * feed both the scan drawing and the measures.
     */
    FaceDetector detailFaceDetector; // 確定と詳細分析

    // 詳細検出中の件数
    int pendingDetailCount;

    // 詳細検出で確定した顔
    List detectedFaces = new ArrayList<>();

    // detailFaceDetectorで検出したFaceというかランドマーク情報群
    List detailFaces = new ArrayList<>();

    // 選択された顔の番号
    int selectedIndex;

    // 顔一覧表示用アダプター
    FaceGridAdapter faceListAdapter;

    // スキャン演出のアニメーション制御用
    ScanAnimator scanAnimator = new ScanAnimator();

    // カメラで撮影した画像を受け取る
    ActivityResultLauncher cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // RESULT_OK means the camera app finished. The photo normally lands in the
                    // EXTRA_OUTPUT URI, so resolveImageUri falls back to the stored URI when the
                    // returned Intent carries no data.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent resultData = result.getData();
                        imageUri = resolveImageUri(resultData);
                        loadImage(imageUri);
                    } else {
                        // 取り消しや失敗した時は最後に作ったImageUriを削除する
                        SharedPreferences dataStore;
                        // The URI is read back from preferences instead of pendingImageUri, which
                        // lives only in memory, so the MediaStore row created before launch can
                        // still be found if the activity was recreated while the camera was open.
                        dataStore = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                        Uri imageUri = Uri.parse(dataStore.getString("mImageUri", ""));
                        if (imageUri != null) {
                            final ContentResolver cr = getContentResolver();
                            try {
                                cr.delete(imageUri, null, null);
                            } catch (Exception e) {
                            }
                        }
                        // プログレスを非表示に
                        findViewById(R.id.startLoading).setVisibility(View.GONE);
                        // The key is cleared after the delete attempt whether or not the delete
                        // succeeded, so a later cancel does not act on this URI again.
                        SharedPreferences.Editor editor = dataStore.edit();
                        editor.remove("mImageUri");
                        editor.apply();
                    }
                }
            });

    /**
     * Receives the photo picker result. A null URI means the picker was closed without a choice,
     * and the spinner that the gallery button showed is hidden again.
     */
    private void handlePickedImage(Uri uri) {
        // ギャラリーから画像を選択した後の処理
        if (uri != null) {
            // uriがnullじゃない場合は画像がある
            loadImage(uri);
        } else {
            // 選択されてない場合プログレス非表示
            findViewById(R.id.startLoading).setVisibility(View.GONE);
        }
    }

    // ギャラリーから画像を指定する
    ActivityResultLauncher galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(), uri -> handlePickedImage(uri));

    /**
     * ログにスタックを出力する デバッグ用
     */
    private void logScreenStack() {
        // ログ出力に画面スタック(screenStack)を表示
        Iterator it = screenStack.iterator();
        // Builds one line with the newest screen first, since ArrayDeque.push adds at the head and
        // the iterator runs from head to tail. For example, after start and then face select, it
        // logs 14|11|.
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            sb.append(((Integer) it.next()).toString() + "|");
        }
        Log.d(TAG, sb.toString());
    }

    /**
     * 顔の領域を行列で元画像の座標に変換し、余白を付けて回転した顔画像を切り出す
     *
     * @param face  検出した顔
     * @param inMtx 検出画像の座標から元画像の座標への変換行列
     * @return 切り取り領域を回転し切り取った回転済みbitmap
     */
    public Bitmap cropFace(Face face, Matrix inMtx) {
        // 顔の領域
        Rect cropRect = face.getBoundingBox();
        // The detector's box is mapped into originalBitmap pixels, grown by 20% of its height
        // above and below and by 20% of its width on each side, clamped to the image, then rotated
        // upright. Example: a mapped box at left 50, top 40, 100 wide and 120 tall gives
        // marginWidth 20 and margin 24, so the crop spans x 30–170 and y 16–184, a 140 by 168
        // region before rotation.
        RectF rotCropRect = new RectF();
        rotCropRect.set(cropRect);

        // 領域を元画像の座標に変換
        RectF rectF = new RectF();
        // inMtx is the caller's reviseMtx, which already scales by 1/scaleFactor, so rectF is in
        // originalBitmap coordinates. mapRect yields the axis-aligned bounds of the mapped
        // corners.
        inMtx.mapRect(rectF, rotCropRect);

        // 切り出し領域を顔領域より20%ずつ大きくする
        int margin = (int) (rectF.height() * 0.20);
        int marginWidth = (int) (rectF.width() * 0.20);

        // 切り出し左上X座標(left-marginWidth)が0以下にならないように補正
        int rotCropRectLeft = (int) (rectF.left) - marginWidth;
        // Left and top are floored at 0, and right and bottom are capped at width-1 and height-1,
        // so createBitmap always receives a region inside the source. On a side that touches an
        // image edge, the margin is simply cut off.
        if (rotCropRectLeft < 0) rotCropRectLeft = 0;

        // 切り出し左上Y座標(top-margin)が0以下にならないように補正
        int rotCropRectTop = (int) (rectF.top) - margin;
        if (rotCropRectTop < 0) rotCropRectTop = 0;

        // 切り出し右下X座標(right+marginWidth)が画像幅以上にならないように補正
        int rotCropRectRigth = (int) (rectF.right) + marginWidth;
        if (rotCropRectRigth > originalBitmap.getWidth() - 1)
            rotCropRectRigth = originalBitmap.getWidth() - 1;
        // 切り出し右下Y座標(bottom+margin)が画像高さ以上にならないように補正
        int rotCropRectBottom = (int) (rectF.bottom) + margin;
        if (rotCropRectBottom > originalBitmap.getHeight() - 1)
            rotCropRectBottom = originalBitmap.getHeight() - 1;

        Matrix matrix = new Matrix();
        // The pivot is the crop's own centre. createBitmap with a matrix sizes its output to the
        // rotated bounds, so at 90 or 270 degrees the width and height of the result swap. The
        // filter flag smooths the rotated pixels.
        matrix.postRotate(rotationAngle, (rotCropRectRigth - rotCropRectLeft) / 2, (rotCropRectBottom - rotCropRectTop) / 2);

        return Bitmap.createBitmap(originalBitmap, rotCropRectLeft, rotCropRectTop,
                rotCropRectRigth - rotCropRectLeft, rotCropRectBottom - rotCropRectTop, matrix, true);
    }

    /**
     * 画像を0, 90, 180, 270度に回転して順に顔検出する
     * 顔が見つからなければ次の角度を試し、最後まで見つからなければ顔なし画面を表示する
     */
    public void tryAllRotations() {
        rotationAngle = 0;
        // The working copy is chosen once per image. When calcScale gives 1 or less, the image is
        // shrunk to fit a 350 by 350 box. Otherwise it is copied at full size and scaleFactor is
        // forced to 1, so the back-mapping matrix does not enlarge coordinates.
        scaleFactor = Utils.calcScale(new Size(originalBitmap.getWidth(), originalBitmap.getHeight()), new Size(SCALED_MAX_PIXEL, SCALED_MAX_PIXEL));
        if (scaleFactor <= 1) {
            // 画像を解析に使う大きさ(SCALED_MAX_PIXEL)に縮小
            scaledBitmap = Utils.resizeBitmap(originalBitmap, new Size(SCALED_MAX_PIXEL, SCALED_MAX_PIXEL));
        } else {
            scaledBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            scaleFactor = 1.0f;
        }

        // Each angle runs only when the previous one reported no usable face through onDone. An
        // angle that starts detail detection returns without calling onDone, which ends the chain.
        // Only after 270 also fails is the no-face screen shown.
        detectFacesAtRotation(0, new StepCallback() {
            @Override
            public void onDone() {
                detectFacesAtRotation(90, new StepCallback() {
                    @Override
                    public void onDone() {
                        detectFacesAtRotation(180, new StepCallback() {
                            @Override
                            public void onDone() {
                                detectFacesAtRotation(270, new StepCallback() {
                                    @Override
                                    public void onDone() {
                                        showNoFaceScreen();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 指定の角度まで画像を回転し顔が検出されたら詳細検出を呼び出す
     *
     * @param rotAngle 回転角
     * @param callback 詳細検出に進まなかった時に呼び出すコールバック
     */
    public void detectFacesAtRotation(int rotAngle, final StepCallback callback) {
        // The angle is kept in the field because cropFace and the later screens read rotationAngle
        // to rebuild the same matrix. createBitmap enlarges the output to hold the rotation, so at
        // 90 and 270 the rotated bitmap is height by width.
        this.rotationAngle = rotAngle;
        int scWidth = scaledBitmap.getWidth();
        int scHeight = scaledBitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.setRotate(rotationAngle, scWidth / 2, scHeight / 2);
        final Bitmap rotated =
                Bitmap.createBitmap(scaledBitmap, 0, 0, scWidth, scHeight, matrix, true);

        // Rotation 0 is passed because the pixels are already turned inside the bitmap.
        InputImage image = InputImage.fromBitmap(rotated, 0);
        faceDetector.process(image)
                .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                    @Override
                    public void onSuccess(List<Face> faces) {
                        if (faces.size() > 0) {
                            // 回転画像の座標から元画像の座標への変換
                            Matrix reviseMtx = new Matrix();
                            // - と + に注意
                            int rotatedWidth = rotated.getWidth();
                            int rotatedHeight = rotated.getHeight();
                            // Maps a point in the rotated image back to originalBitmap: shift the
                            // rotated centre to the origin, undo the rotation, shift to the scaled
                            // image's centre, then divide by scaleFactor. Example at 90 degrees
                            // with a 350 by 250 scaled image: rotated is 250 by 350, its centre
                            // (125, 175) goes to (0, 0), stays there, becomes (175, 125), and with
                            // scaleFactor 0.25 ends at (700, 500), the centre of a 1400 by 1000
                            // original.
                            reviseMtx.postTranslate(-rotatedWidth / 2, -rotatedHeight / 2);
                            reviseMtx.postRotate(-rotationAngle);
                            reviseMtx.postTranslate(scaledBitmap.getWidth() / 2, scaledBitmap.getHeight() / 2);
                            reviseMtx.postScale(1 / scaleFactor, 1 / scaleFactor);

                            Bitmap rotCropBitmap = null;
                            // The count is reset so it covers only the crops started for this
                            // angle. Each DetailFaceCollector adds one before processing. Because
                            // the Task listeners run later on the main thread, every increment in
                            // this loop happens before any callback subtracts.
                            pendingDetailCount = 0;
                            for (Face face : faces) {
                                FaceLandmark leftCheek = face.getLandmark(FaceLandmark.LEFT_CHEEK);
                                FaceLandmark rightCheek = face.getLandmark(FaceLandmark.RIGHT_CHEEK);
                                String errMsg = "";
                                // A face without both cheek landmarks cannot be tested for tilt,
                                // so it is skipped with a log line.
                                if (leftCheek == null || rightCheek == null) {
                                    errMsg = "(leftCheek == null || rightCheek == null)";
                                } else {
                                    // 両端の点を結ぶ線の角度で傾きを判別
                                    PointF leftCheekPos = leftCheek.getPosition();
                                    PointF rightCheekPos = rightCheek.getPosition();
                                    double theta = Math.atan2(
                                            (rightCheekPos.y - leftCheekPos.y),
                                            (rightCheekPos.x - leftCheekPos.x));
                                    // Rejects a face whose line from leftCheek to rightCheek
                                    // tilts more than 45 degrees either way. At the wrong rotation
                                    // this line points sideways or backwards (theta near plus or
                                    // minus 90 or 180 degrees), and that is what sends the search
                                    // on to the next angle.
                                    if ((theta < -Math.PI / 4) || (Math.PI / 4 < theta)) {
                                        errMsg = "(theta < -Math.PI/4 || Math.PI/4 < theta)" + (theta * 180 / Math.PI);
                                    } else {
                                        // 原寸画像から顔を切り出して詳細検出
                                        rotCropBitmap = cropFace(face, reviseMtx);

                                        // The crop comes from originalBitmap rather than the
                                        // 350-pixel working copy, so the contour detector sees
                                        // full resolution. cropFace has already turned it upright
                                        // using the same rotationAngle.
                                        InputImage image = InputImage.fromBitmap(rotCropBitmap, 0);
                                        new DetailFaceCollector(face).detectDetails(image);
                                        Log.d("", "");
                                        continue;
                                    }
                                }
                                Log.d(TAG, errMsg);
                            }
                            // rotCropBitmap is non-null only when at least one face passed the
                            // tilt test and started detail detection. The collectors' callbacks
                            // then pick the next screen, so returning here skips onDone and stops
                            // trying further angles.
                            if (rotCropBitmap != null) {
                                return;
                            }
                        }

                        // 顔がないか、詳細検出に進めなかった場合
                        callback.onDone();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A detector failure counts as no face at this angle and moves the chain
                        // on.
                        callback.onDone();
                    }
                });
    }

    /**
     * 撮影結果のIntentから画像のUriを得る
     */
    protected Uri resolveImageUri(Intent data) {
        // Tries three sources in order: the Intent's data, then the URI saved under mImageUri when
        // the camera was launched, then the newest row of the external images table sorted by
        // date_added and _id descending. The second case also restores pendingImageUri.
        Uri currentUri = (data != null) ? data.getData() : null;

        if (currentUri == null) {
            // 保存しておいたimageUriを復旧する
            SharedPreferences dataStore;
            dataStore = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
            currentUri = Uri.parse(dataStore.getString("mImageUri", ""));
            pendingImageUri = currentUri;
        }

        if (currentUri == null) {
            // 最後に追加された画像をgalleryから選択する
            ContentResolver cr = getContentResolver();
            Uri allImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // A null projection returns every column. Only _ID of the first row is read, and it is
            // appended to the table URI to form the content URI.
            Cursor cursor = cr.query(allImages, null, null, null, "date_added DESC,_id DESC");
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    final int columnIndexId =
                            cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    String id = cursor.getString(columnIndexId);
                    currentUri = Uri.withAppendedPath(allImages, id);
                }
                cursor.close();
            }
        }
        return currentUri;
    }


    /**
     * Start画面を表示させる。
     */
    public void showStartScreen() {
        // START_SCREEN is pushed on top of whatever the stack holds. Callers that want a fresh
        // start empty the stack first, as the back buttons on the no-face and result screens do.
        // The click listeners are installed again on each call, replacing the earlier ones.
        screenState = START_SCREEN;
        screenStack.push(screenState);
        logScreenStack();

        hideAllScreens();
        final View startLayoutView = findViewById(R.id.start_layout);
        startLayoutView.setVisibility(View.VISIBLE);
        final View commentView = startLayoutView.findViewById(R.id.commentLayout);
        commentView.setVisibility(View.INVISIBLE);

        final ImageView infoBtn = startLayoutView.findViewById(R.id.infoBtn);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled for 800 ms to absorb repeated taps. The gallery, camera,
                // skip and result back buttons use the same pattern.
                infoBtn.setEnabled(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        infoBtn.setEnabled(true);
                    }
                }, 800);
                final View commentView = startLayoutView.findViewById(R.id.commentLayout);
                commentView.setVisibility(View.VISIBLE);
                TextView cmtView = startLayoutView.findViewById(R.id.comment);
                cmtView.setText(R.string.start_comment2);
            }
        });
        ImageView galleryImg = startLayoutView.findViewById(R.id.galleryButton);
        galleryImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                galleryImg.setEnabled(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        galleryImg.setEnabled(true);
                    }
                }, 800);
                // galleryボタン押すとギャラリーから画像を選択
                View loadingView = findViewById(R.id.startLoading);
                loadingView.setVisibility(View.VISIBLE);
                // The picker is limited to images. The spinner made visible above is hidden by
                // hideAllScreens once a detection screen appears, by loadImage when decoding
                // fails, or by handlePickedImage when nothing is chosen.
                galleryLauncher.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            }
        });

        // カメラアイコンが押されたとき Cameraを起動して撮影画像を画像表示する
        ImageView cameraImg = startLayoutView.findViewById(R.id.cameraButton);
        cameraImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraImg.setEnabled(false);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraImg.setEnabled(true);
                    }
                }, 800);
                AlertDialog.Builder builder = null;
                // Without any camera, a dialog with only a title and OK is prepared. With a
                // camera, a MediaStore row is created first so the camera app writes its JPEG to
                // that URI.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    builder = new AlertDialog.Builder(MainActivity.this)
                            .setPositiveButton(R.string.dialog_ok, null)
                            .setTitle(MainActivity.this.getResources().getString(R.string.dialog_use_camera_title));
                } else {
                    // カメラで取り込んだイメージをgalleryのUriにして保存する
                    ContentValues values = new ContentValues();
                    // The millisecond timestamp gives each capture its own title. The new URI is
                    // also saved to preferences, because the capture callback and its cancel path
                    // read the saved copy rather than the in-memory field.
                    String imageName = System.currentTimeMillis() + ".jpg";
                    values.put(MediaStore.Images.Media.TITLE, imageName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    pendingImageUri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    // 画像ファイルのURIを保存しておく
                    SharedPreferences dataStore;
                    dataStore = getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = dataStore.edit();
                    editor.putString("mImageUri", pendingImageUri.toString());
                    editor.apply();

                    final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            pendingImageUri);
                    try {
                        cameraLauncher.launch(cameraIntent);
                    } catch (ActivityNotFoundException e) {
                        builder = new AlertDialog.Builder(MainActivity.this)
                                .setMessage(R.string.dialog_act_not_found)
                                .setPositiveButton(R.string.dialog_ok, null);
                    }
                }
                // builder stays null when the camera launched, so a dialog appears only in the two
                // error cases.
                if (builder != null) {
                    builder.show();
                }
            }
        });

        // 過去情報クリア
        detectedFaces = new ArrayList<Face>();
        // detectedFaces and detailFaces are parallel lists appended by DetailFaceCollector. A
        // fresh start clears both, so a new image does not inherit old entries or indexes.
        detailFaces = new ArrayList<Face>();
    }


    /**
     * 顔がない画像
     */
    public void showNoFaceScreen() {
        // Shown when no angle gives a face that passes the tilt test, or when no crop's detail
        // detection finds exactly one face. It displays the whole loaded image.
        screenState = NO_FACE_SCREEN;
        screenStack.push(screenState);
        logScreenStack();

        hideAllScreens();
        View noFaceScreen = findViewById(R.id.check_faceNonDetect_layout);
        noFaceScreen.setVisibility(View.VISIBLE);
        // 画像表示
        ImageView imageView = noFaceScreen.findViewById(R.id.faceImageView);
        imageView.setImageBitmap(originalBitmap);

        Button nextButton = noFaceScreen.findViewById(R.id.backButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 元画像選択に戻る
                while (screenStack.size() > 0) {
                    // Emptying the stack leaves showStartScreen's push as the only entry, so Back
                    // on the start screen falls through goBack to the default key handling.
                    screenStack.pop();
                }
                showStartScreen();
            }
        });
    }


    /**
     * 顔が複数解析された画像の表示
     */
    public void showMultipleFacesScreen() {
        screenState = MULTIPLE_FACES_SCREEN;
        screenStack.push(screenState);
        logScreenStack();

        hideAllScreens();
        View multipleFacesScreen = findViewById(R.id.check_face_select_layout);
        multipleFacesScreen.setVisibility(View.VISIBLE);

        // 顔画像のループ
        int scWidth = scaledBitmap.getWidth();
        int scHeight = scaledBitmap.getHeight();
        // After a 90 or 270 degree turn the detection image is height by width. The swap gives
        // that rotated size, matching the rotated.getWidth() values used in detectFacesAtRotation,
        // so the resulting matrix is the same.
        if (rotationAngle == 90 || rotationAngle == 270) {
            int tmp = scWidth;
            scWidth = scHeight;
            scHeight = tmp;
        }
        Matrix reviseMtx = new Matrix();
        // - と + に注意
        reviseMtx.postTranslate(-scWidth / 2, -scHeight / 2);
        reviseMtx.postRotate(-rotationAngle);
        reviseMtx.postTranslate(scaledBitmap.getWidth() / 2, scaledBitmap.getHeight() / 2);
        reviseMtx.postScale(1 / scaleFactor, 1 / scaleFactor);
        // Each confirmed coarse face is cropped again from originalBitmap in detectedFaces order,
        // so a tapped thumbnail maps straight back to selectedIndex.
        List<Bitmap> faceList = new ArrayList<Bitmap>();
        for (Face face : (List<Face>) detectedFaces) {
            Bitmap rotCropBitmap = cropFace(face, reviseMtx);
            faceList.add(rotCropBitmap);
        }
        // The adapter's items are replaced before it is attached, so reaching this screen again
        // through goBack rebuilds the thumbnails.
        faceListAdapter.items = faceList;
        ListView listView = findViewById(R.id.faceGrid);
        listView.setAdapter(faceListAdapter);
    }


    /**
     * 選択した顔を表示させる画面(選択済み1点)
     */
    public void showFaceSelectScreen() {
        screenState = FACE_SELECT_SCREEN;
        screenStack.push(screenState);
        logScreenStack();

        hideAllScreens();
        final View faceSelectedScreen = findViewById(R.id.check_face_layout);
        faceSelectedScreen.setVisibility(View.VISIBLE);

        // 一覧から選択したときの顔を画像表示
        int scWidth = scaledBitmap.getWidth();
        int scHeight = scaledBitmap.getHeight();
        if (rotationAngle == 90 || rotationAngle == 270) {
            int tmp = scWidth;
            scWidth = scHeight;
            scHeight = tmp;
        }
        Matrix reviseMtx = new Matrix();
        // - と + に注意
        reviseMtx.postTranslate(-scWidth / 2, -scHeight / 2);
        reviseMtx.postRotate(-rotationAngle);
        reviseMtx.postTranslate(scaledBitmap.getWidth() / 2, scaledBitmap.getHeight() / 2);
        reviseMtx.postScale(1 / scaleFactor, 1 / scaleFactor);
        // The chosen coarse face is cropped with the same matrix and margins used when its detail
        // detection ran, so the contour coordinates in detailFaces line up with this bitmap. The
        // nextButton handler then stores it as selectedFaceBitmap for the scan.
        final Bitmap faceBitmap = cropFace((Face) detectedFaces.get(selectedIndex), reviseMtx);
        ImageView imageView = faceSelectedScreen.findViewById(R.id.faceImageView);
        imageView.setImageBitmap(faceBitmap);

        Button nextButton = faceSelectedScreen.findViewById(R.id.nextButton1);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // スキャン画面に移動
                selectedFaceBitmap = faceBitmap;
                // The progress view is measured here while this screen is visible.
                // showLandmarkScreen uses that height as the starting height of its shrinking bar.
                faceViewHeight = faceSelectedScreen.findViewById(R.id.scanProgress).getHeight();
                showLandmarkScreen();
            }
        });
        Button backFaceListButton = faceSelectedScreen.findViewById(R.id.back_face_select);
        backFaceListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 一つ前の画面に戻る
                goBack();
            }
        });
    }

    /**
     * 顔を走査する画面
     */
    public void showLandmarkScreen() {
        // This screen is not pushed, so Back during the scan goes through goBack to the screen
        // below face select. onKeyDown stops the animation first.
        screenState = LANDMARK_SCREEN;
        hideAllScreens();
        final View landmarkScreen = findViewById(R.id.check_analyzing_eye_scan_layout);
        landmarkScreen.setVisibility(View.VISIBLE);

        ImageView imageView = landmarkScreen.findViewById(R.id.faceImageView);
        imageView.setImageBitmap(selectedFaceBitmap);

        // 選択した顔の詳細検出結果
        final Face selectedFace = (Face) detailFaces.get(selectedIndex);

        // アニメーション処理
        scanAnimator.resetAnimation();
        scanAnimator.progressView = landmarkScreen.findViewById(R.id.scanProgress);
        scanAnimator.currentHeight = faceViewHeight;
        // The bar loses a tenth of its height each tick. For example, 500 px gives a step of 50:
        // the bar reaches 0 after ten ticks and moves to the fade on the eleventh, when the height
        // would go negative.
        scanAnimator.heightStep = scanAnimator.currentHeight / 10;
        LinearLayout.LayoutParams lParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, faceViewHeight);
        scanAnimator.progressView.setLayoutParams(lParams);

        scanAnimator.backgroundLayout = (RelativeLayout) landmarkScreen;
        // The layout background must be a ColorDrawable for this cast. colorStep is a tenth of the
        // brightest channel; for example, a maximum of 200 gives 20 per tick. The image alpha
        // drops by a twentieth per tick, which is 12 per tick when the alpha is 255.
        int bgColor = ((ColorDrawable) scanAnimator.backgroundLayout.getBackground()).getColor();
        int red = (bgColor >> 16) & 0xff;
        int green = (bgColor >> 8) & 0xff;
        int blue = bgColor & 0xff;
        int maxColor = (red > green ? red : green);
        maxColor = (maxColor > blue ? maxColor : blue);
        scanAnimator.colorStep = maxColor / 10;
        scanAnimator.faceImageView = landmarkScreen.findViewById(R.id.faceImageView);
        scanAnimator.alphaStep = scanAnimator.faceImageView.getImageAlpha() / 20;

        // ランドマークをライン描画で連結
        List landmark = selectedFace.getAllContours();
        // Every contour group's points are flattened into one list. The indexes used below assume
        // the layout given by the point constants.
        List facePos = new ArrayList();
        for (FaceContour group : (List<FaceContour>) landmark) {
            facePos.addAll(group.getPoints());
        }

        List<PointF> pointList = new ArrayList<PointF>();
        // One (-1, -1) instance is appended after each group to separate the groups in pointList,
        // which is handed to FaceView for drawing.
        final PointF pointSeparator = new PointF(-1, -1);
        int startPoint = 0;
        // The outline and the four brow segments are added in reverse. With endPoints 36, 41, 46,
        // 51, 56, the loop emits 35 down to 0, then 40 to 36, 45 to 41, 50 to 46 and 55 to 51,
        // each followed by a separator.
        int[] endPoints = {faceOutlineEnd, leftBrowBottomStart, 46, rightBrowBottomStart, leftEyeStart};
        for (int i = 0; i < endPoints.length; i++) {
            int endPoint = endPoints[i];
            int reverseStartPoint = endPoint - 1;
            for (int j = reverseStartPoint; j >= startPoint; j--) {
                PointF p = (PointF) facePos.get(j);
                pointList.add(p);
            }
            pointList.add(pointSeparator);
            startPoint = endPoint;
        }
        // The eyes are added forward, 56 to 71 and then 72 to 87.
        startPoint = leftEyeStart;
        int[] endPoints2 = {rightEyeStart, upperLipTopStart};
        for (int i = 0; i < endPoints2.length; i++) {
            int endPoint = endPoints2[i];
            for (int j = startPoint; j < endPoint; j++) {
                PointF p = (PointF) facePos.get(j);
                pointList.add(p);
            }
            pointList.add(pointSeparator);
            startPoint = endPoint;
        }
        // Nose bridge points 126 and 127 form one group, and nose bottom points 128 to 130 form
        // another.
        PointF p = (PointF) facePos.get(noseBridgeStart);
        pointList.add(p);
        p = (PointF) facePos.get(noseBridgeStart + 1);
        pointList.add(p);
        pointList.add(pointSeparator);
        p = (PointF) facePos.get(noseBottomStart);
        pointList.add(p);
        p = (PointF) facePos.get(noseBottomStart + 1);
        pointList.add(p);
        p = (PointF) facePos.get(noseBottomStart + 2);
        pointList.add(p);
        pointList.add(pointSeparator);

        // 続き
        startPoint = upperLipTopStart;
        // The upper lip contours go forward, 88 to 98 and then 99 to 107. The lower lip loop that
        // follows goes in reverse, 116 down to 108 and then 125 down to 117.
        int[] endPoints4 = {upperLipBottomStart, lowerLipTopStart};
        for (int i = 0; i < endPoints4.length; i++) {
            int endPoint = endPoints4[i];
            for (int j = startPoint; j < endPoint; j++) {
                p = (PointF) facePos.get(j);
                pointList.add(p);
            }
            pointList.add(pointSeparator);
            startPoint = endPoint;
        }
        startPoint = lowerLipTopStart;
        int[] endPoints5 = {lowerLipBottomStart, noseBridgeStart};
        for (int i = 0; i < endPoints5.length; i++) {
            int endPoint = endPoints5[i];
            int reverseStartPoint = endPoint - 1;
            for (int j = reverseStartPoint; j >= startPoint; j--) {
                p = (PointF) facePos.get(j);
                pointList.add(p);
            }
            pointList.add(pointSeparator);
            startPoint = endPoint;
        }
        scanAnimator.faceView = landmarkScreen.findViewById(R.id.faceView);
        scanAnimator.faceView.points = pointList;
        scanAnimator.faceView.drawCount = 0;
        scanAnimator.faceView.bitmap = selectedFaceBitmap;
        // landmarkTotal counts the separators too. With 131 points and 13 separators, the landmark
        // phase takes 144 ticks, about 5.8 seconds at 40 ms.
        scanAnimator.landmarkTotal = pointList.size();
        scanAnimator.overlayView = landmarkScreen.findViewById(R.id.overlay);
        scanAnimator.overlayView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        Button nextButton = landmarkScreen.findViewById(R.id.skipButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // completeAnimation sets finished but leaves ready false, so the loop below still
                // schedules the result screen 500 ms later.
                nextButton.setEnabled(false);
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // ボタン連打を防ぐためロックを解除する
                        nextButton.setEnabled(true);
                    }
                }, 800);

                // アニメーションを止めて診断結果へ進む
                scanAnimator.completeAnimation();
            }
        });

        // アニメーションを進めるhandler
        final Handler animationHandler = new Handler();
        // ScanAnimator is stepped every 40 ms on the main thread until finished. If ready is still
        // false at that point, the result screen follows 500 ms later. A stopAnimation call from
        // onKeyDown sets ready, so the loop does not schedule it.
        animationHandler.post(new Runnable() {
            @Override
            public void run() {
                scanAnimator.stepAnimation();
                if (scanAnimator.finished == false) {
                    animationHandler.postDelayed(this, 40);
                } else {
                    // 中断されていなければアニメーション完了後診断結果レイアウトに遷移
                    if (scanAnimator.ready == false) {
                        animationHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 診断結果を表示するレイアウト
                                showResultScreen();
                            }
                        }, 500);
                    }
                }
            }
        });
    }

    public void showResultScreen() {
        // This screen is pushed like the others, so Back through goBack returns to face select,
        // which crops and shows the face again.
        screenState = RESULT_SCREEN;
        screenStack.push(screenState);
        logScreenStack();

        hideAllScreens();
        View resultScreen = findViewById(R.id.check_result_layout);
        resultScreen.setVisibility(View.VISIBLE);
        Button backButton = resultScreen.findViewById(R.id.backButton2);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton.setEnabled(false);
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // ボタン連打を防ぐためロックを解除する
                        backButton.setEnabled(true);
                    }
                }, 800);

                // 診断を終えて選択画像に戻る
                while (screenStack.size() > 0) {
                    screenStack.pop();
                }
                showStartScreen();
            }
        });

        // selectedIndex picks the contour result paired with the chosen coarse face, since both
        // lists were appended together.
        final Face selectedFace = (Face) detailFaces.get(selectedIndex);

        // ランドマークを処理しやすいように座標変換
        List positionList = new ArrayList<PointF>();
        // Contours are appended in the fixed order the index constants describe, so
        // positionList.get(126) is the first nose bridge point regardless of the order
        // getAllContours uses.
        positionList.addAll(selectedFace.getContour(FaceContour.FACE).getPoints());
        positionList.addAll(selectedFace.getContour(FaceContour.LEFT_EYEBROW_TOP).getPoints());
        positionList.addAll(selectedFace.getContour(FaceContour.LEFT_EYEBROW_BOTTOM).getPoints());
        positionList.addAll(selectedFace.getContour(FaceContour.RIGHT_EYEBROW_TOP).getPoints());
        positionList.addAll(selectedFace.getContour(FaceContour.RIGHT_EYEBROW_BOTTOM).getPoints());
        positionList.addAll(selectedFace.getContour(FaceContour.LEFT_EYE).getPoints());
        positionList.addAll(selectedFace.getContour(FaceContour.RIGHT_EYE).getPoints());
        positionList.addAll(selectedFace.getContour(FaceContour.UPPER_LIP_TOP).getPoints());
        positionList.addAll(selectedFace.getContour(FaceContour.UPPER_LIP_BOTTOM).getPoints());
        positionList.addAll(selectedFace.getContour(FaceContour.LOWER_LIP_TOP).getPoints());
        positionList.addAll(selectedFace.getContour(FaceContour.LOWER_LIP_BOTTOM).getPoints());
        positionList.addAll(selectedFace.getContour(FaceContour.NOSE_BRIDGE).getPoints());
        positionList.addAll(selectedFace.getContour(FaceContour.NOSE_BOTTOM).getPoints());
        // 126番と129番の点を結ぶ線が縦になるように回転
        float lastX, lastY, diffX, diffY, tX, tY;
        // The first nose bridge point (126) and the middle of the three nose bottom points (129)
        // define the face's vertical axis.
        tX = ((PointF) positionList.get(noseBridgeStart)).x;
        tY = ((PointF) positionList.get(noseBridgeStart)).y;
        diffX = ((PointF) positionList.get(129)).x - tX;
        diffY = ((PointF) positionList.get(129)).y - tY;
        // Rotates every point about the origin by theta so the vector from noseBridgeStart (126)
        // to point 129 ends up along +y. Example: a vector (10, 0) gives atan2 = 0 and theta =
        // pi/2, and (10, 0) turns into (0, 10). A vector already along +y gives theta = 0.
        double theta = Math.PI / 2 - Math.atan2(diffY, diffX);
        // Only the first landmarkCount (131) entries are rotated. The turn is about (0, 0), which
        // moves the points but keeps every distance and angle between them.
        for (int i = 0; i < landmarkCount; i++) {
            lastX = ((PointF) positionList.get(i)).x;
            lastY = ((PointF) positionList.get(i)).y;
            tX = (float) ((lastX * Math.cos(theta)) - (lastY * Math.sin(theta)));
            tY = (float) ((lastX * Math.sin(theta)) + (lastY * Math.cos(theta)));
            positionList.set(i, new PointF(tX, tY));
        }
        // 顔の輪郭の幅で座標を正規化
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = 0;
        float maxY = 0;
        // The bounding box is taken from the 36 outline points only, after rotation, so it is
        // aligned with the face's own vertical axis.
        for (int i = 0; i < outlineCount; i++) {
            tX = ((PointF) positionList.get(i)).x;
            tY = ((PointF) positionList.get(i)).y;
            if (tX < minX) minX = tX;
            if (maxX < tX) maxX = tX;
            if (tY < minY) minY = tY;
            if (maxY < tY) maxY = tY;
        }
        float rectWidth = maxX - minX;
        float rectHeigh = maxY - minY;
        // Both x and y are divided by the outline width, which keeps proportions: the outline then
        // spans x 0 to 1 and y 0 to rectHeigh/rectWidth. Example: an outline 200 wide and 230 tall
        // gives an aspect of 1.15, and a point 100 right of and 115 below the box corner becomes
        // (0.5, 0.575).
        for (int i = 0; i < landmarkCount; i++) {
            lastX = ((PointF) positionList.get(i)).x;
            lastY = ((PointF) positionList.get(i)).y;
            positionList.set(i, new PointF((lastX - minX) / rectWidth, (lastY - minY) / rectWidth));
        }


        // 顔の形
        float faceShape = rectHeigh / rectWidth;
        // faceShape is twice the aspect minus the normalized y of outline points 13 and 23.
        // Example: aspect 1.15 with both points at y 0.96 gives 2.30 - 1.92 = 0.38, inside the
        // 0.3349632–0.40311152 band.
        faceShape = faceShape * 2 - ((PointF) positionList.get(13)).y - ((PointF) positionList.get(23)).y;

        // 顔の縦比率
        float numL, numR, denR;
        // verticalRate compares two spans. The first runs from the brows (mean y of points 45 and
        // 55, the last bottom-brow points) down to nose point 129. The second runs from 129 down
        // to the bottom of the outline box, at y equal to the aspect. Example: brows 0.40, nose
        // 0.75 and aspect 1.15 give 0.35 / 0.40 = 0.875, the middle band.
        numL = ((PointF) positionList.get(45)).y + ((PointF) positionList.get(55)).y;
        numR = ((PointF) positionList.get(129)).y;
        numL /= 2;
        denR = rectHeigh / rectWidth - numR;
        float verticalRate = (numR - numL) / denR;

        // 目の形
        float leftEyeWidth = ((PointF) positionList.get(64)).x - ((PointF) positionList.get(56)).x;
        // Eye width is measured between points 0 and 8 of each 16-point eye ring, and eye height
        // between points 4 and 12. eyeSize sums the two width-times-height products, in units of
        // the outline width squared.
        float leftEyeHeight = ((PointF) positionList.get(68)).y - ((PointF) positionList.get(60)).y;
        float leftEyeSize = leftEyeWidth * leftEyeHeight;
        float rightEyeWidth = ((PointF) positionList.get(80)).x - ((PointF) positionList.get(72)).x;
        float rightEyeHeight = ((PointF) positionList.get(84)).y - ((PointF) positionList.get(76)).y;
        float rightEyeSize = rightEyeWidth * rightEyeHeight;
        float eyeSize = leftEyeSize + rightEyeSize;

        // Each slope is a y difference in the rotated frame, where +y runs from bridge to nose
        // bottom. The right eye's points are subtracted in the opposite order (72 minus 80), so a
        // mirrored tilt gives the same sign on both sides.
        float leftEyeSlope = ((PointF) positionList.get(64)).y - ((PointF) positionList.get(56)).y;
        float rightEyeSlope = ((PointF) positionList.get(72)).y - ((PointF) positionList.get(80)).y;
        float eyeSlope = leftEyeSlope + rightEyeSlope;

        // Horizontal gap from left-eye point 64 to right-eye point 72, in outline widths.
        float eyeGapLeft = ((PointF) positionList.get(72)).x - ((PointF) positionList.get(64)).x;

        float eyeAspect = (leftEyeWidth + rightEyeWidth) / (leftEyeHeight + rightEyeHeight);

        // Nose width uses the outer nose-bottom points 128 and 130. Nose height runs from bridge
        // point 126 to 127.
        float noseWidth = ((PointF) positionList.get(130)).x - ((PointF) positionList.get(128)).x;
        float noseHeight = ((PointF) positionList.get(127)).y - ((PointF) positionList.get(126)).y;

        // Mouth width spans upper-lip-top points 88 and 98. mouthHight adds the upper lip's y
        // extent (103 minus 93) to the lower lip's (121 minus 112), so mouthAspect is width over
        // total lip thickness. For example, a width of 0.40 and a thickness of 0.10 give 4.0.
        float mouthWidth = ((PointF) positionList.get(98)).x - ((PointF) positionList.get(88)).x;
        float mouthHight = ((PointF) positionList.get(103)).y - ((PointF) positionList.get(93)).y;
        mouthHight = mouthHight + ((PointF) positionList.get(121)).y - ((PointF) positionList.get(112)).y;
        float mouthAspect = mouthWidth / mouthHight;

        // 口角のY座標の上下差
        float mouthCornerSlope = -1;
        // The corner measure is computed only when the gap from point 103 to point 112 is smaller
        // than the upper lip's extent (103 minus 93). Otherwise it keeps -1, which the mouth
        // branch treats as no value.
        if ((((PointF) positionList.get(112)).y - ((PointF) positionList.get(103)).y) < (((PointF) positionList.get(103)).y - ((PointF) positionList.get(93)).y)) {
            float upperLip = ((PointF) positionList.get(99)).y + ((PointF) positionList.get(107)).y;
            float lowerLip = ((PointF) positionList.get(103)).y + ((PointF) positionList.get(107)).y;
            mouthCornerSlope = (lowerLip / 2) - (upperLip / 2);
        }


        Log.d(TAG, "---- ");
        int format;
        // 顔の形
        String advice1 = "";
        // 0.3349632 and 0.40311152 are faceShapeMean minus and plus faceShapeDev. The literal
        // 1.1588386 equals faceAspectMean and splits each of the two lower bands into squarer and
        // longer outlines.
        if (faceShape < 0.3349632f) {
            if (rectHeigh / rectWidth < 1.1588386f) {
                format = R.string.diagnosis_squareFaceShape;
                Log.d(TAG, "顔の形：正方形型 " + faceShape);
            } else {
                format = R.string.diagnosis_longOblongFaceShape;
                Log.d(TAG, "顔の形：長方形型 " + faceShape);
            }
        } else if (faceShape < 0.40311152f) {
            if (rectHeigh / rectWidth < 1.1588386f) {
                format = R.string.diagnosis_oblongFaceShape;
                Log.d(TAG, "顔の形：丸型 " + faceShape);
            } else {
                format = R.string.diagnosis_eggFaceShape;
                Log.d(TAG, "顔の形：卵型 " + faceShape);
            }
        } else {
            format = R.string.diagnosis_invertedTriangleFaceShape;
            Log.d(TAG, "顔の形：逆三角形型 " + faceShape);
        }
        advice1 = getString(format);

        // 顔のバランス
        String advice2 = "";
        // 0.86468434 and 1.1074921 are faceRatioMean minus and plus faceRatioDev. Every branch
        // assigns advice2.
        if (verticalRate < 0.86468434f) {
            advice2 += getString(R.string.diagnosis_faceRatioHigh);
            Log.d(TAG, "顔の比率：中停 < 下停");
        } else if (verticalRate < 1.1074921f) {
            advice2 += getString(R.string.diagnosis_faceRatioSame);
            Log.d(TAG, "顔の比率：中停 = 下停");
        } else {
            advice2 = getString(R.string.diagnosis_faceRatioLow);
            Log.d(TAG, "顔の比率：中停 > 下停");
        }

        // 目
        String advice3 = "";
        // The eye tree checks aspect, then slope, then gap, then size, and the first measure
        // outside its band decides. 2.740285/3.8375702 are eyeAspectMean minus and plus dev,
        // 0.012832947/0.043851882 are eyeSlope minus and plus dev, and 0.25038385/0.26615256 are
        // eyeGap minus and plus dev. When all four measures are inside their bands, advice3 stays
        // empty.
        if (eyeAspect < 2.740285f) {
            format = R.string.diagnosis_longEye;
            advice3 = getString(format);
            Log.d(TAG, "目：丸い目 " + eyeAspect);
        } else if (eyeAspect < 3.8375702f) {
            if (eyeSlope < 0.012832947f) {
                format = R.string.diagnosis_downEye;
                advice3 = getString(format);
                Log.d(TAG, "目：下がり目 " + eyeSlope);
            } else if (eyeSlope < 0.043851882f) {
                if (eyeGapLeft < 0.25038385f) {
                    format = R.string.diagnosis_separateEye;
                    advice3 = getString(format);
                    Log.d(TAG, "目：近寄っている " + eyeGapLeft);
                } else if (eyeGapLeft < 0.26615256f) {
                    // The size bands are eyeSizeMean minus and plus a third of eyeSizeDev:
                    // 0.026400704 ∓ 0.0015382 gives 0.024862481 and 0.027938927. The empty middle
                    // branch gives no eye advice.
                    if (eyeSize < 0.024862481f) {
                        format = R.string.diagnosis_smallEye;
                        advice3 = getString(format);
                        Log.d(TAG, "目：小さな目 " + eyeSize);
                    } else if (eyeSize < 0.027938927f) {
                    } else {
                        format = R.string.diagnosis_bigEye;
                        advice3 = getString(format);
                        Log.d(TAG, "目：大きな目 " + eyeSize);
                    }
                } else {
                    format = R.string.diagnosis_widelyEyedEye;
                    advice3 = getString(format);
                    Log.d(TAG, "目：離れている " + eyeGapLeft);
                }
            } else {
                format = R.string.diagnosis_upEye;
                advice3 = getString(format);
                Log.d(TAG, "目：上がり目 " + eyeSlope);
            }
        } else {
            format = R.string.diagnosis_thinEye;
            advice3 = getString(format);
            Log.d(TAG, "目：細い目 " + eyeAspect);
        }

        // 鼻
        String advice4 = "";
        // The width bands are noseWidthMean minus and plus half of noseWidthDev (0.2641649 ∓
        // 0.0084943). Only a middle width goes on to the height test, whose bands are
        // noseHeightMean minus and plus noseHeightDev; a middle height leaves advice4 empty.
        if (noseWidth < 0.25567055f) {
            // 小さい鼻
            format = R.string.diagnosis_smallNose;
            advice4 = getString(format);
            Log.d(TAG, "鼻：小さい鼻 " + noseWidth);
        } else if (noseWidth < 0.27265924f) {

            if (noseHeight < 0.2995092f) {
                // 短い鼻
                format = R.string.diagnosis_shortNose;
                advice4 = getString(format);
                Log.d(TAG, "鼻：短い鼻 " + noseHeight);
            } else if (noseHeight < 0.34793803f) {
            } else {
                // 長い鼻
                format = R.string.diagnosis_longNose;
                advice4 = getString(format);
                Log.d(TAG, "鼻：長い鼻 " + noseHeight);
            }
        } else {
            // 大きい鼻
            format = R.string.diagnosis_bigNose;
            advice4 = getString(format);
            Log.d(TAG, "鼻：大きい鼻 " + noseWidth);
        }

        // 口
        String advice5 = "";
        // The width bands are mouthWidthMean minus and plus mouthWidthDev, and the aspect bands
        // are mouthAspectMean minus and plus mouthAspectDev. Only a middle aspect reaches the
        // corner test, where -0.0023843502 and 0.012024468 are mouthCornerMean minus and plus
        // mouthCornerDev.
        if (mouthWidth < 0.3535285f) {
            // 小さい口
            format = R.string.diagnosis_smallMouth;
            advice5 = getString(format);
            Log.d(TAG, "口：小さい口 " + mouthWidth);
        } else if (mouthWidth < 0.44648635f) {
            if (mouthAspect < 3.2345629f) {
                // 厚い口
                format = R.string.diagnosis_thickMouth;
                advice5 = getString(format);
                Log.d(TAG, "口：厚い口 " + mouthAspect);
            } else if (mouthAspect < 4.799898f) {
                // The != -1 tests keep the not-computed marker from reading as a drooping corner,
                // since -1 is below the lower cut-off. A corner inside its band, or one that was
                // not computed, gives no mouth advice.
                if (mouthCornerSlope != -1 && mouthCornerSlope < -0.0023843502f) {
                    // 口角下がり
                    format = R.string.diagnosis_downMouth;
                    advice5 = getString(format);
                    Log.d(TAG, "口：口角が下がっている " + mouthCornerSlope);
                } else if (mouthCornerSlope != -1 && 0.012024468f < mouthCornerSlope) {
                    // 口角上がり
                    format = R.string.diagnosis_upMouth;
                    advice5 = getString(format);
                    Log.d(TAG, "口：口角が上がっている " + mouthCornerSlope);
                } else {
                }
            } else {
                // 薄い口
                format = R.string.diagnosis_thinMouth;
                advice5 = getString(format);
                Log.d(TAG, "口：薄い口 " + mouthAspect);
            }
        } else {
            format = R.string.diagnosis_bigMouth;
            advice5 = getString(format);
            Log.d(TAG, "口：大きい口 " + mouthWidth);
        }

        // アドバイス表示
        String comment = "";
        final WebView advice = resultScreen.findViewById(R.id.advice_text);
        // The page is built as one string with colours set on the body tag. Any section whose
        // advice variable was left at its initial value is omitted.
        comment = "<html><head><meta http-equiv='content-type' content='text/html;charset=UTF-8'></head><body bgcolor=\"#412659\" text=\"e2dee5\"><p style=\"margin:0.3em 0px;\">";
        if (advice1 != "") comment = comment + "<h3>顔の形からの診断結果</h3>" + advice1;
        if (advice2 != "") comment = comment + "<h3>顔のバランスからの診断結果</h3>" + advice2;
        if (advice3 != "") comment = comment + "<h3>目の形からの診断結果</h3>" + advice3;
        if (advice4 != "") comment = comment + "<h3>鼻の形からの診断結果</h3>" + advice4;
        if (advice5 != "") comment = comment + "<h3>口の形からの診断結果</h3>" + advice5;

        comment += "<font color=\"#0000ff\"></body></html>";
        // The headings are Japanese literals, so UTF-8 is declared both in the meta tag and in the
        // call.
        advice.loadDataWithBaseURL(null, comment, "text/html", "UTF-8", null);
        // The scroll position is reset 300 ms after loading, so a new result starts at its top
        // even if the WebView had been scrolled before.
        advice.postDelayed(new Runnable() {
            @Override
            public void run() {
                advice.setScrollY(0);
            }
        }, 300);
    }


    /**
     * 画面遷移を管理するスタックを使って一つ前の画面に戻す
     */
    public boolean goBack() {
        // The current screen and the one before it are both popped, then that earlier screen's
        // show method pushes it back. Example: [RESULT, FACE_SELECT, START] becomes [FACE_SELECT,
        // START] with face select shown. With fewer than two entries it returns false, so
        // onKeyDown passes Back to the default handling.
        if (screenStack.size() >= 2) {
            // 現在表示されている画面
            this.screenStack.pop();
            // 一つ前に表示していた画面
            int r = (int) this.screenStack.pop();
            switch (r) {
                case START_SCREEN:
                    showStartScreen();
                    return true;
                case NO_FACE_SCREEN:
                    showNoFaceScreen();
                    return true;
                case MULTIPLE_FACES_SCREEN:
                    showMultipleFacesScreen();
                    return true;
                case FACE_SELECT_SCREEN:
                    showFaceSelectScreen();
                    return true;
                case LANDMARK_SCREEN:
                    showLandmarkScreen();
                    return true;
                case RESULT_SCREEN:
                    showResultScreen();
                    return true;
            }
        }
        return false;
    }


    /**
     * URIからbitmapを読み込む
     */
    protected Bitmap loadBitmap(Uri uri) {
        // Decodes in two passes over two streams, because the bounds-only pass consumes the first
        // stream. Returns null when the file cannot be opened, when memory runs out, or when
        // calcScale returns 0; a dialog is shown in the first two cases.
        Bitmap bm = null;
        InputStream inputStream = null;
        InputStream inputStream2 = null;
        try {
            inputStream = getContentResolver().openInputStream(uri);

            // 画像の大きさだけを先に読み込む
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, opts);
            // The size is compared against a 2048 by 2048 box. A result of 1 or less leads to a
            // sampled decode plus resize, and a result above 1 leads to a full-size decode.
            float imageScale = Utils.calcScale(new Size(opts.outWidth, opts.outHeight), new Size(maxImageSize, maxImageSize));
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;

            inputStream2 = getContentResolver().openInputStream(uri);
            if (imageScale != 0) {
                if (imageScale <= 1) {
                    // Picks the largest power of two whose reciprocal is still at least
                    // imageScale, so the sampled image is not smaller than the target. Example:
                    // imageScale 0.34 gives scale 2, because 1/2 is above 0.34 but 1/4 is not. The
                    // decode comes out at half size, and resizeBitmap then fits it into 2048.
                    int scale = 1;
                    while ((1.0f / (scale * 2)) > imageScale) scale *= 2;
                    opts.inSampleSize = scale;
                    bm = BitmapFactory.decodeStream(inputStream2, null, opts);
                    bm = Utils.resizeBitmap(bm, new Size(maxImageSize, maxImageSize));
                    // lastSampleScale keeps imageScale when the image was shrunk and 1.0 when it
                    // was decoded as is.
                    this.lastSampleScale = imageScale;
                } else {
                    bm = BitmapFactory.decodeStream(inputStream2, null, opts);
                    this.lastSampleScale = 1.0f;
                }
            }
        } catch (FileNotFoundException e) {
            // openInputStream throws FileNotFoundException when the URI cannot be opened. Catching
            // OutOfMemoryError turns an oversized decode into a dialog. Both paths leave bm null,
            // and the finally block closes whichever streams were opened.
            e.printStackTrace();
            new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .setMessage(R.string.dialog_image_not_found).show();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .setMessage(R.string.dialog_out_of_memory).show();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (inputStream2 != null) {
                try {
                    inputStream2.close();
                } catch (IOException e) {
                }
            }
        }
        return bm;
    }

    /**
     * 指定のuriからImageを読み込んで診断処理を開始する ギャラリーから選択してもカメラから選択しても処理する
     */
    protected void loadImage(Uri uri) {
        // 画像がセットされたことを表示
        View startLayout = findViewById(R.id.start_layout);
        // Shows the loading comment, decodes through loadBitmap and turns the bitmap upright from
        // EXIF. When decoding worked, it trims the back stack to its top entry and starts the
        // rotation search.
        startLayout.findViewById(R.id.commentLayout).setVisibility(View.VISIBLE);
        ((TextView) startLayout.findViewById(R.id.comment)).setText(R.string.start_comment_loading);

        imageUri = uri;
        originalBitmap = loadBitmap(imageUri);

        // EXIF is read from a third stream because loadBitmap has closed its own. The InputStream
        // constructor of android.media.ExifInterface needs API 24, so older devices skip this step
        // and rely on the four-angle search.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && originalBitmap != null) {
            try (InputStream inputStr = getContentResolver().openInputStream(imageUri)) {
                if (inputStr != null) {
                    ExifInterface exifInterface = new ExifInterface(inputStr);
                    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
                    Matrix matrix = new Matrix();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            originalBitmap = Utils.rotateBitmap(originalBitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            originalBitmap = Utils.rotateBitmap(originalBitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            originalBitmap = Utils.rotateBitmap(originalBitmap, 270);
                            break;
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                            matrix.postScale(-1, 1);
                            originalBitmap = Utils.transformBitmap(originalBitmap, matrix);
                            break;
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                            matrix.postScale(1, -1);
                            originalBitmap = Utils.transformBitmap(originalBitmap, matrix);
                            break;
                        // Transpose and transverse each combine a horizontal mirror with a 270 or
                        // 90 degree turn. A read error leaves the bitmap as decoded.
                        case ExifInterface.ORIENTATION_TRANSPOSE:
                            matrix.postScale(-1, 1);
                            matrix.postRotate(270);
                            originalBitmap = Utils.transformBitmap(originalBitmap, matrix);
                            break;
                        case ExifInterface.ORIENTATION_TRANSVERSE:
                            matrix.postScale(-1, 1);
                            matrix.postRotate(90);
                            originalBitmap = Utils.transformBitmap(originalBitmap, matrix);
                            break;
                    }
                }
            } catch (IOException e) {
            }
        }

        // Only the top entry is kept, which is the start screen in the normal flow, so Back from
        // this image's screens cannot reach screens left over from an earlier image.
        if (originalBitmap != null) {
            // 画像を読み込めた場合だけ解析処理する
            // 一番上の画面だけを残してスタックを空にする
            Integer topScreen = (Integer) screenStack.pop();
            while (screenStack.size() > 0) {
                screenStack.pop();
            }
            screenStack.push(topScreen);
            tryAllRotations();
        } else {
            // 読み込めない場合はプログレス非表示
            imageUri = null;
            findViewById(R.id.startLoading).setVisibility(View.GONE);
        }
    }


    /**
     * すべての画面を非表示にする
     */
    public void hideAllScreens() {
        // 各画面を非表示に
        View startLayoutView = findViewById(R.id.start_layout);
        // Every show method calls this first, so a single layout is visible afterward. It also
        // hides the start comment and the loading spinner, which ends the spinner once a detection
        // screen appears.
        startLayoutView.setVisibility(View.GONE);
        View noFaceLayoutView = findViewById(R.id.check_faceNonDetect_layout);
        noFaceLayoutView.setVisibility(View.GONE);
        View faceSelectLayoutView = findViewById(R.id.check_face_select_layout);
        faceSelectLayoutView.setVisibility(View.GONE);
        View faceLayoutView = findViewById(R.id.check_face_layout);
        faceLayoutView.setVisibility(View.GONE);
        View analyzeLayoutView = findViewById(R.id.check_analyzing_eye_scan_layout);
        analyzeLayoutView.setVisibility(View.GONE);
        View resultLayoutView = findViewById(R.id.check_result_layout);
        resultLayoutView.setVisibility(View.GONE);
        View commentLayoutView = startLayoutView.findViewById(R.id.commentLayout);
        commentLayoutView.setVisibility(View.INVISIBLE);
        findViewById(R.id.startLoading).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The DataSave preferences hold the pending camera URI under mImageUri and the ad touch
        // counters read below.
        final SharedPreferences dataStore = getSharedPreferences("DataSave", Context.MODE_PRIVATE);

        //AdMob
        HandlerThread initAdsThread = new HandlerThread("AdMob");
        initAdsThread.start();
        // This local handler runs on the new background thread, keeping AdMob initialization off
        // the main thread. It shadows the handler field. The thread ends once the posted
        // initialization has run.
        Handler handler = new Handler(initAdsThread.getLooper());
        handler.post(initAdsRunnable);
        initAdsThread.quitSafely();

        // The ad layout is given its last touch date and touch count from preferences, with
        // defaults when absent, and a threshold of 6.
        AdTouchLayout adLayout = findViewById(R.id.touch_layout);
        adLayout.setAdTouchLastDate(dataStore.getString("adTouchLastDate", "20180101"));
        adLayout.setTouchNum(dataStore.getInt("adTouchNum", 0));
        adLayout.setThreshold(6);

        // 顔の検出器をセットアップ
        FaceDetectorOptions faceOption =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                        .build();

        // Both detectors use accurate mode. The first returns landmarks only, for the cheek tilt
        // test; the second returns contours only, for the 131 points. They are built once here and
        // reused for every image.
        FaceDetectorOptions detailFaceOption =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                        .build();

        faceDetector = FaceDetection.getClient(faceOption);
        detailFaceDetector = FaceDetection.getClient(detailFaceOption);

        // 顔一覧 (onItemClick() 内で showFaceSelectScreen() する)
        faceListAdapter = new FaceGridAdapter(this) {
            @Override
            protected void onItemClick(View view, int index, int position) {
                Log.d("", "");
                // The adapter's index and position are turned into a flat list index as
                // index*2+position. For example, index 1 and position 1 give 3, an index into
                // detectedFaces and detailFaces.
                selectedIndex = index * 2 + position;
                showFaceSelectScreen();
            }
        };

        showStartScreen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key during the scan stops the animation and sets ready, so the animation loop will
        // not schedule the result screen. This happens before Back is handled.
        if (screenState == LANDMARK_SCREEN) {
            scanAnimator.stopAnimation();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (goBack() == true) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * AdMobを初期化して同意フォームの処理へ進む
     */
    final Runnable initAdsRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the AdMob HandlerThread, and the empty completion listener ignores the
            // status. The consent step is posted to the handler field, which was created on the
            // main thread along with the activity, so requestConsent runs on the UI thread.
            MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) { }
            });

            handler.post(showDialogRunnable);
        }
    };

    /**
     * 必要に応じて同意フォームを表示
     */
    final Runnable showDialogRunnable = new Runnable() {
        @Override
        public void run() {
            // The busy flag and the privacy policy string resource go into the request built by
            // Utils.buildConsentRequest. requestConsent is inherited from BaseActivity.
            ConsentInformation consentInformation = Utils.getConsentInformation(MainActivity.this);
            MainActivity.this.requestConsent(MainActivity.this,
                    Utils.buildConsentRequest(MainActivity.this, R.string.AdMobPrivacyPolicyURL, busy),
                    consentInformation);
        }
    };

    /**
     * スキャン演出のアニメーション制御
     * 高さを縮める → 背景を暗くする → ランドマークを順に描く → 白く光らせる
     */
    class ScanAnimator {
        // フェーズ
        private int phase;

        // 状態
        private boolean finished = false;
        /**
         * phase moves through the four state values in order: height, fade, landmarks, flash.
         * finished ends the 40 ms loop. ready marks a stop from onKeyDown and keeps the result
         * screen from being scheduled.
         */
        private boolean ready = false;
        private int stateHeight = 0;
        private int stateFade = 1;
        private int stateLandmarks = 2;
        private int stateFlash = 3;
        public int flashAlpha = 0; // 完了の光
        public View progressView;
        public int currentHeight;
        public int heightStep;
        public ImageView faceImageView;
        public FaceView faceView;
        public int landmarkTotal;
        public RelativeLayout backgroundLayout;
        public int colorStep;
        public int alphaStep;
        public View overlayView;

        /**
         * Sets both flags, so the loop ends at its next tick without moving on to the result.
         * drawCount is put back to 0.
         */
        public void stopAnimation() {
            finished = true;
            ready = true;

            if (faceView != null) {
                faceView.drawCount = 0;
            }
        }

        /**
         * Runs before each scan to rewind to the height phase and clear flashAlpha. The caller
         * then reloads the heights, steps and views.
         */
        public void resetAnimation() {
            finished = false;
            ready = false;
            phase = stateHeight;
            flashAlpha = 0;
        }

        // アニメーションを1コマ進める
        public void stepAnimation() {
            // One call per 40 ms tick, and each branch does one step. In the height and flash
            // phases, the tick that reaches its target returns early and draws nothing.
            if (phase == stateHeight) {
                currentHeight -= heightStep;
                if (currentHeight < 0) {
                    phase = stateFade;
                    return;
                }
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, currentHeight);
                progressView.setLayoutParams(lParams);
                progressView.invalidate();
            } else if (phase == stateFade) {
                // The channels are lowered independently and clamped at 0, while the alpha is
                // kept. The phase changes once red, green and blue have all reached 0.
                int bgColor = ((ColorDrawable) backgroundLayout.getBackground()).getColor();
                int red = ((bgColor >> 16) & 0xff) - colorStep;
                if (red < 0) {
                    red = 0;
                }
                int green = ((bgColor >> 8) & 0xff) - colorStep;
                if (green < 0) {
                    green = 0;
                }
                int blue = (bgColor & 0xff) - colorStep;
                if (blue < 0) {
                    blue = 0;
                }
                int alpha = (bgColor >> 24) & 0xff;
                backgroundLayout.setBackgroundColor(Color.argb(alpha, red, green, blue));
                int initAlpha = faceImageView.getImageAlpha() - alphaStep;
                if (initAlpha < 0) {
                    initAlpha = 0;
                }
                faceImageView.setImageAlpha(initAlpha);
                backgroundLayout.invalidate();
                if (red == 0 && green == 0 && blue == 0) {
                    phase = stateLandmarks;
                }
            } else if (phase == stateLandmarks) {
                // One more entry of pointList is revealed per tick. When drawCount reaches
                // landmarkTotal, the flash phase follows.
                faceView.drawCount++;
                if (landmarkTotal <= faceView.drawCount) {
                    phase = stateFlash;
                }
                faceView.invalidate();
            } else if (phase == stateFlash) {
                // The white overlay gains 12 alpha per tick. Twenty-one ticks take it to 252, and
                // the 22nd passes 255 and sets finished without drawing.
                flashAlpha += 12;
                if (flashAlpha > 255) {
                    finished = true;
                    return;
                }
                overlayView.setBackgroundColor(Color.argb(flashAlpha, 255, 255, 255));
            }
        }

        /**
         * Unlike stopAnimation, this leaves ready false, so the loop in showLandmarkScreen still
         * moves on to the result screen.
         */
        public void completeAnimation() {
            finished = true;
            if (faceView != null) {
                faceView.drawCount = 0;
            }
        }
    }

    /**
     * Pairs one coarse face with the contour detection run on its crop. The coarse face is kept so
     * that both parallel lists get an entry together.
     */
    class DetailFaceCollector {
        public Face face;

        DetailFaceCollector(Face face) {
            this.face = face;
        }

        public void detectDetails(InputImage image) {
            // The shared pendingDetailCount tracks detections still open. Whichever callback
            // brings it to 0 picks the next screen from how many faces were confirmed.
            ++pendingDetailCount;
            Log.d(TAG, "process mDetectDetailFaceCount " + pendingDetailCount);
            detailFaceDetector.process(image)
                    .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                        @Override
                        public void onSuccess(List<Face> faces) {
                            --pendingDetailCount;
                            Log.d(TAG, "onSuccess mDetectDetailFaceCount " + pendingDetailCount);
                            // 詳細検出で顔が一つに決まった時だけ採用する
                            if (faces.size() == 1) {
                                // The two lists are appended together only when the crop yields
                                // exactly one contour face, which keeps detectedFaces and
                                // detailFaces index-aligned. A crop with zero or several faces is
                                // dropped.
                                detectedFaces.add(face);
                                Log.d(TAG, "onSuccess mDetailFaces.add(faces.get(0)) ");
                                detailFaces.add(faces.get(0));
                            }
                            // Zero confirmed faces leads to the no-face screen, two or more to the
                            // thumbnail list, and exactly one straight to face select with
                            // selectedIndex 0.
                            if (pendingDetailCount == 0) {
                                // すべての詳細検出が終わったら画面を切り替える
                                if (detectedFaces.size() <= 0) {
                                    showNoFaceScreen(); // 顔が1つもない
                                } else if (detectedFaces.size() >= 2) {
                                    showMultipleFacesScreen(); // 顔が2つ以上
                                } else {
                                    selectedIndex = 0; // 顔が一つだけなので一つ決定
                                    showFaceSelectScreen();
                                }
                            }
                            Log.d("", "");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed detection adds nothing to the lists but still lowers the
                            // counter, so the last callback can pick the screen even when some
                            // crops failed.
                            --pendingDetailCount;
                            Log.d(TAG, "onFailure mDetectDetailFaceCount " + pendingDetailCount);
                            if (pendingDetailCount == 0) {
                                if (detectedFaces.size() <= 0) {
                                    showNoFaceScreen(); // 顔が1つもない
                                } else if (detectedFaces.size() >= 2) {
                                    showMultipleFacesScreen(); // 顔が2つ以上
                                } else {
                                    selectedIndex = 0; // 顔一つだけなので一つ選択
                                    showFaceSelectScreen();
                                }
                            }
                        }
                    });
        }
    }
}
