package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.PickVisualMediaRequest;

/** Stand-in for androidx.activity's ActivityResultContracts: the two contracts that the app uses. */
public class ActivityResultContracts {
    /** PickVisualMedia: picks one image, its Uri or null when cancelled. */
    public static class PickVisualMedia extends ActivityResultContract<PickVisualMediaRequest, Uri> {
        /** ImageOnly.INSTANCE asks for images only. */
        public static class ImageOnly {
            public static final ImageOnly INSTANCE = new ImageOnly();
        }

        @Override
        public Intent createIntent(Context context, PickVisualMediaRequest input) {
            return new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
        }

        @Override
        public Uri parseResult(int resultCode, Intent data) {
            return (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        }
    }

    /** StartActivityForResult: starts the given intent and hands back its result. */
    public static class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {
        @Override
        public Intent createIntent(Context context, Intent input) {
            return input;
        }

        @Override
        public ActivityResult parseResult(int resultCode, Intent data) {
            return new ActivityResult(resultCode, data);
        }
    }
}
