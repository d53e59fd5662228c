package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's paid, unfinished stamps of a user, as Verified transactions that can be finished.
 * Any error gives an empty list.
 */
public class Restore {
    public static void restore(final String userId, final RestoreCallback callback) {
        final List<Transaction> stamps = new ArrayList<Transaction>();
        try {
            StampApiRequest.request("restore", new JSONObject().put("userId", userId), new StampApiRequest.Callback() {
                @Override
                public void onResponse(JSONObject response) {
                    JSONArray list = response.optJSONArray("stamps");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject stamp = list.optJSONObject(i);
                        stamps.add(new Transaction(Transaction.State.Verified, stamp.optString("productId"), null,
                                stamp.optString("stampToken"), userId, null, null, null));
                    }
                    callback.onRestored(stamps);
                }

                @Override
                public void onError(StampApiError error) {
                    Logger.w("Restore", "restore failed: " + error);
                    callback.onRestored(stamps);
                }
            });
        } catch (JSONException e) {
            callback.onRestored(stamps);
        }
    }

    public interface RestoreCallback {
        void onRestored(List<Transaction> stamps);
    }
}
