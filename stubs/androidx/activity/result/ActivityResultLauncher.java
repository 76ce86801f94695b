package androidx.activity.result;

/** Stand-in for androidx.activity's ActivityResultLauncher: launch(input) starts the contract's activity. */
public interface ActivityResultLauncher<I> {
    /**
     * Only launch exists here; the androidx launcher also has unregister and getContract.
     */
    void launch(I input);
}
