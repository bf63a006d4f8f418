/*
 * Wraps the Play Billing client for one app: it connects, buys a single product, acknowledges new
 * purchases, consumes purchases, and lists owned in-app purchases and product details, reporting
 * each outcome to a caller-supplied listener as an IabResult. initialize builds the client and
 * connects, and onBillingSetupFinished then marks setup done; both the purchase flow and purchase
 * updates require that. A purchase runs from launchBillingFlow through a product-details lookup
 * and the client's purchase screen to onPurchasesUpdated, which acknowledges unacknowledged
 * purchases and then notifies the stored listener. The mAsyncInProgress flag lets only one
 * purchase flow run at a time. dispose ends the connection, after which setup and purchase
 * callbacks are ignored.
 */
package com.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An implementation of the Google Play Billing API
 */

@SuppressWarnings("FieldCanBeLocal")
public class GoogleBillingImpl implements PurchasesUpdatedListener, BillingClientStateListener {

    // Debug tag, for logging
    boolean mDebugLog = false;
    /**
     * Tag used by every log call; logDebug output also depends on mDebugLog, while errors and
     * warnings are always written under this tag.
     */
    String mDebugTag = "GoogleBillingImpl";

    // Is setup done?
    boolean mSetupDone = false;

    // Has this object been disposed of? (If so, we should ignore callbacks, etc)
    boolean mDisposed = false;

    // Are subscriptions supported?
    boolean mSubscriptionsSupported = false;

    // Is an asynchronous operation in progress?
    // (only one at a time can be in progress)
    boolean mAsyncInProgress = false;

    // (for logging/debugging)
    // if mAsyncInProgress == true, what asynchronous operation is in progress?
    String mAsyncOperation = "";

    // Google BillingClient
    private BillingClient billingClient;

    String mPurchasingItemType;

    /**
     * Set from getApplicationContext() in the constructor and read only by initialize to build the
     * client; dispose sets it to null.
     */
    Context mContext;
    /**
     * Read and cleared by onBillingSetupFinished and also cleared by onBillingServiceDisconnected,
     * so a setup result reaches only the listener still pending at that moment.
     */
    BillingSetupListener mBillingSetupListener;
    /**
     * Set per purchase by launchBillingFlow, then taken and cleared by onPurchasesUpdated, so an
     * update arriving with no flow pending finds null and notifies nobody.
     */
    BillingPurchaseListener mPurchaseListener;

    /**
     * Purchases whose consume request is outstanding: consumeAsync adds an entry before calling
     * the client and its callback removes it, so a repeat call for the same purchase in between is
     * dropped and never gets a callback.
     */
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();

    public GoogleBillingImpl(Context context) {
        // Keeps the application context rather than the context passed in.
        mContext = context.getApplicationContext();
        logDebug("GoogleBillingImpl created.");
    }

    /**
     * Enables or disable debug logging through LogCat.
     */
    public void enableDebugLogging(boolean enable, String tag) {
        // Throws IllegalStateException after dispose; only logDebug output is switched by the
        // flag, because logError and logWarn ignore it.
        checkNotDisposed();
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Starts in-app billing setup
     */
    @UiThread
    public void initialize(BillingSetupListener listener) {
        logDebug("Starting in-app billing setup.");
        mBillingSetupListener = listener;
        // The object registers itself as the purchase listener here and as the connection-state
        // listener on the next line, so every purchase outcome arrives in onPurchasesUpdated and
        // every setup result in onBillingSetupFinished. Each call builds a new client and replaces
        // the field.
        billingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(this);
    }

    /**
     * Returns at once after dispose. Otherwise it reads and clears the pending setup listener
     * before reporting. An OK code marks setup done and subscriptions supported; any other code
     * resets both flags and reports -1008 with the response description.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (mDisposed) return;

        logDebug("Billing service connected.");
        final BillingSetupListener listener = mBillingSetupListener;
        mBillingSetupListener = null;
        try {
            // Subscription support is not queried separately: any OK setup turns it on, and the
            // subs check in launchBillingFlow reads it.
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                mSubscriptionsSupported = true;
                mSetupDone = true;
                if (listener != null) {
                    listener.onBillingSetupResult(new IabResult(BillingResponseCode.OK, "Setup successful."));
                }
            } else {
                logError("Billing setup failed with code: " + getBillingResponseDesc(billingResult));
                mSubscriptionsSupported = false;
                mSetupDone = false;
                if (listener != null) {
                    listener.onBillingSetupResult(new IabResult(-1008,
                            "Billing setup failed with code: " + getBillingResponseDesc(billingResult)));
                }
            }
        } catch (Exception e){
            // If a listener call inside the try throws, control also lands here, so the same
            // listener can receive a second result, this time with -1001.
            e.printStackTrace();
            listener.onBillingSetupResult(new IabResult(-1001, "Billing setup failed with exception"));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only drops the pending setup listener; mSetupDone is left unchanged and no reconnect is
        // started here.
        logDebug("Billing service disconnected.");
        mBillingSetupListener = null;
    }


    /**
     * Every purchase outcome from the client arrives here. It throws IllegalStateException if
     * setup has not finished, takes and clears the listener stored by launchBillingFlow, and maps
     * the response code to an IabResult. Each case then falls through to flagEndAsync at the
     * bottom, even while the acknowledgements started below are still pending.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        if (mDisposed) return;
        checkSetupDone("handleActivityResult");

        final BillingPurchaseListener listener = mPurchaseListener;
        mPurchaseListener = null;

        switch (billingResult.getResponseCode()) {
            case BillingResponseCode.OK:
                // Already-acknowledged purchases are reported at once. The others are acknowledged
                // first and reported from the acknowledgement callback. The listener is therefore
                // called once per purchase in the list.
                if(purchases != null){
                    for (Purchase purchase: purchases) {
                        if (purchase.isAcknowledged()) {
                            logDebug("Purchase "+purchase.getProducts()+" already acknowledged");
                            if (listener != null) {
                                listener.onBillingPurchaseResult(new IabResult(BillingResponseCode.OK,
                                                getBillingResponseDesc(billingResult)), purchase);
                            }
                        } else {
                            logDebug("Purchase "+purchase.getProducts()+" not acknowledged, starting verification");
                            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build(), (billingResult2) -> {
                                // The lambda uses the local listener copy, so it still reaches the
                                // caller after mPurchaseListener was cleared above. Success reuses
                                // the description of the outer purchase result; failure reports
                                // -1003 with the acknowledgement's own code and still passes the
                                // purchase.
                                if(billingResult2.getResponseCode()==BillingResponseCode.OK){
                                    logDebug("Verification of purchase "+purchase.getProducts()+" done OK");
                                    if (listener != null) {
                                        listener.onBillingPurchaseResult(new IabResult(BillingResponseCode.OK,
                                                getBillingResponseDesc(billingResult)), purchase);
                                    }
                                }else {
                                    String error = "Verification of purchase "+purchase.getProducts()+" failed with error: "+getBillingResponseDesc(billingResult2);
                                    logError(error);
                                    if(listener!=null){
                                        listener.onBillingPurchaseResult(new IabResult(-1003, error), purchase);
                                    }
                                }
                            });
                        }
                    }
                }else{
                    // An OK code with no list is reported as -1002 with a null purchase.
                    logError("Null Purchase List Returned from OK response!");
                    if (listener != null) {
                        listener.onBillingPurchaseResult(new IabResult(-1002,
                                getBillingResponseDesc(billingResult)), null);
                    }
                }

                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                logWarn("onPurchasesUpdated: The user already owns this item");
                // The library's ITEM_ALREADY_OWNED code is passed through unchanged, so callers
                // can test for it directly.
                if (listener != null) {
                    listener.onBillingPurchaseResult(new IabResult(BillingResponseCode.ITEM_ALREADY_OWNED,
                            getBillingResponseDesc(billingResult)), null);
                }
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                logError("onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys.");
                if (listener != null) {
                    listener.onBillingPurchaseResult(new IabResult(BillingResponseCode.DEVELOPER_ERROR,
                            getBillingResponseDesc(billingResult)), null);
                }
                break;
            case BillingResponseCode.USER_CANCELED:
                logWarn("onPurchasesUpdated: User canceled the purchase");
                // A cancel is reported as -1005 rather than as the library's USER_CANCELED value,
                // so callers must test for that number.
                if (listener != null) {
                    listener.onBillingPurchaseResult(new IabResult(-1005,
                            getBillingResponseDesc(billingResult)), null);
                }
                break;
            default:
                // Any other code, such as SERVICE_UNAVAILABLE, is logged with its raw number and
                // reported as -1008 with a null purchase.
                logError("BillingResult ["+billingResult.getResponseCode()+"]: "+billingResult.getDebugMessage());
                if (listener != null) {
                    listener.onBillingPurchaseResult(new IabResult(-1008,
                            getBillingResponseDesc(billingResult)), null);
                }
        }
        flagEndAsync();
    }

    /**
     * Starts the purchase of one product. After the disposal and setup checks it claims the single
     * async slot, stores the listener for onPurchasesUpdated, looks up the product's details and
     * hands them to the client's purchase screen. Each failure after the slot is claimed releases
     * it and reports to the listener with a null purchase. On success the slot stays held until
     * onPurchasesUpdated releases it.
     */
    public void launchBillingFlow(@NonNull final Activity act, final @NonNull String sku, @NonNull String itemType,
                                  @NonNull BillingPurchaseListener listener) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // Throws IllegalStateException while an earlier purchase has not yet reached
        // onPurchasesUpdated or one of the failure paths below.
        flagStartAsync("launchPurchaseFlow");
        this.mPurchaseListener = listener;

        // Reports -1009 and frees the slot when subscriptions are flagged unsupported; only
        // onBillingSetupFinished sets that flag.
        if (itemType.equals("subs") && !mSubscriptionsSupported) {
            flagEndAsync();
            if (listener != null) {
                listener.onBillingPurchaseResult(new IabResult(-1009,
                        "Subscriptions are not available."), null);
            }
            return;
        }

        // itemType is compared with the literal "subs"; any other string, including an unknown
        // one, is treated as an in-app product.
        final @BillingClient.ProductType String productType = itemType.equals("subs") ?
                ProductType.SUBS : ProductType.INAPP;

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(productType)
                .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK){
                            ProductDetails productDetails = null;

                            // The response list is searched for the exact requested id rather than
                            // taking its first entry; when nothing matches, -1008 is reported.
                            for (ProductDetails pd: productDetailsList) {
                                if(pd.getProductId().equals(sku)){
                                    productDetails = pd;
                                    break;
                                }
                            }

                            if (productDetails == null) {
                                flagEndAsync();
                                String error = "Billing failed! Cant find sku details for " + sku;
                                logError(error);
                                listener.onBillingPurchaseResult(new IabResult(
                                        -1008, error), null);
                                return;
                            }


                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                    new ArrayList<>();

                            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build());

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                            // An OK code here only means the purchase screen opened; the purchase
                            // outcome arrives later through onPurchasesUpdated.
                            BillingResult result = billingClient.launchBillingFlow(act,
                                    billingFlowParams);

                            if(result.getResponseCode() == BillingResponseCode.OK){
                                logDebug("Billing flow started success");
                            }else {
                                flagEndAsync();
                                String error = "Billing failed: " + getBillingResponseDesc(result);
                                logError(error);
                                listener.onBillingPurchaseResult(new IabResult(
                                        BillingResponseCode.ERROR, error), null);
                            }
                        }else {
                            // A failed details query is reported with the library's ERROR code,
                            // not with a negative code.
                            flagEndAsync();
                            String error = "Failed to query ProductDetails before purchase: " +
                                    getBillingResponseDesc(billingResult);
                            logError(error);
                            listener.onBillingPurchaseResult(new IabResult(
                                    BillingResponseCode.ERROR, error), null);
                        }
                    }
                });
    }

    /**
     * Consumes a purchase so that it can be bought again, then reports OK or ERROR to the listener
     * together with the same purchase object. It checks neither setup nor disposal and does not
     * claim the async slot, so it can run alongside a purchase flow. billingClient must already
     * have been built by initialize.
     */
    public void consumeAsync(final Purchase purchase, final BillingConsumeListener listener) {
        //used to check if the purchase is consuming right now
        if(purchaseConsumptionInProcess.contains(purchase))
            return;

        purchaseConsumptionInProcess.add(purchase);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.consumeAsync(consumeParams,
                (billingResult, purchaseToken) -> {
                    // The entry is removed before the listener runs, so a listener that retries
                    // consuming the same purchase is not dropped as a duplicate.
                    purchaseConsumptionInProcess.remove(purchase);

                    if(billingResult.getResponseCode() == BillingResponseCode.OK){
                        logDebug("Consumption successful. Delivering entitlement.");
                        listener.onConsumeFinished(new IabResult(
                                BillingResponseCode.OK, "Consume purchase Ok."), purchase);
                    }else{
                        logError("Error while consuming: " + getBillingResponseDesc(billingResult));
                        listener.onConsumeFinished(new IabResult(
                                BillingResponseCode.ERROR, getBillingResponseDesc(billingResult)), purchase);
                    }

                    logDebug("End consumption flow.");
                });
    }

    /**
     * Asks the client for owned in-app purchases only and passes the list through unchanged. On a
     * non-OK code the listener gets ERROR and a null list, so callers must check for null before
     * iterating. Like consumeAsync, it skips the setup, disposal and async-slot checks.
     */
    public void queryInventoryAsync(final BillingInventoryListener listener) {
        //only querry in-app purchases, for subscription just make another request
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(ProductType.INAPP)
                .build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                if(billingResult.getResponseCode() == BillingResponseCode.OK && list!=null){
                    listener.onQueryInventoryFinished(new IabResult(BillingResponseCode.OK,
                            "Invetory request Ok."), list);
                }else{
                    String error = "Problem getting inventory: "+getBillingResponseDesc(billingResult);
                    logError(error);
                    listener.onQueryInventoryFinished(new IabResult(BillingResponseCode.ERROR,
                            error), null);
                }
            }
        });
    }

    /**
     * Builds one product entry per id, all with the same itemType, which goes to the library as
     * given, unlike the "subs" test in launchBillingFlow. An OK response with an empty list is
     * reported as ERROR. If three of five requested ids are found, the result is still OK and
     * carries just those three.
     */
    public void queryProductDetailsAsync(@NonNull String itemType, @NonNull List<String> skuList,
                                         @NonNull final BillingProductDetailsListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku: skuList) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(itemType)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    // USER_CANCELED and the six service codes listed below map to ERROR; any other
                    // code maps to ITEM_NOT_OWNED. Every failure passes a null list.
                    switch (responseCode) {
                        case BillingResponseCode.OK:
                            logDebug("onProductDetailsResponse: " + responseCode + " " + debugMessage);
                            if (productDetailsList == null || productDetailsList.isEmpty()) {
                                logError("onProductDetailsResponse: Found null or empty ProductDetails. "+
                                        "Check to see if the SKUs you requested are correctly published "+
                                        "in the Google Play Console.");
                                listener.onQueryProductDetailsFinished(new IabResult(
                                        BillingResponseCode.ERROR, "Empty SKU list result."), null);
                            } else {
                                listener.onQueryProductDetailsFinished(new IabResult(
                                        BillingResponseCode.OK, "Sku details Ok."), productDetailsList);
                            }
                            break;
                        case BillingResponseCode.USER_CANCELED:
                            String error1 = "onProductDetailsResponse: " + getBillingResponseDesc(billingResult);
                            logWarn(error1);
                            listener.onQueryProductDetailsFinished(new IabResult(
                                    BillingResponseCode.ERROR, error1), null);
                            break;
                        case BillingResponseCode.SERVICE_DISCONNECTED:
                        case BillingResponseCode.SERVICE_UNAVAILABLE:
                        case BillingResponseCode.BILLING_UNAVAILABLE:
                        case BillingResponseCode.ITEM_UNAVAILABLE:
                        case BillingResponseCode.DEVELOPER_ERROR:
                        case BillingResponseCode.ERROR:
                            String error = "onProductDetailsResponse: " + getBillingResponseDesc(billingResult);
                            logError(error);
                            listener.onQueryProductDetailsFinished(new IabResult(
                                    BillingResponseCode.ERROR, error), null);
                            break;
                        default:
                            String error2 = "onProductDetailsResponse: " + getBillingResponseDesc(billingResult);
                            logError(error2);
                            listener.onQueryProductDetailsFinished(new IabResult(
                                    BillingResponseCode.ITEM_NOT_OWNED, error2), null);
                    }
                });
    }

    /**
     * Guards the single purchase slot. A second start while mAsyncInProgress is true throws and
     * leaves the first operation's name in place. launchBillingFlow is the only caller shown.
     */
    void flagStartAsync(String operation) {
        if (mAsyncInProgress) throw new IllegalStateException("Can't start async operation (" +
                operation + ") because another async operation(" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the slot unconditionally, so calling it when nothing is in progress has no effect
     * beyond logging an empty operation name.
     */
    void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * dispose the billing helper. Call this in [activity].onDestroy().
     */
    public void dispose() {
        // Afterwards, onBillingSetupFinished and onPurchasesUpdated return without notifying, and
        // enableDebugLogging and launchBillingFlow throw. consumeAsync, queryInventoryAsync and
        // queryProductDetailsAsync have no such check.
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
        mContext = null;
        if (billingClient != null) billingClient.endConnection();
    }

    /**
     * Logs and throws IllegalStateException unless the latest setup result was OK and dispose has
     * not run since; the operation name only labels the message.
     */
    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " +
                    operation);
        }
    }

    private void checkNotDisposed() {
        // Throws once dispose has set mDisposed; no shown code resets that flag.
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Combines the code number, the constant name and the debug message into one string for logs
     * and IabResult text. For code 7 with message "m" it returns "7 - ITEM_ALREADY_OWNED m". An
     * unlisted code such as 12 gives "12 -  m", with two spaces because the default text already
     * ends in a space.
     */
    public static String getBillingResponseDesc(final BillingResult billingResult) {

        String text;
        switch (billingResult.getResponseCode()) {
            case BillingResponseCode.SERVICE_TIMEOUT:
                text = "-3 - SERVICE_TIMEOUT";
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                text = "-2 - FEATURE_NOT_SUPPORTED";
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                text = "-1 - SERVICE_DISCONNECTED";
                break;
            case BillingResponseCode.OK:
                text = "0 - OK";
                break;
            case BillingResponseCode.USER_CANCELED:
                text = "1 - USER_CANCELED";
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                text = "2 - SERVICE_UNAVAILABLE";
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                text = "3 - BILLING_UNAVAILABLE";
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                text = "4 - ITEM_UNAVAILABLE";
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                text = "5 - DEVELOPER_ERROR";
                break;
            case BillingResponseCode.ERROR:
                text = "6 - ERROR";
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                text = "7 - ITEM_ALREADY_OWNED";
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                text = "8 - ITEM_NOT_OWNED";
                break;
            default:
                text = billingResult.getResponseCode()+" - ";
        }

        return text + " " + billingResult.getDebugMessage();
    }

    void logDebug(String msg) {
        // Silent unless enableDebugLogging was called with true.
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    void logError(String msg) {
        // Always logged, whatever the debug flag says, with a fixed prefix so that billing errors
        // can be filtered.
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }

    void logWarn(String msg) {
        Log.w(mDebugTag, "In-app billing warning: " + msg);
    }


    /**
     * Receives the outcome of consumeAsync together with the same Purchase that was passed in.
     */
    public interface BillingConsumeListener {
        void onConsumeFinished(IabResult result, Purchase purchase);
    }

    /**
     * purchases is null whenever the result carries ERROR.
     */
    public interface BillingInventoryListener {
        void onQueryInventoryFinished(IabResult result, List<Purchase> purchases);
    }

    /**
     * info is null on every failure path except an acknowledgement failure, which passes the
     * purchase along with -1003.
     */
    public interface BillingPurchaseListener {
        void onBillingPurchaseResult(IabResult result, Purchase info);
    }

    /**
     * Receives OK or -1008 from onBillingSetupFinished, or -1001 if the code inside its try
     * throws.
     */
    public interface BillingSetupListener {
        void onBillingSetupResult(IabResult result);
    }

    /**
     * items is null on every non-OK result and is never empty on an OK result.
     */
    public interface BillingProductDetailsListener {
        void onQueryProductDetailsFinished(IabResult result, List<ProductDetails> items);
    }

}
