/*
 * Stand-in for Google Play Billing (com.android.billingclient), which talks to the Play Store app
 * and can't be had here: answers an acknowledgement.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
