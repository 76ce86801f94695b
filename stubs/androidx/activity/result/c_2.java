package androidx.activity.result;

/** Stand-in for androidx.activity's ActivityResultLauncher: a(input) starts the contract's activity. */
public interface c_2<I> {
    void a(I input);
}
