/*
 * Asks the stamp server for a user's restorable stamps and rebuilds each one as a Verified
 * Transaction holding only product, token and user, ready for Order to finish. The callback always
 * fires exactly once with a list. A failure of any kind yields the list as built so far, which is
 * empty.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A user's paid, unfinished stamps as Verified transactions; an empty list on error. */
public class Restore {
    public static void restore(final String userId, final RestoreCallback callback) {
        final List<Transaction> stamps = new ArrayList<Transaction>();
        try {
            StampApiRequest.request("restore", new JSONObject().put("userId", userId), new StampApiRequest.Callback() {
                @Override
                public void onResponse(JSONObject response) {
                    JSONArray list = response.optJSONArray("stamps");
                    // If stamps is missing or is not an array, list is null and the loop is
                    // skipped, so an empty list is answered; fields missing from an entry become
                    // empty strings through optString.
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject stamp = list.optJSONObject(i);
                        stamps.add(new Transaction(Transaction.State.Verified, stamp.optString("productId"), null,
                                stamp.optString("stampToken"), userId, null, null, null));
                    }
                    callback.onRestored(stamps);
                }

                @Override
                public void onError(StampApiError error) {
                    callback.onRestored(stamps);
                }
            });
        } catch (JSONException e) {
            // This failure is answered on the calling thread, while the two answers above come on
            // the main thread.
            callback.onRestored(stamps);
        }
    }

    public interface RestoreCallback {
        void onRestored(List<Transaction> stamps);
    }
}
