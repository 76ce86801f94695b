package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the tasks library's Task: holds a result or a failure that is handed to the
 * listeners later on the main looper, never inside the call that adds them.
 */
public class Task<T> {
    private OnSuccessListener<T> success;
    private OnFailureListener failure;

    public Task(T result, Exception error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null && success != null) success.onSuccess(result);
            if (error != null && failure != null) failure.onFailure(error);
        });
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        // Replaces the listener instead of adding one, and a listener set after the posted
        // delivery ran never fires, unlike a real Task.
        success = listener;
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        failure = listener;
        return this;
    }
}
