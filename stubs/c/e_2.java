package c;

import android.content.Context;
import android.content.Intent;

/** Stand-in for androidx.activity's StartActivityForResult contract. */
public class e_2 extends ActivityResultContract<Intent, androidx.activity.result.a_2> {
    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public androidx.activity.result.a_2 parseResult(int resultCode, Intent data) {
        return new androidx.activity.result.a_2(resultCode, data);
    }
}
