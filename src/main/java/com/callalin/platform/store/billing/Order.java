/*
 * Drives one Transaction through the purchase pipeline by chaining asynchronous steps: the stamp
 * server's stamp call, the Play Store purchase screen, the server's verify call, then finish and
 * consume. process reads the current state and starts the one call that advances it. Each
 * anonymous Step reports back by setting the state or the error and then invoking ProcessCallback
 * once. After a purchase, Step calls process again, so a single call from Initialized runs through
 * verify before answering.
 */
package com.callalin.platform.store.billing;

import android.app.Activity;

import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.billing.api.VerifyRequest;
import com.callalin.platform.store.billing.vendor.BillingVendorManager;

import org.json.JSONObject;

/**
 * Moves a transaction on: Initialized (stamp, store purchase) to Purchased, then (server check) to
 * Verified, where a payment ends; Verified (finish, consume) to Finished. A failure sets the error.
 */
public class Order {
    private final Transaction transaction;
    /**
     * Hosts the purchase screen, so it must be set before an Initialized transaction is processed.
     */
    private Activity activity;

    public Order(Transaction transaction) {
        this.transaction = transaction;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void process(final ProcessCallback callback) {
        final Transaction t = transaction;
        try {
            if (t.getState() == Transaction.State.Initialized) {
                // Sends product, user and game parameters with fixed market and user types; the
                // stampToken in the answer becomes the store purchase's payload, tying the receipt
                // to this stamp.
                StampApiRequest.request("stamp", new JSONObject().put("userId", t.getUserId())
                        .put("productId", t.getProductId()).put("gameParameters", t.getGameParameters())
                        .put("market", NexonStore.MARKET_TYPE).put("userType", NexonStore.USER_TYPE), new Step(callback) {
                    void onResponse() {
                        t.setStampToken(response.optString("stampToken"));
                        // this also serves as the purchase callback, so the store's result lands
                        // in onPurchased or onFailed below.
                        BillingVendorManager.getInstance().purchase(activity, t.getProductId(), t.getStampToken(), this);
                    }
                });
            } else if (t.getState() == Transaction.State.Purchased) {
                // Sends the store's receipt and signature for the server to check; success only
                // moves the state, and nothing from the answer is kept.
                VerifyRequest.request(t.getStampToken(), t.getProductId(), t.getReceipt(), t.getSignature(), new Step(callback) {
                    void onResponse() {
                        done(Transaction.State.Verified);
                    }
                });
            } else if (t.getState() == Transaction.State.Verified) {
                StampApiRequest.request("finish", new JSONObject().put("stampToken", t.getStampToken()), new Step(callback) {
                    void onResponse() throws Exception {
                        // The finish answer carries the store receipt JSON, and its purchaseToken
                        // is what gets consumed; a missing field throws and becomes a Bad answer
                        // error.
                        t.setReceipt(response.getString("receipt"));
                        int code = BillingVendorManager.getInstance().consume(new JSONObject(t.getReceipt()).getString("purchaseToken"));
                        // Only a consumed purchase counts as Finished; any other code leaves the
                        // state at Verified with a Play Store error, so finish can be run again.
                        if (code == BillingVendorManager.RESULT_OK) {
                            done(Transaction.State.Finished);
                        } else {
                            onFailed(new NexonStore.Error(code, "Play Store error", "consume: RESPONSE_CODE " + code));
                        }
                    }
                });
            } else {
                // A Finished transaction is answered at once, unchanged.
                callback.onCompleted(t);
            }
        } catch (Exception e) {
            t.setError(new NexonStore.Error(-1, "Order failed", e.toString()));
            callback.onCompleted(t);
        }
    }

    /**
     * Adapter for both the stamp server and the store callbacks; each subclass supplies only its
     * success hook, which reads the saved response.
     */
    private abstract class Step implements StampApiRequest.Callback, BillingVendorManager.PurchaseCallback {
        final ProcessCallback callback;
        JSONObject response;

        Step(ProcessCallback callback) {
            this.callback = callback;
        }

        abstract void onResponse() throws Exception;

        void done(Transaction.State state) {
            transaction.setState(state);
            callback.onCompleted(transaction);
        }

        @Override
        public void onResponse(JSONObject response) {
            // Stored before the no-argument hook runs so that the hook can read it.
            this.response = response;
            try {
                onResponse();
            } catch (Exception e) {
                onFailed(new NexonStore.Error(-1, "Bad answer", e.toString()));
            }
        }

        @Override
        public void onError(StampApiError error) {
            onFailed(error);
        }

        @Override
        public void onPurchased(String receipt, String signature) {
            transaction.setReceipt(receipt);
            transaction.setSignature(signature);
            transaction.setState(Transaction.State.Purchased);
            // Runs process again in the Purchased state, which starts the verify request with the
            // same callback.
            process(callback);
        }

        @Override
        public void onFailed(NexonStore.Error error) {
            transaction.setError(error);
            callback.onCompleted(transaction);
        }
    }

    public interface ProcessCallback {
        void onCompleted(Transaction transaction);
    }
}
