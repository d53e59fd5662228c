/*
 * Static entry points for the purchase flow. requestPayment and finish each wrap a Transaction in
 * Order.process and differ in the starting state: payment starts Initialized with a product and
 * user, and finish starts Verified with only a stamp token. The loading bar shown when a payment
 * starts is dismissed only on error or when finish completes, so a successful payment is expected
 * to be followed by finish. verify runs a server verify request only after a BreakPoint check, and
 * activity results are passed on to the vendor manager.
 */
package com.callalin.platform.store.billing;

import android.app.Activity;
import android.content.Intent;

import com.callalin.platform.store.NexonStore.Error;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.billing.api.VerifyRequest;
import com.callalin.platform.store.billing.vendor.BillingVendorManager;
import com.callalin.platform.store.internal.LoadingProgressBar;
import com.callalin.platform.store.internal.Utility;
import com.callalin.platform.store.internal.Validate;

import java.util.List;

import org.json.JSONObject;

public class Billing {

    public static void requestPayment(
            String productId, String userId, JSONObject gameParameters, Activity activity, final PaymentCallback callback) {
        // The bar stays on screen after a successful payment; finish is what dismisses it.
        LoadingProgressBar.show(activity);

        Transaction transaction = new Transaction(
                Transaction.State.Initialized,
                productId, null, null,
                userId, gameParameters, null, null);

        Order order = new Order(transaction);
        order.setActivity(activity);
        order.process(new Order.ProcessCallback() {
            @Override
            public void onCompleted(Transaction transaction) {
                // On success the bar is left up, so the caller's follow-up finish call can dismiss
                // it.
                if (transaction.getError() != null) {
                    LoadingProgressBar.dismiss();
                }

                if (callback != null)
                    callback.onPaymentCompleted(transaction);
            }
        });
    }

    public static void finish(String stampToken, final FinishCallback callback) {
        Validate.isInitialized();

        // A null or empty token skips processing; the bar is dismissed and the callback gets a
        // null transaction.
        if (Utility.isNullOrEmpty(stampToken)) {
            LoadingProgressBar.dismiss();

            if (callback != null)
                callback.onFinished(null);

        } else {
            // Starts in the Verified state and carries only the stamp token.
            Transaction transaction = new Transaction(
                    Transaction.State.Verified,
                    null, null, stampToken,
                    null, null, null, null);

            Order order = new Order(transaction);
            order.process(new Order.ProcessCallback() {
                @Override
                public void onCompleted(Transaction transaction) {
                    LoadingProgressBar.dismiss();

                    if (callback != null)
                        callback.onFinished(transaction);
                }
            });
        }
    }

    public static void restore(String userId, final RestoreCallback callback) {
        // Unlike the other methods, this callback is invoked without a null check, so it must be
        // non-null.
        Restore.restore(userId, new Restore.RestoreCallback() {
            @Override
            public void onRestored(List<Transaction> stamps) {
                callback.onRestored(stamps);
            }
        });
    }

    public static void verify(final String stampToken, final String productId, final VerifyCallback callback) {
        Validate.isInitialized();

        // The verify request is sent only when the check returns no error; otherwise that error
        // goes straight to the callback.
        BreakPoint.checkContinue("ServerVerifyRequest", false, new BreakPoint.ActionCallback() {
            @Override
            public void onContinued(Error error) {
                if (error == null) {
                    VerifyRequest.request(stampToken, productId, new StampApiRequest.Callback() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The response body is not read; any response counts as verified.
                            callback.onVerified(null);
                        }

                        @Override
                        public void onError(StampApiError error) {
                            callback.onVerified(error);
                        }
                    });
                } else {
                    callback.onVerified(error);
                }
            }
        });


    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        BillingVendorManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    public static interface PaymentCallback {
        void onPaymentCompleted(Transaction transaction);
    }

    public static interface FinishCallback {
        void onFinished(Transaction transaction);
    }

    public static interface RestoreCallback {
        void onRestored(List<Transaction> stamps);
    }

    public static interface VerifyCallback {
        void onVerified(Error error);
    }
}
