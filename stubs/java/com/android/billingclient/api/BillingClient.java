/*
 * Stand-in for Google Play Billing (com.android.billingclient), which talks to the Play Store app
 * and can't be had here. Behind the client is a small in-memory store shared by the process: its
 * catalogue holds only what a test puts in it, and a purchase is unpaid (USER_CANCELED) unless a
 * test's own call to payNextPurchase said the next one is paid. Answers arrive on the main looper,
 * as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean nextPurchasePaid = false;
    private static int orders = 0;

    /** A test's call: the store sells this product. */
    public static void putProduct(String productId, String title, String description, String formattedPrice) {
        catalogue.put(productId, new ProductDetails(productId, title, description, formattedPrice));
    }

    /** A test's call: the next purchase is paid. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    /** A test's call: an empty store, as at first. */
    public static void clearStore() {
        catalogue.clear();
        owned.clear();
        nextPurchasePaid = false;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored in this stub; the real client builds on it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "stand-in store answer " + code);
    }

    public void startConnection(final BillingClientStateListener listener) {
        // This stub always reports OK on the next main-looper turn. The real client connects to
        // the Play Store service, can fail, and may later call onBillingServiceDisconnected, which
        // this stub never calls.
        main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    /** The stand-in holds no connection to the store, so there is nothing to end. */
    public void endConnection() {
    }

    /**
     * Only the first product in the list is read.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final BillingResult answer;
        final List<Purchase> purchases = new ArrayList<>();
        if (owned.containsKey(productId)) {
            answer = result(BillingResponseCode.ITEM_ALREADY_OWNED);
        } else if (nextPurchasePaid) {
            nextPurchasePaid = false;
            orders++;
            Purchase purchase = new Purchase(productId, "GPA.0000-0000-0000-" + orders,
                    UUID.randomUUID().toString(), System.currentTimeMillis());
            owned.put(productId, purchase);
            purchases.add(purchase);
            answer = result(BillingResponseCode.OK);
        } else {
            answer = result(BillingResponseCode.USER_CANCELED);
        }
        main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(answer, purchases.isEmpty() ? null : purchases));
        // This stub always returns OK here, even when the listener is told the item is already
        // owned or the purchase was cancelled.
        return result(BillingResponseCode.OK);
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        final BillingResult answer = result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) {
            owned.values().remove(purchase);
        }
        final BillingResult answer = result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> listener.onConsumeResponse(answer, params.purchaseToken));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        // Returns every owned purchase whatever product type the params ask for. The real client
        // returns only purchases of the requested type.
        final List<Purchase> purchases = new ArrayList<>(owned.values());
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<>();
        // The product type in each query is ignored; only catalogue ids match.
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (catalogue.containsKey(product.productId)) {
                details.add(catalogue.get(product.productId));
            }
        }
        main.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }
}
