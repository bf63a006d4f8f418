/*
 * Connects the engine's in-app purchase calls to Google Play billing through GoogleBillingImpl and
 * reports every outcome back through INativeProxy callbacks. Each public request either starts at
 * once or, when no helper is returned or another request is running, is parked in a pending slot;
 * each request kind has one slot, so a newer request of the same kind replaces the older one.
 * Billing setup success, and the finish of most requests, call performPendingRequests to drain
 * those slots, while setup failure fails them instead. Billing work is posted to the UI thread of
 * the Activity that the context must be.
 */
package com.lanmenix.GooglePlayInterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.trivialdrivesample.util.GoogleBillingImpl;
import com.android.trivialdrivesample.util.IabResult;
import com.lanmenix.RSEngineJavaBridge.IInAppPurchase;
import com.lanmenix.RSEngineJavaBridge.INativeProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePlayInAppPurchase implements IInAppPurchase {

    private static String TAG = "GooglePlayInAppPurchase";
    /**
     * Cast to Activity by every perform method, so it must be an Activity or those casts throw
     * ClassCastException.
     */
    private Context context;
    private INativeProxy nativeProxy;
    /**
     * Built in two steps: initGooglePlayPurchases0 sets it and initGooglePlayPurchases1 appends to
     * it.
     */
    private String publicKeyBase64;

    public GooglePlayInAppPurchase(Context context, INativeProxy nativeProxy) {
        this.context = context;
        this.nativeProxy = nativeProxy;
        this.publicKeyBase64 = null;
    }

    public void initGooglePlayPurchases0( String publicKeyPart0 ) {
        // Replaces any earlier value, so calling this again restarts the key assembly.
        publicKeyBase64 = publicKeyPart0;
    }

    public void initGooglePlayPurchases1( String publicKeyPart1 ) {
        // Must follow initGooglePlayPurchases0; string concatenation onto a null field yields text
        // beginning with "null".
        publicKeyBase64 += publicKeyPart1;
    }

    @Override
    public void destroy() {
        // Dropping the helper means the next request goes through getHelper again, which builds a
        // new helper and reruns setup.
        mBilling = null;
    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is reported as handled; billing results arrive through the
        // GoogleBillingImpl listeners instead.
        return true;
    }

    @Override
    public void makePurchase(String productId) {
        GoogleBillingImpl helper = getHelper();
        // A null helper (the call that starts setup) or a running request parks the id; a second
        // makePurchase before draining overwrites the first id.
        if (helper == null || mRequestInProgress) {
            mMakePurchasePending = productId;
        } else {
            performPurchaseRequest(helper, productId);
        }
    }

    @Override
    public void restorePurchases() {
        GoogleBillingImpl helper = getHelper();
        if (helper == null || mRequestInProgress) {
            // A boolean slot, so several restore calls while busy collapse into one restore.
            mRestorePurchasesPending = true;
        } else {
            performRestorePurchasesRequest(helper);
        }
    }

    @Override
    public void consumePurchase(String productId) {
        GoogleBillingImpl helper = getHelper();
        if (helper == null || mRequestInProgress) {
            // Shares the one-slot rule: only the most recent product id to consume survives until
            // the queue is drained.
            mConsumePurchasePending = productId;
        } else {
            performConsumeRequest(helper, productId);
        }
    }

    @Override
    public void simulatorMode() {
        Log.i(TAG, "No in app purchase simulator for Google Play");
    }

    @Override
    public void requestAvailableProducts(String productIds) {
        GoogleBillingImpl helper = getHelper();
        if (helper == null || mRequestInProgress) {
            // Keeps the raw semicolon-separated list; splitting happens only when the request
            // actually runs.
            mRequestAvailableProductsPending = productIds;
        } else {
            performRequestAvailableProducts(helper, productIds);
        }
    }

    private GoogleBillingImpl mBilling;
    /**
     * Set by each perform method before its asynchronous work and cleared in its listener; the
     * public methods read it to decide whether to queue.
     */
    private boolean mRequestInProgress = false;
    private boolean mRestorePurchasesPending = false;
    private String mMakePurchasePending = null;
    private String mConsumePurchasePending = null;
    private String mRequestAvailableProductsPending = null;
    /**
     * Holds the split ids of the latest product query so its listener can walk them in request
     * order.
     */
    private ArrayList<String> mRequestAvailableProductsSkus = null;
    private Map<String, String> mProductTypesMap = new HashMap<String, String>();

    /**
     * Get a valid helper class to communicate with the
     * google billing api. Returns null while the helper is still
     * being set up, so callers queue their request as pending.
     */
    private GoogleBillingImpl getHelper() {
        // Captures the field before any creation, so the call that creates the helper returns null
        // and its caller queues the request for the setup listener to run; later calls get the
        // stored instance even while setup is still running.
        GoogleBillingImpl helper = mBilling;
        // Create the helper if necessary.
        if (mBilling == null) {
            mBilling = new GoogleBillingImpl(context);

            // Enable debug logging (for a production application, you should set this to false).
            mBilling.enableDebugLogging(true, "GBILLING");

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mBilling.initialize(new GoogleBillingImpl.BillingSetupListener() {
                public void onBillingSetupResult(IabResult result) {
                    // On failure the helper is disposed and cleared so the next request starts
                    // setup from scratch, and every queued request receives a failure callback.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d(TAG, "Problem setting up In-app Billing: " + result);

                        try {
                            mBilling.dispose();
                            mBilling = null;
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }

                        failPendingRequests();
                        return;
                    }

                    // IAB is fully set up; run the queued requests.
                    Log.d(TAG, "In-app Billing was successfully set up!");
                    // The queued requests run only here on success, which is why the creating call
                    // had to get null back.
                    performPendingRequests();
                }
            });
        }
        return helper;
    }

    private void performPurchaseRequest(final GoogleBillingImpl helper, final String productId) {
        // Set before the billing flow is posted so that requests arriving meanwhile are queued
        // rather than started in parallel.
        mRequestInProgress = true;

        final GoogleBillingImpl.BillingPurchaseListener mPurchaseFinishedListener = new GoogleBillingImpl.BillingPurchaseListener() {
            public void onBillingPurchaseResult(IabResult result, Purchase purchase) {
                // Cleared first so that performPendingRequests, called in the branches below, is
                // not blocked by the finished request.
                mRequestInProgress = false;

                if (result.isFailure()) {
                    Log.d(TAG, "Error purchasing: " + result);

                    // Each listed response code maps to a different native callback: -1003 to a
                    // verification failure, -1005 to a cancel, already-owned to a restore lookup,
                    // anything else to a plain failure. The -1003 branch, unlike the others, does
                    // not call performPendingRequests.
                    if (result.getResponse() == -1003) {

                        // Reads the id from the returned purchase rather than from the requested
                        // productId.
                        String productId = purchase.getProducts().get(0);
                        nativeProxy.onPurchaseFailed(productId, "IABHELPER_VERIFICATION_FAILED");

                    } else if (result.getResponse() == -1005) {
                        // Handle cancel
                        nativeProxy.onPurchaseCancelled(productId);
                        performPendingRequests();
                    } else if (result.getResponse() == BillingResponseCode.ITEM_ALREADY_OWNED) {
                        /**
                         * Item already owned: we should restore the previous purchase
                         */
                        try {
                            // An already-owned item is reported as restored by finding it in the
                            // owned purchases, so the engine can unlock it without a new charge.
                            helper.queryInventoryAsync(new GoogleBillingImpl.BillingInventoryListener() {
                                public void onQueryInventoryFinished(IabResult result, List<Purchase> inventory) {
                                    if (!result.isFailure()) {
                                        Purchase restorePurchase = null;
                                        // Takes the first owned purchase whose product list
                                        // contains the requested id; a purchase holding several
                                        // products still matches.
                                        for (Purchase itemInfo : inventory) {
                                            if (itemInfo.getProducts().contains(productId)) {
                                                restorePurchase = itemInfo;
                                                break;
                                            }
                                        }
                                        if (restorePurchase != null) {
                                            // Reports the first product of the matched purchase,
                                            // which equals the requested id only when that
                                            // purchase lists it first.
                                            String productId = restorePurchase.getProducts().get(0);

                                            nativeProxy.onPurchaseRestored(productId);

                                        } else {
                                            nativeProxy.onPurchaseFailed(productId, "Restored item info not found!");
                                        }
                                    } else {
                                        nativeProxy.onPurchaseFailed(productId, result.getMessage());
                                    }
                                    performPendingRequests();
                                }
                            });
                        } catch (Exception e) {
                            Log.d(TAG, "performPurchaseRequest/queryInventoryAsync exception: " + e.getMessage());
                            nativeProxy.onPurchaseFailed(productId, e.getMessage());
                            performPendingRequests();
                        }
                    } else {
                        nativeProxy.onPurchaseFailed(productId, result.getMessage());
                        performPendingRequests();
                    }
                } else {
                    // A successful purchase is reported by the first product id on the Purchase
                    // object, not by the id passed in.
                    String productId = purchase.getProducts().get(0);

                    nativeProxy.onPurchaseSucceded(productId);

                    performPendingRequests();
                }
            }
        };

        final Activity activity = (Activity)context;
        // The billing flow needs an Activity and is launched on its UI thread; the listener above
        // then runs whenever the flow completes.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The product type lookup only feeds this log line; the flow below always
                    // passes "inapp".
                    Log.d(TAG, "performPurchaseRequest: [" + productId + "] productID: [" + mProductTypesMap.get(productId) + "]");
                    helper.launchBillingFlow(activity, productId, "inapp", mPurchaseFinishedListener);
                } catch (Exception e) {
                    // Exceptions here are only logged; no native callback is made from this path.
                    Log.d(TAG, "Purchase exception: " + e.getMessage() + " caused by: " + e.getCause());
                }
            }
        });
    }

    private void performRestorePurchasesRequest(final GoogleBillingImpl helper) {
        mRequestInProgress = true;

        // One onPurchaseRestored call per owned purchase, using its first product id, followed by
        // a single onRestorePurchasesFinished; an empty inventory yields just the finish callback.
        final GoogleBillingImpl.BillingInventoryListener mQueryFinishedListener = new GoogleBillingImpl.BillingInventoryListener() {
            public void onQueryInventoryFinished(IabResult result, List<Purchase> inventory) {
                mRequestInProgress = false;

                if (result.isFailure()) {
                    nativeProxy.onRestorePurchasesFailed(result.getMessage());
                    performPendingRequests();
                } else {
                    for (Purchase itemInfo : inventory) {
                        nativeProxy.onPurchaseRestored(itemInfo.getProducts().get(0));
                    }
                    nativeProxy.onRestorePurchasesFinished();
                    performPendingRequests();
                }
            }
        };

        final Activity activity = (Activity)context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posted to the UI thread like the other requests; an exception is logged
                    // without a native callback.
                    helper.queryInventoryAsync(mQueryFinishedListener);
                } catch (Exception e) {
                    Log.d(TAG, "RestorePurchases exception: " + e.getMessage() + " caused by: " + e.getCause());
                }
            }
        });
    }

    /**
     * Consumption is two asynchronous steps: query the owned purchases to find the one for
     * productId, then consume it.
     */
    private void performConsumeRequest(final GoogleBillingImpl helper, final String productId) {
        final GoogleBillingImpl.BillingInventoryListener mQueryFinishedListener = new GoogleBillingImpl.BillingInventoryListener() {
            public void onQueryInventoryFinished(IabResult result, List<Purchase> inventory) {
                // Cleared after the inventory query but set again below before the consume call,
                // so requests arriving during consumption still queue.
                mRequestInProgress = false;

                if (result.isFailure()) {
                    String errorResult = result.getMessage();
                    nativeProxy.onPurchaseFailed(productId, errorResult);
                    performPendingRequests();
                } else {
                    Purchase purchaseToConsume = null;
                    // The first owned purchase whose product list contains productId is consumed;
                    // if none is found the engine gets a "not owned" failure.
                    for (Purchase itemInfo : inventory) {
                        if (itemInfo.getProducts().contains(productId)) {
                            purchaseToConsume = itemInfo;
                            break;
                        }
                    }

                    if (purchaseToConsume != null) {
                        GoogleBillingImpl.BillingConsumeListener mConsumeFinished = new GoogleBillingImpl.BillingConsumeListener() {
                            public void onConsumeFinished(IabResult result, Purchase purchase) {
                                mRequestInProgress = false;
                                // The id reported back comes from the consumed purchase, shadowing
                                // the requested productId.
                                String productId = purchase.getProducts().get(0);

                                if (result.isFailure()) {
                                    String errorResult = result.getMessage();
                                    nativeProxy.onPurchaseFailed(productId, errorResult);
                                    performPendingRequests();
                                } else {
                                    nativeProxy.onPurchaseConsumed(productId);
                                    performPendingRequests();
                                }
                            }
                        };

                        mRequestInProgress = true;
                        try {
                            // Uses the field rather than the helper parameter; in normal flow both
                            // refer to the same instance.
                            mBilling.consumeAsync(purchaseToConsume, mConsumeFinished);
                        } catch (Exception e) {
                            // Resetting the flag lets later public calls start immediately, since
                            // no listener will clear it after this exception.
                            mRequestInProgress = false;
                            Log.d(TAG, "performConsumeRequest/2 exception: " + e.getMessage() + " caused by: " + e.getCause());
                        }
                    } else {
                        nativeProxy.onPurchaseFailed(productId, "performConsumeRequest: purchase not owned!");
                        performPendingRequests();
                    }
                }
            }
        };

        // Set before posting so that calls made before the query starts are queued.
        mRequestInProgress = true;
        final Activity activity = (Activity)context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    helper.queryInventoryAsync(mQueryFinishedListener);
                } catch (Exception e) {
                    mRequestInProgress = false;
                    Log.d(TAG, "performConsumeRequest/1 exception: " + e.getMessage() + " caused by: " + e.getCause());
                }
            }
        });
    }

    private void performRequestAvailableProducts(final GoogleBillingImpl helper, String productIds) {
        Log.d(TAG, "performRequestAvailableProducts started");
        // Example: "a;b;c" gives [a, b, c]; "a;b;" gives [a, b] because String.split drops
        // trailing empty strings; an empty input gives a single empty id.
        String[] ids = productIds.split(";");
        mRequestAvailableProductsSkus = new ArrayList<String>(Arrays.asList(ids));

        final GoogleBillingImpl.BillingProductDetailsListener mQueryFinishedListener = new GoogleBillingImpl.BillingProductDetailsListener() {
            public void onQueryProductDetailsFinished(IabResult result, List<ProductDetails> inventory) {
                Log.d(TAG, "performRequestAvailableProducts mQueryFinishedListener");
                mRequestInProgress = false;
                if (result.isFailure()) {
                    // The message is passed for both arguments, whereas failPendingRequests passes
                    // "failed" as the first.
                    nativeProxy.onAvailableProductsFailed(result.getMessage(), result.getMessage());
                    performPendingRequests();
                } else {
                    // Results are framed by onAvailableProductsBegin and onAvailableProductsEnd,
                    // with valid products reported first and invalid ones after.
                    nativeProxy.onAvailableProductsBegin();

                    ArrayList<String> mSkusInvalidList = new ArrayList<String>();

                    // Walks the requested ids rather than the returned details, so order follows
                    // the request and a repeated id is reported once per occurrence.
                    for (String skuItem : mRequestAvailableProductsSkus) {
                        boolean isValidSku = false;

                        try {
                            ProductDetails details = null;
                            for (ProductDetails itemInfo : inventory) {
                                if (itemInfo.getProductId().equals(skuItem)) {
                                    details = itemInfo;
                                    break;
                                }
                            }
                            if (details == null) {
                                isValidSku = false;
                            }
                            else {
                                isValidSku = true;
                                // getOneTimePurchaseOfferDetails returns null for products without
                                // a one-time offer; the exception that follows is caught and the
                                // id is reported as invalid.
                                nativeProxy.onAvailableProduct(skuItem, details.getTitle(), details.getDescription(), details.getOneTimePurchaseOfferDetails().getFormattedPrice(), 0);
                            }
                        } catch (Exception e) {
                            // A product whose details can't be reported counts as invalid.
                            isValidSku = false;
                        }

                        if (!isValidSku) {
                            mSkusInvalidList.add(skuItem);
                        }
                    }

                    // Invalid ids are sent only after every valid product, in the order they were
                    // requested.
                    for(String skuItem:mSkusInvalidList) {
                        nativeProxy.onInvalidProduct(skuItem);
                    }

                    nativeProxy.onAvailableProductsEnd();

                    performPendingRequests();
                }
            }
        };

        mRequestInProgress = true;
        final Activity activity = (Activity)context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id list is read from the field, which the next product request replaces.
                    helper.queryProductDetailsAsync("inapp", mRequestAvailableProductsSkus, mQueryFinishedListener);
                } catch (Exception e) {
                    Log.d(TAG, "RequestAvailableProducts exception: " + e.getMessage() + " caused by: " + e.getCause());
                }
            }
        });
    }

    /**
     * Each slot is cleared before its callback, so a request queued from inside a callback is kept
     * and not wiped. Called when setup fails or when draining finds no helper.
     */
    private void failPendingRequests() {
        if (mMakePurchasePending != null) {
            String productId = mMakePurchasePending;
            mMakePurchasePending = null;
            nativeProxy.onPurchaseFailed(productId, "Failed to start pending transaction");
        }
        if (mRestorePurchasesPending) {
            mRestorePurchasesPending = false;
            nativeProxy.onRestorePurchasesFailed("Failed to start pending transaction");
        }
        if (mConsumePurchasePending != null) {
            String productId = mConsumePurchasePending;
            mConsumePurchasePending = null;
            nativeProxy.onPurchaseFailed(productId, "Failed to start pending transaction");
        }

        if (mRequestAvailableProductsPending != null) {
            mRequestAvailableProductsPending = null;
            nativeProxy.onAvailableProductsFailed("failed", "Failed to start pending transaction");
        }
    }

    private void performPendingRequests() {
        // Without a helper nothing can run, so the queued requests are failed; this happens when
        // destroy or a failed setup has cleared mBilling.
        if (mBilling == null) {
            failPendingRequests();
            return;
        }

        // The perform methods set mRequestInProgress without checking it, so every filled slot is
        // launched here in turn, in the order purchase, restore, consume, product query. Each
        // getHelper call returns the existing instance because mBilling is non-null at this point.
        if (mMakePurchasePending != null) {
            String skuItemId = mMakePurchasePending;
            mMakePurchasePending = null;
            performPurchaseRequest(getHelper(), skuItemId);
        }
        if (mRestorePurchasesPending) {
            mRestorePurchasesPending = false;
            performRestorePurchasesRequest(getHelper());
        }
        if (mConsumePurchasePending != null) {
            String skuItemId = mConsumePurchasePending;
            mConsumePurchasePending = null;
            performConsumeRequest(getHelper(), skuItemId);
        }
        if (mRequestAvailableProductsPending != null) {
            // The list is kept whole here; performRequestAvailableProducts does the splitting.
            String skuList = mRequestAvailableProductsPending;
            mRequestAvailableProductsPending = null;
            performRequestAvailableProducts(getHelper(), skuList);
        }
    }

}
