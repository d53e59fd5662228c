/*
 * Pauses a flow at a named point so a developer can choose to go on or to inject a failure.
 * checkContinue answers through ActionCallback exactly once, either at once or from a button or
 * cancel of the dialog, so callers can write the rest of their flow in the callback whichever path
 * is taken.
 */
package com.callalin.platform.store.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.callalin.platform.store.NexonStore;

/** A debug stop: with debugging on and a debug activity set, a dialog offers Continue or Error. */
public class BreakPoint {
    public static void checkContinue(final String name, boolean cancelable, final ActionCallback callback) {
        Activity activity = NexonStore.getActivityForDebug();
        // Both conditions must hold for the dialog to appear; otherwise the callback runs
        // synchronously on the caller's thread before checkContinue returns.
        if (!NexonStore.isDebugEnabled() || activity == null) {
            callback.onContinued(null);
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(name)
                .setCancelable(cancelable)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onContinued(null);
                    }
                })
                .setNegativeButton("Error", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onContinued(new NexonStore.Error(-1, "BreakPoint", "Error at break point " + name));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onContinued(null);
                    }
                })
                .show();
    }

    public interface ActionCallback {
        /**
         * A null error means go on; a non-null error means the caller should fail with it.
         */
        void onContinued(NexonStore.Error error);
    }
}
