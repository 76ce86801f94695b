package androidx.activity.result;

/** Stand-in for androidx.activity's ActivityResultCallback. */
public interface b_2<O> {
    void a(O result);
}
