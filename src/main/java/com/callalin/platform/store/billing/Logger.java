/*
 * Thin wrapper that sends warnings to the Android log under the given tag.
 */
package com.callalin.platform.store.billing;

import android.util.Log;

public class Logger {
    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
