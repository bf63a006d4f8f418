/*
 * Stand-in for Google Play Billing (com.android.billingclient), which talks to the Play Store app
 * and can't be had here: told when the connection to the store is set up or lost.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
