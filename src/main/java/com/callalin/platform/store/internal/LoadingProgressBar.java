/*
 * Keeps a single static progress dialog: show replaces any dialog already up, and dismiss closes
 * it or does nothing when none is shown.
 */
package com.callalin.platform.store.internal;

import android.app.Activity;
import android.app.ProgressDialog;

/** One progress dialog at a time. */
public class LoadingProgressBar {
    private static ProgressDialog dialog;

    public static void show(Activity activity) {
        dismiss();
        // Indeterminate, with no title or message, and not cancelable, so only dismiss removes it.
        dialog = ProgressDialog.show(activity, null, null, true, false);
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
