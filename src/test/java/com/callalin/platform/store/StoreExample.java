package com.callalin.platform.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;
import com.callalin.platform.store.billing.Billing;
import com.callalin.platform.store.billing.Transaction;
import com.callalin.quizplanet.Host;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's payment example: the game's calls against the Play Store and stamp server
 * stand-ins, for the -Dproduct and -Duser given. The Play Store stand-in is never set paid here,
 * so the payment ends unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {
    private final Object[] result = new Object[1];

    private Object await(String what) throws Exception {
        Host.await(() -> result[0] != null);
        System.out.println(what + ": " + result[0]);
        Object answer = result[0];
        result[0] = null;
        return answer;
    }

    @Test
    public void run() throws Exception {
        String product = System.getProperty("product", "gem100");
        String user = System.getProperty("user", "user1");
        PlayStoreStandIn store = Host.playStore();
        Host.stampServer();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        NexonStore.initialize(Host.app(), error -> result[0] = "error " + error);
        await("initialize");

        Billing.requestPayment(product, user, new JSONObject(), activity, t -> result[0] = t);
        ShadowActivity shadow = shadowOf(activity);
        Host.await(() -> result[0] != null || shadow.getLastIntentSenderRequest() != null);
        if (result[0] == null) {
            Intent data = new Intent();
            shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, store.answerPurchaseScreen(data), data);
        }
        String token = ((Transaction) await("requestPayment (the Play Store stand-in answers unpaid)")).getStampToken();

        Billing.verify(token, product, error -> result[0] = "error " + error);
        await("verify");
        Billing.restore(user, stamps -> result[0] = stamps);
        await("restore");
        Billing.finish(token, t -> result[0] = "" + t);
        await("finish");
    }
}
