/*
 * Wraps the stamp server's verify endpoint in StampApiRequest, sending the stamp token and
 * product, with receipt and signature when given.
 */
package com.callalin.platform.store.billing.api;

import org.json.JSONException;
import org.json.JSONObject;

/** The stamp server's verify api: 2xx once paid. An order's check also sends receipt and signature. */
public class VerifyRequest {
    public static void request(String stampToken, String productId, StampApiRequest.Callback callback) {
        // org.json's put removes a key whose value is null, so this form sends only the token and
        // the product.
        request(stampToken, productId, null, null, callback);
    }

    public static void request(String stampToken, String productId, String receipt, String signature,
                               StampApiRequest.Callback callback) {
        try {
            StampApiRequest.request("verify", new JSONObject().put("stampToken", stampToken)
                    .put("productId", productId).put("receipt", receipt).put("signature", signature), callback);
        } catch (JSONException e) {
            // This error is answered synchronously on the caller's thread, unlike the server's
            // answers.
            callback.onError(new StampApiError(-1, "verify failed", e.toString()));
        }
    }
}
