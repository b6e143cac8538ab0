/*
 * Pairs a request code with a contract and a handler. launch starts the contract's intent through
 * startActivityForResult under that code. The registry later calls onResult, which parses the data
 * through the contract and passes it to the handler.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the contract's intent for a result; the result comes back through the registry.
 */
public final class ResultLauncher {
    private final Activity activity;
    private final int requestCode;
    private final ResultContract contract;
    private final ResultHandler handler;

    public ResultLauncher(Activity activity, int requestCode, ResultContract contract, ResultHandler handler) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.contract = contract;
        this.handler = handler;
    }

    public void launch(Intent input) {
        // The code must match the one the registry stored this launcher under, or the result is
        // not routed back to it.
        activity.startActivityForResult(contract.createIntent(input), requestCode);
    }

    void onResult(int resultCode, Intent data) {
        handler.onResult(resultCode, contract.parseResult(resultCode, data));
    }
}
