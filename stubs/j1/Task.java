package j1;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the tasks library's Task: holds a result or a failure that is handed to the
 * listeners later on the main looper, never inside the call that adds them.
 */
public class Task<T> {
    private h_2<T> success;
    private g_2 failure;

    public Task(T result, Exception error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null && success != null) success.b(result);
            if (error != null && failure != null) failure.d(error);
        });
    }

    public Task<T> f(h_2<T> listener) {
        success = listener;
        return this;
    }

    public Task<T> d(g_2 listener) {
        failure = listener;
        return this;
    }
}
