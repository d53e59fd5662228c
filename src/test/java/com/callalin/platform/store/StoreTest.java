package com.callalin.platform.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreStandIn;
import com.callalin.platform.store.billing.Billing;
import com.callalin.platform.store.billing.Transaction;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.quizplanet.Host;
import com.callalin.stamp.StampServer;

import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Object[] result = new Object[1];
    private PlayStoreStandIn store;
    private StampServer server;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        NexonStore.setClientId(null);
        metaData().putString("com.callalin.platform.store.NexonStoreClientId", "NXP_12345");
        store = Host.playStore();
        server = Host.stampServer();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        NexonStore.dispose();
        NexonStore.setIsDebugEnabled(false);
        server.stop();
    }

    private Bundle metaData() throws Exception {
        Host.app().getPackageManager().getApplicationInfo(Host.app().getPackageName(), 0);
        return shadowOf(Host.app().getPackageManager())
                .getInternalMutablePackageInfo(Host.app().getPackageName()).applicationInfo.metaData = new Bundle();
    }

    private Object await() throws Exception {
        Host.await(() -> result[0] != null);
        Object answer = result[0];
        result[0] = null;
        return answer == this ? null : answer;
    }

    private void initialize() throws Exception {
        NexonStore.initialize(Host.app(), error -> result[0] = error == null ? this : error);
        assertNull(await());
    }

    private Transaction pay(String productId, boolean paid) throws Exception {
        store.setPaid(paid);
        Billing.requestPayment(productId, "user1", new JSONObject(), activity, t -> result[0] = t);
        ShadowActivity shadow = shadowOf(activity);
        Host.await(() -> result[0] != null || shadow.getLastIntentSenderRequest() != null);
        if (result[0] == null) {
            Intent data = new Intent();
            shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, store.answerPurchaseScreen(data), data);
        }
        return (Transaction) await();
    }

    @Test
    public void initializeReadsClientIdAndMakesTicket() throws Exception {
        initialize();
        assertTrue(NexonStore.isInitialized());
        assertEquals("12345", NexonStore.getClientId());
        assertTrue(NexonStore.getTicket().matches("ttc\\.ne1\\.[0-9a-f-]{36}"));
        NexonStore.initialize(Host.app(), error -> result[0] = error == null ? this : error);
        assertEquals(this, result[0]);
        NexonStore.dispose();
        assertFalse(NexonStore.isInitialized());
    }

    @Test
    public void initializeFailsWithoutPlayStoreOrSetup() throws Exception {
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), null, null);
        NexonStore.initialize(Host.app(), error -> result[0] = error == null ? this : error);
        assertEquals(3, ((NexonStore.Error) await()).code);
        assertFalse(NexonStore.isInitialized());

        NexonStore.setClientId(null);
        metaData().putInt("com.callalin.platform.store.NexonStoreClientId", 12345);
        assertThrowsOnInitialize();
        shadowOf(Host.app()).denyPermissions("com.android.vending.BILLING");
        assertThrowsOnInitialize();
    }

    private void assertThrowsOnInitialize() {
        try {
            NexonStore.initialize(Host.app(), null);
            throw new AssertionError("initialize did not throw");
        } catch (NexonStoreException expected) {
        }
    }

    @Test
    public void paymentVerifiesPaidStampAndKeepsDialogUp() throws Exception {
        initialize();
        Transaction t = pay("gem100", true);
        assertEquals(Transaction.State.Verified, t.getState());
        assertNull(t.getError());
        assertFalse(t.getStampToken().isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void paymentFailsUnpaidOrWithoutProduct() throws Exception {
        initialize();
        Transaction t = pay("gem100", false);
        assertEquals(1, t.getError().code);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertEquals(400, ((StampApiError) pay("", true).getError()).code);
    }

    @Test
    public void finishConsumesAndRestoreListsUnfinished() throws Exception {
        initialize();
        String token = pay("gem100", true).getStampToken();
        assertEquals(7, store.getBuyIntent(3, Host.app().getPackageName(), "gem100", "inapp", "").getInt("RESPONSE_CODE"));
        Billing.restore("user1", stamps -> result[0] = stamps);
        assertEquals(token, ((List<Transaction>) await()).get(0).getStampToken());

        Billing.finish(token, t -> result[0] = t);
        Transaction t = (Transaction) await();
        assertEquals(Transaction.State.Finished, t.getState());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, store.getBuyIntent(3, Host.app().getPackageName(), "gem100", "inapp", "").getInt("RESPONSE_CODE"));
        Billing.restore("user1", stamps -> result[0] = stamps);
        assertTrue(((List<Transaction>) await()).isEmpty());

        Billing.finish("", x -> result[0] = x == null ? this : x);
        assertNull(await());
    }

    @Test
    public void verifyAnswersServerAndBreakPoint() throws Exception {
        initialize();
        String token = pay("gem100", true).getStampToken();
        Billing.verify(token, "gem100", error -> result[0] = error == null ? this : error);
        assertNull(await());
        Billing.verify("unknown", "gem100", error -> result[0] = error == null ? this : error);
        assertEquals(404, ((StampApiError) await()).code);

        NexonStore.setIsDebugEnabled(true);
        NexonStore.setActivityForDebug(activity);
        Billing.verify("unknown", "gem100", error -> result[0] = error == null ? this : error);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ServerVerifyRequest", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(await() instanceof StampApiError);

        Billing.verify(token, "gem100", error -> result[0] = error == null ? this : error);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(await());
    }
}
