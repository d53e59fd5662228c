/*
 * Holds one pending purchase at a time, so a later getBuyIntent replaces one that has not been
 * answered yet.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service. Its purchase screen answers unpaid (user
 * cancelled) unless a test's own setPaid call says otherwise; the signature is only a hash.
 */
public class PlayStoreStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, JSONObject> owned = new HashMap<String, JSONObject>();
    private String pendingSku;
    private String pendingPayload;
    private boolean paid;

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle bundle = new Bundle();
        if (owned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
        }
        pendingSku = sku;
        pendingPayload = payload;
        bundle.putInt("RESPONSE_CODE", 0);
        // The buy intent targets a bare action, not the store's screen; a result comes only from a
        // test calling answerPurchaseScreen.
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.PURCHASE"), 0));
        return bundle;
    }

    /** The purchase screen's answer to the pending purchase: fills data, returns the result code. */
    public synchronized int answerPurchaseScreen(Intent data) throws Exception {
        if (!paid) {
            data.putExtra("RESPONSE_CODE", 1);
            return Activity.RESULT_CANCELED;
        }
        JSONObject purchase = new JSONObject().put("orderId", UUID.randomUUID().toString())
                .put("packageName", context.getPackageName()).put("productId", pendingSku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", pendingPayload).put("purchaseToken", UUID.randomUUID().toString());
        owned.put(pendingSku, purchase);
        data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", Integer.toHexString(purchase.toString().hashCode()));
        return Activity.RESULT_OK;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return 0;
            }
        }
        return 8;
    }
}
