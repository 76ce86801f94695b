package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import c.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Stand-in for androidx.activity's ComponentActivity: w() registers a contract and its callback
 * (registerForActivityResult); the launcher starts the contract's intent with
 * startActivityForResult, and the matching onActivityResult goes to that callback.
 */
public class ComponentActivity extends Activity {
    private final List<BiConsumer<Integer, Intent>> registered = new ArrayList<>();

    public <I, O> androidx.activity.result.c_2<I> w(ActivityResultContract<I, O> contract,
            androidx.activity.result.b_2<O> callback) {
        int requestCode = registered.size();
        registered.add((resultCode, data) -> callback.a(contract.parseResult(resultCode, data)));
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
