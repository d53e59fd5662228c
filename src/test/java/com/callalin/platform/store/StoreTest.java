package com.callalin.platform.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreStandIn;
import com.callalin.platform.store.billing.Billing;
import com.callalin.platform.store.billing.Transaction;
import com.callalin.quizplanet.Host;
import com.callalin.quizplanet.Host.Answer;
import com.callalin.stamp.StampServer;

import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Manifest meta-data key from which initialize reads the client ID.
     */
    private static final String CLIENT_ID = "com.callalin.platform.store.NexonStoreClientId";
    private final Answer<NexonStore.Error> error = new Answer<NexonStore.Error>();
    private PlayStoreStandIn store;
    private StampServer server;

    @Before
    public void setUp() throws Exception {
        // The test below expects only the digits after the NXP_ prefix as the client ID.
        metaData().putString(CLIENT_ID, "NXP_12345");
        store = Host.playStore();
        server = Host.stampServer();
    }

    @After
    public void tearDown() {
        NexonStore.dispose();
        NexonStore.setIsDebugEnabled(false);
        server.stop();
    }

    private Bundle metaData() {
        // Clears any client ID left from an earlier test before the meta-data bundle is replaced.
        NexonStore.setClientId(null);
        return shadowOf(Host.app().getPackageManager())
                .getInternalMutablePackageInfo(Host.app().getPackageName()).applicationInfo.metaData = new Bundle();
    }

    private void initialize() throws Exception {
        NexonStore.initialize(Host.app(), error::set);
        // A null error means initialization succeeded.
        assertNull(error.take());
    }

    private Transaction payPaid() throws Exception {
        store.setPaid(true);
        return Host.pay(store, "gem100", "user1");
    }

    @Test
    public void initializeReadsClientIdAndMakesTicket() throws Exception {
        initialize();
        assertEquals("12345", NexonStore.getClientId());
        // The ticket must be a fixed prefix followed by a 36-character UUID.
        assertTrue(NexonStore.getTicket().matches("ttc\\.ne1\\.[0-9a-f-]{36}"));
        NexonStore.initialize(Host.app(), error::set);
        // A second initialize must still answer through the callback; the error itself is not
        // checked.
        assertTrue(error.given);
        NexonStore.dispose();
        assertFalse(NexonStore.isInitialized());
    }

    @Test
    public void initializeFailsWithoutPlayStoreOrSetup() throws Exception {
        // Binding the billing intent to no service makes bindService fail, which
        // BillingVendorManager reports as code 3.
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), null, null);
        NexonStore.initialize(Host.app(), error::set);
        assertEquals(3, error.take().code);
        assertFalse(NexonStore.isInitialized());

        // A client ID stored as an integer rather than a string must make initialize throw instead
        // of answering.
        metaData().putInt(CLIENT_ID, 12345);
        assertThrows(NexonStoreException.class, () -> NexonStore.initialize(Host.app(), null));
        // A missing billing permission must also throw, before any callback is used, so passing
        // null callbacks works.
        shadowOf(Host.app()).denyPermissions("com.android.vending.BILLING");
        assertThrows(NexonStoreException.class, () -> NexonStore.initialize(Host.app(), null));
    }

    @Test
    public void paymentVerifiesPaidStampAndKeepsDialogUp() throws Exception {
        initialize();
        Transaction t = payPaid();
        // A paid purchase ends at Verified, not Finished, because finishing is a separate call.
        assertEquals(Transaction.State.Verified, t.getState());
        assertNull(t.getError());
        // The dialog shown during the payment must still be up after a success.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void paymentFailsUnpaidOrWithoutProduct() throws Exception {
        initialize();
        // An unpaid purchase screen answers code 1, cancelled, and closes the dialog.
        assertEquals(1, Host.pay(store, "gem100", "user1").getError().code);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        store.setPaid(true);
        // The stamp server rejects an empty product ID with HTTP 400.
        assertEquals(400, Host.pay(store, "", "user1").getError().code);
    }

    @Test
    public void finishConsumesAndRestoreListsUnfinished() throws Exception {
        initialize();
        String token = payPaid().getStampToken();
        Answer<List<Transaction>> restored = new Answer<List<Transaction>>();
        Billing.restore("user1", restored::set);
        // Until it is finished, the paid stamp is listed by restore.
        assertEquals(token, restored.take().get(0).getStampToken());

        Answer<Transaction> finished = new Answer<Transaction>();
        Billing.finish(token, finished::set);
        // Finishing consumes the purchase and closes the dialog; afterwards restore lists nothing.
        assertEquals(Transaction.State.Finished, finished.take().getState());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Billing.restore("user1", restored::set);
        assertTrue(restored.take().isEmpty());
        // Buying the same product again must succeed, which requires the earlier purchase to have
        // been consumed.
        assertEquals(Transaction.State.Verified, payPaid().getState());

        Billing.finish("", finished::set);
        // Finishing an empty token answers a null transaction.
        assertNull(finished.take());
    }

    @Test
    public void verifyAnswersServerAndBreakPoint() throws Exception {
        initialize();
        String token = payPaid().getStampToken();
        Billing.verify(token, "gem100", error::set);
        assertNull(error.take());
        Billing.verify("unknown", "gem100", error::set);
        // A token the server does not know answers HTTP 404.
        assertEquals(404, error.take().code);

        NexonStore.setIsDebugEnabled(true);
        // With debugging on and a debug activity set, verify first shows a break point named
        // ServerVerifyRequest.
        NexonStore.setActivityForDebug(Robolectric.buildActivity(AppActivity.class).setup().get());
        Billing.verify("unknown", "gem100", error::set);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ServerVerifyRequest", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Error at the break point gives code -1 instead of the server's 404.
        assertEquals(-1, error.take().code);

        Billing.verify(token, "gem100", error::set);
        // Continue lets the request go on, so the paid token verifies without error.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(error.take());
    }
}
