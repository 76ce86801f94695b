package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Stand-in for androidx.activity's ComponentActivity: registerForActivityResult registers a contract
 * and its callback; the launcher starts the contract's intent with startActivityForResult, and the
 * matching onActivityResult goes to that callback.
 */
public class ComponentActivity extends Activity {
    private final List<BiConsumer<Integer, Intent>> registered = new ArrayList<>();

    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        // Request codes here are list indexes and registering after start is accepted, unlike
        // androidx, which picks random codes and throws once the activity is started.
        int requestCode = registered.size();
        registered.add((resultCode, data) -> callback.onActivityResult(contract.parseResult(resultCode, data)));
        return input -> startActivityForResult(contract.createIntent(this, input), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >= 0 && requestCode < registered.size()) {
            registered.get(requestCode).accept(resultCode, data);
        }
    }
}
