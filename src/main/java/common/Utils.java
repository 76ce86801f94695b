/*
 * Static helpers shared by the screens. Scaling keeps the aspect ratio by fitting the bitmap
 * inside a target size. Rotation builds a matrix and applies it to the whole bitmap. Consent setup
 * fetches ConsentInformation and builds a request from a string resource.
 */
package common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Size;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;

/**
 * 画像の拡大縮小・回転と同意フォームの準備
 */
public class Utils {
    /**
     * srcをdstに収める倍率 (srcが空なら0)
     */
    public static float calcScale(Size src, Size dst) {
        if (src.getWidth() <= 0 || src.getHeight() <= 0) return 0;
        // The smaller ratio makes both sides fit: 400x200 into 100x100 gives min(0.25, 0.5) =
        // 0.25, so the result is 100x50.
        return Math.min((float) dst.getWidth() / src.getWidth(), (float) dst.getHeight() / src.getHeight());
    }

    /**
     * 縦横比を保ってsizeに収まるように拡大縮小する
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, Size size) {
        float scale = calcScale(new Size(bitmap.getWidth(), bitmap.getHeight()), size);
        // The size is at least 1 px because createScaledBitmap rejects 0. A 1000x3 bitmap at 0.1
        // rounds to 100x0 and becomes 100x1. A zero target size gives 1x1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return transformBitmap(bitmap, matrix);
    }

    public static Bitmap transformBitmap(Bitmap bitmap, Matrix matrix) {
        // createBitmap sizes the result to the transformed bounds, so rotating 300x200 by 90
        // degrees gives 200x300.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.getInstance(context);
    }

    /**
     * プライバシーポリシーのURL(文字列リソース)とフラグから同意のリクエストを作る
     */
    public static ConsentRequestParameters buildConsentRequest(Context context, int privacyPolicyUrlId, boolean flag) {
        return new ConsentRequestParameters(context.getString(privacyPolicyUrlId), flag);
    }
}
