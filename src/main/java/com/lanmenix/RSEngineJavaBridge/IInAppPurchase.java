/*
 * Store-purchase commands: restore, buy, product query and consume, plus resume and destroy hooks
 * and a hook that receives an Activity result's request code, result code and Intent.
 */
package com.lanmenix.RSEngineJavaBridge;

import android.content.Intent;

public interface IInAppPurchase
{
	public void simulatorMode();
	public void restorePurchases();
	public void makePurchase(String productId);
	public void requestAvailableProducts(String productIDs);
	public void consumePurchase(String productId);
	public void onResume();
	public void destroy();
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
