/*
 * Limits how often a day's touches reach the ad inside this layout: each ACTION_DOWN is checked
 * against the stored date and count, and once the day's count reaches the threshold the whole
 * gesture is consumed here rather than passed to children. The setters must supply the saved date,
 * count and threshold before touches arrive, and each tap that passes is written back to DataSave.
 */
package common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 広告エリアのレイアウト 1日のタッチ数を数えて保存し、しきい値に達したらその日は広告にタッチを渡さない
 */
public class AdTouchLayout extends FrameLayout {
    private String adTouchLastDate;
    private int touchNum;
    private int threshold;
    private boolean blocked;

    public AdTouchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdTouchLastDate(String date) {
        adTouchLastDate = date;
    }

    public void setTouchNum(int num) {
        touchNum = num;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            // 日付が変わったら数え直す
            if (!today.equals(adTouchLastDate)) {
                adTouchLastDate = today;
                touchNum = 0;
            }
            // Threshold 6 with 5 counted: this tap passes and saves 6, and the next one sees 6 >=
            // 6 and is blocked.
            blocked = touchNum >= threshold;
            if (!blocked) {
                touchNum++;
                getContext().getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit()
                        .putString("adTouchLastDate", adTouchLastDate)
                        .putInt("adTouchNum", touchNum)
                        .apply();
            }
        }
        return blocked || super.dispatchTouchEvent(ev);
    }
}
