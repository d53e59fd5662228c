/*
 * Guard checks for arguments, library setup and manifest permissions; each message names the
 * missing argument, the call to make first, or the permission to declare.
 */
package com.callalin.platform.store.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.NexonStoreException;

/** Each check throws NexonStoreException when it is not met. */
public class Validate {
    public static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new NexonStoreException("Argument '" + name + "' cannot be null");
        }
    }

    public static void isInitialized() {
        if (!NexonStore.isInitialized()) {
            throw new NexonStoreException("The SDK has not been initialized, call NexonStore.initialize() first.");
        }
    }

    public static void hasInternetPermissions(Context context) {
        hasPermission(context, Manifest.permission.INTERNET);
    }

    public static void hasBillingPermission(Context context) {
        hasPermission(context, "com.android.vending.BILLING");
    }

    private static void hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission looks at the calling process or this app, so during an IPC
        // call either one holding the permission is enough.
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
            throw new NexonStoreException("No " + permission + " permission was found in AndroidManifest.xml.");
        }
    }
}
