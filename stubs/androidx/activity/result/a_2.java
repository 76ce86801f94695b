package androidx.activity.result;

import android.content.Intent;

/** Stand-in for androidx.activity's ActivityResult: a result code and its data. */
public class a_2 {
    private final int resultCode;
    private final Intent data;

    public a_2(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int c() {
        return resultCode;
    }

    public Intent b() {
        return data;
    }
}
