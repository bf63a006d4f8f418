/*
 * Exercises purchases end to end. Each test fills the test BillingClient's store with products,
 * starts the game and calls NativeInterface the way the engine would. It then waits for the
 * callbacks the engine should receive. The store is cleared before each test, so ownership carries
 * over only within one test. Without BillingClient.payNextPurchase, a purchase flow ends
 * cancelled.
 */
package com.lanmenix.GooglePlayInterface;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.trivialdrivesample.util.GoogleBillingImpl;
import com.android.trivialdrivesample.util.IabResult;
import com.lanmenix.RSEngine.NativeInterface;
import com.lanmenix.ror4.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The engine's purchase calls, through the GooglePlayInAppPurchase that ror hands NativeInterface. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayInAppPurchaseTest {

    @Before
    public void startTheGame() throws Exception {
        // Clearing first keeps products and purchases from an earlier test out of this one.
        BillingClient.clearStore();
        BillingClient.putProduct("gold", "Gold", "A bag of gold", "$0.99");
        BillingClient.putProduct("silver", "Silver", "A bag of silver", "$0.49");
        Game.start();
    }

    /**
     * Waits for the single result line of one purchase; the third argument is null for every
     * outcome these tests check.
     */
    private static void buy(String product, String result) throws InterruptedException {
        NativeInterface.makePurchase(product);
        Game.awaitEngine("nativeInAppPurchaseResult(" + product + ", " + result + ", null)");
    }

    @Test
    public void productsRequestedWhileBillingIsSetUpArriveInTheirSlots() throws Exception {
        // Billing is set up on the first request, so this one waits for the setup to end.
        NativeInterface.requestAvailableProducts("gold;silver;nosuch");

        // In this run status 0 opens with nothing, each product the store sells comes with 2 and
        // its price, title and description, the unknown id comes with 1 and only its id, and 3
        // ends with nothing.
        Game.awaitEngine(
                "nativeAvailableProductsStatus(0, null, null, null, null, 0)",
                "nativeAvailableProductsStatus(2, gold, $0.99, Gold, A bag of gold, 0)",
                "nativeAvailableProductsStatus(2, silver, $0.49, Silver, A bag of silver, 0)",
                "nativeAvailableProductsStatus(1, nosuch, null, null, null, 0)",
                "nativeAvailableProductsStatus(3, null, null, null, null, 0)");
    }

    @Test
    public void productsNoneOfWhichTheStoreSellsFail() throws Exception {
        NativeInterface.requestAvailableProducts("nosuch;other");

        // When none of the ids is sold, one status 4 line carries the message in two places, and
        // no per-product lines are sent.
        Game.awaitEngine("nativeAvailableProductsStatus(4, null, Empty SKU list result., Empty SKU list result., null, 0)");
    }

    @Test
    public void purchaseIsCancelledUnpaidThenPurchasedThenRestoredWhileOwned() throws Exception {
        // No payment is set up yet, so the flow is cancelled. Once paid it reports purchased, and
        // buying the owned product again reports restored.
        buy("gold", "cancelled");

        BillingClient.payNextPurchase();
        buy("gold", "purchased");

        buy("gold", "restored");
    }

    @Test
    public void purchaseAnsweredAfterDisposeIsDropped() throws Exception {
        // This test drives GoogleBillingImpl directly against a plain activity, without the game.
        Activity activity = Robolectric.setupActivity(Activity.class);
        GoogleBillingImpl billing = new GoogleBillingImpl(activity);
        billing.initialize(result -> { });
        Game.idle();
        List<IabResult> results = new ArrayList<>();
        BillingClient.payNextPurchase();
        billing.launchBillingFlow(activity, "gold", "inapp", (result, purchase) -> results.add(result));
        // The product's details arrive and the store's flow starts; the activity is destroyed before it answers.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // dispose comes after the flow starts but before the store answers. The assertion below
        // expects the listener never to run.
        billing.dispose();

        Game.idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void restoreReportsEachOwnedProductThenFinishes() throws Exception {
        BillingClient.payNextPurchase();
        buy("gold", "purchased");
        BillingClient.payNextPurchase();
        buy("silver", "purchased");

        // Each owned product is reported as restored, followed by a line with a null product and
        // restore_finished.
        NativeInterface.restorePurchases();

        Game.awaitEngine("nativeInAppPurchaseResult(gold, restored, null)",
                "nativeInAppPurchaseResult(silver, restored, null)",
                "nativeInAppPurchaseResult(null, restore_finished, null)");
    }

    @Test
    public void consumeOfAnOwnedProductLetsItBeBoughtAgain() throws Exception {
        BillingClient.payNextPurchase();
        buy("gold", "purchased");

        // After the consume the product is no longer owned, so buying it again reports purchased
        // rather than restored.
        NativeInterface.consumePurchase("gold");
        Game.awaitEngine("nativeInAppPurchaseResult(gold, consumed, null)");

        // The earlier purchased line is cleared from the log, so that awaiting the same text again
        // needs a new line.
        ShadowLog.clear();
        BillingClient.payNextPurchase();
        buy("gold", "purchased");
    }

    @Test
    public void consumeFailsWhenNotOwnedOrWhenTheStoreFailsIt() throws Exception {
        // A product that was never bought fails before the store is asked, with the ownership
        // message.
        NativeInterface.consumePurchase("silver");
        Game.awaitEngine("nativeInAppPurchaseResult(silver, failed, performConsumeRequest: purchase not owned!)");

        BillingClient.payNextPurchase();
        buy("gold", "purchased");
        NativeInterface.consumePurchase("gold");
        // The store loses the purchase between the inventory answer and the consume.
        BillingClient.clearStore();
        // This failure's message starts with the store's response code, unlike the ownership
        // failure above.
        Game.awaitEngine("nativeInAppPurchaseResult(gold, failed, 8 - ITEM_NOT_OWNED stand-in store answer 8)");
    }
}
