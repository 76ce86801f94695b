package androidx.appcompat.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Stand-in for appcompat's AlertDialog; its builder a_2 builds an android.app.AlertDialog. */
public class b_2 {
    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public a_2 i(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public a_2 g(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public a_2 f(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        public AlertDialog l() {
            return builder.show();
        }
    }
}
