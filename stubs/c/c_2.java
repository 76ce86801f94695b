package c;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/** Stand-in for androidx.activity's PickVisualMedia contract: picks one image, its Uri or null when cancelled. */
public class c_2 extends ActivityResultContract<androidx.activity.result.f_2, Uri> {
    /** Stand-in for PickVisualMedia.ImageOnly: c_3.a asks for images only. */
    public static class c_3 {
        public static final c_3 a = new c_3();
    }

    @Override
    public Intent createIntent(Context context, androidx.activity.result.f_2 input) {
        return new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
    }

    @Override
    public Uri parseResult(int resultCode, Intent data) {
        return (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
    }
}
