package com.callalin.platform.store.billing;

import android.app.Activity;

import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.billing.api.VerifyRequest;
import com.callalin.platform.store.billing.vendor.BillingVendorManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves a transaction on from the state that it has. A payment goes from Initialized (stamp, then
 * the store's purchase) through Purchased (the server checks the receipt) to Verified; finishing
 * goes from Verified (finish at the server, then consume at the store) to Finished. Any failure
 * ends the run with the error set.
 */
public class Order {
    private final Transaction transaction;
    private Activity activity;

    public Order(Transaction transaction) {
        this.transaction = transaction;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void process(final ProcessCallback callback) {
        try {
            switch (transaction.getState()) {
                case Initialized:
                    requestStamp(callback);
                    break;
                case Purchased:
                    verify(callback);
                    break;
                case Verified:
                    finish(callback);
                    break;
                default:
                    callback.onCompleted(transaction);
            }
        } catch (JSONException e) {
            fail(new NexonStore.Error(-1, "Bad request", e.toString()), callback);
        }
    }

    private void requestStamp(final ProcessCallback callback) throws JSONException {
        JSONObject params = new JSONObject()
                .put("userId", transaction.getUserId())
                .put("productId", transaction.getProductId())
                .put("gameParameters", transaction.getGameParameters())
                .put("market", NexonStore.MARKET_TYPE)
                .put("userType", NexonStore.USER_TYPE);
        StampApiRequest.request("stamp", params, new Callback(callback) {
            @Override
            public void onResponse(JSONObject response) {
                transaction.setStampToken(response.optString("stampToken"));
                BillingVendorManager.getInstance().purchase(activity, transaction.getProductId(),
                        transaction.getStampToken(), new BillingVendorManager.PurchaseCallback() {
                            @Override
                            public void onPurchased(String receipt, String signature) {
                                transaction.setReceipt(receipt);
                                transaction.setSignature(signature);
                                transaction.setState(Transaction.State.Purchased);
                                process(callback);
                            }

                            @Override
                            public void onFailed(NexonStore.Error error) {
                                fail(error, callback);
                            }
                        });
            }
        });
    }

    private void verify(final ProcessCallback callback) {
        VerifyRequest.request(transaction.getStampToken(), transaction.getProductId(), transaction.getReceipt(),
                transaction.getSignature(), new Callback(callback) {
                    @Override
                    public void onResponse(JSONObject response) {
                        transaction.setState(Transaction.State.Verified);
                        callback.onCompleted(transaction);
                    }
                });
    }

    private void finish(final ProcessCallback callback) throws JSONException {
        StampApiRequest.request("finish", new JSONObject().put("stampToken", transaction.getStampToken()),
                new Callback(callback) {
                    @Override
                    public void onResponse(JSONObject response) {
                        transaction.setReceipt(response.optString("receipt"));
                        JSONObject receipt = new JSONObject();
                        try {
                            receipt = new JSONObject(transaction.getReceipt());
                        } catch (JSONException e) {
                        }
                        transaction.setProductId(receipt.optString("productId", null));
                        int code = BillingVendorManager.getInstance().consume(receipt.optString("purchaseToken"));
                        if (code != BillingVendorManager.RESULT_OK) {
                            fail(new NexonStore.Error(code, "Play Store error", "consume: RESPONSE_CODE " + code), callback);
                            return;
                        }
                        transaction.setState(Transaction.State.Finished);
                        callback.onCompleted(transaction);
                    }
                });
    }

    private void fail(NexonStore.Error error, ProcessCallback callback) {
        transaction.setError(error);
        callback.onCompleted(transaction);
    }

    /** Ends the run with the server's error; each step answers onResponse itself. */
    private abstract class Callback implements StampApiRequest.Callback {
        final ProcessCallback callback;

        Callback(ProcessCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(StampApiError error) {
            fail(error, callback);
        }
    }

    public interface ProcessCallback {
        void onCompleted(Transaction transaction);
    }
}
