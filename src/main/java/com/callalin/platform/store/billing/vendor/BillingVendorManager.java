/*
 * Process-wide singleton over the Play Store billing service. initializeIAB binds to the service
 * and checks support, purchase launches the buy screen, handleActivityResult turns the activity
 * result into a PurchaseCallback answer, consume spends a bought item, and dispose unbinds. The
 * service binder arrives asynchronously, so purchase and consume rely on initialization having
 * completed; before that, or after a disconnect, service is null and both report code 6. Only one
 * purchase can be pending at a time; it is held from purchase until the matching activity result.
 */
package com.callalin.platform.store.billing.vendor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.callalin.platform.store.NexonStore;

/** The Play Store's in-app billing, version 3 (codes: 0 OK, 1 cancelled, 3 unavailable, 6 error). */
public class BillingVendorManager {
    public static final int REQUEST_CODE = 10001;
    public static final int RESULT_OK = 0;

    private static final BillingVendorManager instance = new BillingVendorManager();

    private Context context;
    private ServiceConnection connection;
    private IInAppBillingService service;
    /**
     * Callback of the purchase whose buy screen is open; cleared once answered so that a later
     * result is not delivered twice.
     */
    private PurchaseCallback pendingPurchase;

    public static BillingVendorManager getInstance() {
        return instance;
    }

    public void initializeIAB(Context context, String clientId, final IABInitCallback callback) {
        // The application context outlives any activity, so the binding is not tied to one.
        this.context = context.getApplicationContext();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Assumed unavailable unless the support check answers otherwise, including when
                // the check throws.
                int response = 3;
                try {
                    // Asks about API version 3 and the inapp item type.
                    response = service.isBillingSupported(3, BillingVendorManager.this.context.getPackageName(), "inapp");
                } catch (Exception e) {
                }
                if (response == RESULT_OK) {
                    callback.onSuccess();
                } else {
                    callback.onFailedToRequest(response, "In-app billing is not available: " + response);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later purchase and consume calls fail with code 6 until the next initialization.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // False means no matching service was found, so the failure is answered at once with code
        // 3, and no connection is kept for dispose to unbind.
        if (!this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            callback.onFailedToRequest(3, "The Play Store's billing service was not found.");
        }
    }

    /** Starts the purchase screen; its result comes back through handleActivityResult. */
    public void purchase(Activity activity, String productId, String payload, PurchaseCallback callback) {
        try {
            Bundle buyIntent = service.getBuyIntent(3, context.getPackageName(), productId, "inapp", payload);
            // The buy screen's PendingIntent is only read once this code is 0.
            int response = buyIntent.getInt("RESPONSE_CODE");
            if (response != RESULT_OK) {
                callback.onFailed(error(response));
                return;
            }
            // Set before the screen is launched so that the result arriving in
            // handleActivityResult finds it.
            pendingPurchase = callback;
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Cleared so that a stray activity result cannot answer a callback that has already
            // failed.
            pendingPurchase = null;
            callback.onFailed(new NexonStore.Error(6, "Purchase could not start", e.toString()));
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        PurchaseCallback callback = pendingPurchase;
        // Results for other request codes, or results with no purchase pending, are ignored here.
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        pendingPurchase = null;
        // No data counts as cancelled (1); data without RESPONSE_CODE counts as OK.
        int response = data == null ? 1 : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
            callback.onPurchased(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } else {
            // A non-OK activity result with RESPONSE_CODE 0, such as the user backing out, is
            // reported as 1, cancelled.
            callback.onFailed(error(response == RESULT_OK ? 1 : response));
        }
    }

    /** Consumes the purchase so that its product can be bought again; answers the response code. */
    public int consume(String purchaseToken) {
        try {
            // The binder call runs on the caller's thread; when Order calls it, that is the main
            // thread.
            return service.consumePurchase(3, context.getPackageName(), purchaseToken);
        } catch (Exception e) {
            // Any failure, including having no connected service, maps to 6, the generic error
            // code.
            return 6;
        }
    }

    public void dispose() {
        // Once connection is null, repeated calls do not unbind again.
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        pendingPurchase = null;
    }

    private static NexonStore.Error error(int response) {
        return new NexonStore.Error(response, "Play Store error", "RESPONSE_CODE " + response);
    }

    public interface IABInitCallback {
        void onSuccess();

        void onFailedToRequest(int errorCode, String error);
    }

    public interface PurchaseCallback {
        void onPurchased(String receipt, String signature);

        void onFailed(NexonStore.Error error);
    }
}
