package com.callalin.platform.store;

import com.android.vending.billing.PlayStoreStandIn;
import com.callalin.platform.store.billing.Billing;
import com.callalin.platform.store.billing.Transaction;
import com.callalin.quizplanet.Host;
import com.callalin.quizplanet.Host.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's payment example; the Play Store stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {
    @Test
    public void run() throws Exception {
        String product = System.getProperty("product", "gem100");
        String user = System.getProperty("user", "user1");
        PlayStoreStandIn store = Host.playStore();
        Host.stampServer();
        // One Answer serves every call; take resets it, and its Object type lets each step store a
        // different kind of result.
        Answer<Object> answer = new Answer<Object>();

        // answer::set receives the initialization error, which is null on success.
        NexonStore.initialize(Host.app(), answer::set);
        System.out.println("initialize: error " + answer.take());
        Transaction paid = Host.pay(store, product, user);
        System.out.println("requestPayment: " + paid);
        String token = paid.getStampToken();
        Billing.verify(token, product, answer::set);
        System.out.println("verify: error " + answer.take());
        Billing.restore(user, answer::set);
        System.out.println("restore: " + answer.take());
        Billing.finish(token, answer::set);
        System.out.println("finish: " + answer.take());
    }
}
