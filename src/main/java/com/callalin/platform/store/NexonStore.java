/*
 * Keeps the store SDK's process-wide settings in static fields and runs its one-time setup.
 * initialize stores the application context, checks internet and billing permissions, reads a
 * client id from manifest metadata, marks the SDK initialized, creates a new ticket, then passes
 * the client id to the vendor billing manager, whose callback reports the result. The context and
 * client id getters call Validate.isInitialized first, so initialize has to run before them.
 * dispose shuts the vendor manager down and clears the flag so that initialize can run again.
 */
package com.callalin.platform.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.callalin.platform.store.billing.Billing;
import com.callalin.platform.store.billing.Logger;
import com.callalin.platform.store.billing.vendor.BillingVendorManager;
import com.callalin.platform.store.internal.Utility;
import com.callalin.platform.store.internal.Validate;

import java.util.Locale;
import java.util.concurrent.Executor;

public class NexonStore {
    private static final String TAG = NexonStore.class.getName();

    public static final String MARKET_TYPE = "gps";

    public static final String USER_TYPE = "toy";

    /**
     * Prepended to Utility.getUUID() in initialize to form the ticket.
     */
    private static final String TICKET_PREFIX = "ttc.ne1.";

    /**
     * Manifest meta-data key that loadDefaultsFromMetadata reads the client id from.
     */
    private static final String CLIENT_ID_PROPERTY = "com.callalin.platform.store.NexonStoreClientId";

    private static volatile String ticket;

    private static volatile String clientId;

    /**
     * Left null until getExecutor or setExecutor assigns it.
     */
    private static volatile Executor executor;

    private static Context applicationContext;

    private static Activity activityForDebug;

    /**
     * Set to true before the vendor result arrives, so a second initialize during that wait
     * returns at once with a null error. A vendor failure resets it to false, and so does dispose.
     */
    private static Boolean initialized = false;

    private static volatile String serverDomain = "stamp.mp.callalin.com";

    private static volatile String serverScheme = "https";

    private static volatile boolean isDebugEnabled = false;

    private static final Object LOCK = new Object();

    /**
     * Synchronized on the class, so concurrent calls run one after another. The early return
     * reports success (a null error) without checking anything again.
     */
    public static synchronized void initialize(Context applicationContext, InitializeCallback callback) {
        if (NexonStore.initialized) {
            if (callback != null) {
                callback.onInitialized(null);
            }

            return;
        }

        Validate.notNull(applicationContext, "ApplicationContext");

        // Only the application context is kept in the static field, so a passed Activity is not
        // retained by it.
        NexonStore.applicationContext = applicationContext.getApplicationContext();

        Validate.hasInternetPermissions(applicationContext);
        Validate.hasBillingPermission(applicationContext);

        // Must run before the vendor call below, because that call receives the client id loaded
        // here.
        loadDefaultsFromMetadata(NexonStore.applicationContext);

        NexonStore.initialized = true;

        NexonStore.setTicket(NexonStore.TICKET_PREFIX + Utility.getUUID());

        // Receives the caller's original context argument, not the stored application context.
        BillingVendorManager.getInstance().initializeIAB(applicationContext, NexonStore.clientId,
                new BillingVendorManager.IABInitCallback() {
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onInitialized(null);
                        }
                    }

                    public void onFailedToRequest(int errorCode, String error) {
                        // Clearing the flag lets a later initialize call try the whole setup
                        // again.
                        NexonStore.initialized = false;

                        if (callback != null) {
                            // The same error text is used for both message and description.
                            callback.onInitialized(new NexonStore.Error(errorCode, error, error));
                        }
                    }
                });
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Billing.handleActivityResult(requestCode, resultCode, data);
    }

    public static void dispose() {
        BillingVendorManager.getInstance().dispose();
        NexonStore.initialized = false;
    }

    public static synchronized boolean isInitialized() {
        return NexonStore.initialized;
    }

    public static boolean isDebugEnabled() {
        return isDebugEnabled;
    }

    public static void setIsDebugEnabled(boolean isDebugEnabled) {
        NexonStore.isDebugEnabled = isDebugEnabled;
    }

    public static String getServerDomain()
    {
        return serverDomain;
    }

    public static void setServerDomain(String value)
    {
        Logger.w(TAG, "WARNING: Calling setServerDomain from non-DEBUG code.");

        serverDomain = value;
    }

    public static String getServerScheme()
    {
        return serverScheme;
    }

    public static void setServerScheme(String value)
    {
        Logger.w(TAG, "WARNING: Calling setServerScheme from non-DEBUG code.");

        serverScheme = value;
    }

    public static Context getApplicationContext() {
        // Requires an earlier initialize, as checked by Validate.
        Validate.isInitialized();

        return NexonStore.applicationContext;
    }

    public static String getSdkVersion() {
        return "0.0.4";
    }

    public static String getClientId() {
        Validate.isInitialized();

        return clientId;
    }

    public static void setClientId(String clientId) {
        NexonStore.clientId = clientId;
    }

    public static String getTicket() {
        return ticket;
    }

    public static void setTicket(String ticket) {
        NexonStore.ticket = ticket;
    }

    public static Executor getExecutor() {
        synchronized (LOCK) {
            // If setExecutor was never called, the first call installs
            // AsyncTask.THREAD_POOL_EXECUTOR, and later calls return that same executor.
            if (executor == null) {
                executor = AsyncTask.THREAD_POOL_EXECUTOR;
            }
        }

        return executor;
    }

    public static void setExecutor(Executor executor) {
        Validate.notNull(executor, "executor");

        synchronized (LOCK) {
            NexonStore.executor = executor;
        }
    }

    public static void setActivityForDebug(Activity activity) {
        NexonStore.activityForDebug = activity;
    }

    public static Activity getActivityForDebug() {
        return activityForDebug;
    }

    /**
     * Sets the client id only when none is set yet, so a setClientId call made before initialize
     * takes precedence over the manifest.
     */
    static void loadDefaultsFromMetadata(Context context) {
        if (context != null) {
            ApplicationInfo ai = null;
            try {
                ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                // A package that can't be found leaves clientId unchanged.
                return;
            }

            if ((ai != null) && (ai.metaData != null)) {
                if (clientId == null) {
                    Object tempId = ai.metaData.get(NexonStore.CLIENT_ID_PROPERTY);
                    if (tempId instanceof String) {
                        String clientIdString = (String) tempId;
                        // strip the "NXP_" prefix used to keep numeric ids as strings in the manifest
                        if (clientIdString.toLowerCase(Locale.ROOT).startsWith("nxp_")) {
                            // The prefix is matched in any case, so "Nxp_1234" becomes "1234"; the
                            // four prefix characters are always removed.
                            NexonStore.clientId = clientIdString.substring("NXP_".length());
                        } else {
                            NexonStore.clientId = clientIdString;
                        }
                    } else if (tempId instanceof Integer) {
                        // A bare number in manifest meta-data arrives as an Integer, and this
                        // exception then aborts initialize. A value of any other type leaves
                        // clientId null.
                        throw new NexonStoreException(
                                "Client Ids cannot be directly placed in the manifest." +
                                        "They must be prefixed by 'NXP_' or be placed in the " +
                                        "string resource file.");
                    }
                }
            }
        }
    }

    /**
     * Immutable error value passed to the callbacks.
     */
    public static class Error {
        public final int code;
        public final String message;
        public final String description;

        public Error(int code, String message, String description) {
            this.code = code;
            this.message = message;
            this.description = description;
        }

        public String toString() {
            return "{code:" + this.code + ", message:" + this.message + ", description:" + this.description + "}";
        }
    }

    /**
     * Receives null on success and an Error on failure.
     */
    public interface InitializeCallback {
        void onInitialized(NexonStore.Error error);
    }
}
