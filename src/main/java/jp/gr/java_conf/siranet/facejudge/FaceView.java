/*
 * Overlay that draws landmark points, given in bitmap pixels, as green line chains. They are
 * mapped with the same fit-centre scale and centring offset as an image shown beneath. Only the
 * first drawCount points are drawn, so raising it step by step reveals the lines in order. Nothing
 * is drawn until both points and bitmap are set.
 */
package jp.gr.java_conf.siranet.facejudge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * スキャン演出でランドマークを線で結んで描くビュー
 * 点はbitmapの座標で、下のImageView(fitCenter)と同じ位置に拡大縮小して描く
 */
public class FaceView extends View {
    public List<PointF> points;
    public int drawCount;
    public Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points == null || bitmap == null) return;
        // For example, a 300x360 bitmap in a 600x600 view: scale is min(2, 1.67) = 1.67, the drawn
        // size is 500x600, so dx = 50 and dy = 0.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float dx = (getWidth() - bitmap.getWidth() * scale) / 2;
        float dy = (getHeight() - bitmap.getHeight() * scale) / 2;
        PointF last = null;
        for (int i = 0; i < drawCount && i < points.size(); i++) {
            PointF p = points.get(i);
            // (-1, -1)は線の区切り
            if (p.x == -1 && p.y == -1) {
                last = null;
                continue;
            }
            if (last != null) {
                canvas.drawLine(dx + last.x * scale, dy + last.y * scale, dx + p.x * scale, dy + p.y * scale, paint);
            }
            last = p;
        }
    }
}
