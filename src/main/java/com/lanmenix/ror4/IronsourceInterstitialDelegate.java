/*
 * Wraps the IronSource SDK's interstitial ad unit for a host activity. InitIronsource registers
 * this object as the interstitial listener, sets privacy and audience metadata for the mediated
 * networks, and then starts the SDK for the interstitial unit only. The first interstitial is
 * requested from the init-complete callback. The activity's pause and resume must be forwarded
 * through the two lifecycle methods. Each listener callback only logs, so the only load request is
 * the one made after initialization.
 */
package com.lanmenix.ror4;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

public class IronsourceInterstitialDelegate implements LevelPlayInterstitialListener
{
	private static final String TAG = "[IronsourceDelegate]";
	private static final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
	private static final String INTERSTITIAL_PLACEMENT = "DefaultInterstitial";

	public void InitIronsource(Activity activity)
	{
		Log.d(TAG, "Interstitial: InitIronsource()");
		// The listener is set before init so that callbacks from the load triggered by init reach
		// this object.
		IronSource.setLevelPlayInterstitialListener(this);

		IronSource.setMetaData("AdColony_COPPA", "false");

		IronSource.setMetaData("AdMob_TFCD", "false");
		IronSource.setMetaData("AdMob_TFUA", "false");

		IronSource.setMetaData("AppLovin_AgeRestrictedUser", "false");

		IronSource.setMetaData("META_Mixed_Audience", "false");

		IronSource.setMetaData("Vungle_coppa", "false");

		IronSource.setMetaData("UnityAds_coppa", "false");

		IronSource.setMetaData("Pangle_COPPA", "0");

		IronSource.setMetaData("tapjoy_coppa", "false");

		// Consent and all metadata are set ahead of IronSource.init so that they are in place when
		// the networks start.
		IronSource.setConsent(true);

		IronSource.setMetaData("do_not_sell", "false");

		IronSource.setMetaData("is_child_directed", "false");

		IronSource.init(activity, APP_KEY, new InitializationListener() {
			@Override
			public void onInitializationComplete() {
				// Loading waits until the SDK reports that initialization has finished.
				IronSource.loadInterstitial();
			}
		}, IronSource.AD_UNIT.INTERSTITIAL);

		IronSource.shouldTrackNetworkState(activity, true);
	}

	public void showInterstitial()
	{
		Log.d(TAG, "Interstitial: showInterstitial()");
		// The outcome of the show is reported through the listener callbacks below.
		IronSource.showInterstitial(INTERSTITIAL_PLACEMENT);
	}

	public void onActivityPause(Activity activity)
	{
		IronSource.onPause(activity);
	}

	public void onActivityResume(Activity activity)
	{
		IronSource.onResume(activity);
	}
	
	@Override
	public void onAdReady(AdInfo adInfo) {
		Log.d(TAG, "Interstitial: onAdReady() " + adInfo.getAdNetwork());
	}

	@Override
	public void onAdLoadFailed(IronSourceError error) {
		Log.d(TAG, "Interstitial: onAdLoadFailed() " + error.getErrorMessage());
	}

	@Override
	public void onAdOpened(AdInfo adInfo) {
		Log.d(TAG, "Interstitial: onAdOpened() " + adInfo.getAdNetwork());
	}

	@Override
	public void onAdShowSucceeded(AdInfo adInfo) {
		Log.d(TAG, "Interstitial: onAdShowSucceeded() " + adInfo.getAdNetwork());
	}

	@Override
	public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
		Log.d(TAG, "Interstitial: onAdShowFailed() " + adInfo.getAdNetwork() + " | e: " + error.getErrorMessage());
	}

	@Override
	public void onAdClicked(AdInfo adInfo) {
		Log.d(TAG, "Interstitial: onAdClicked() " + adInfo.getAdNetwork());
	}

	@Override
	public void onAdClosed(AdInfo adInfo) {
		Log.d(TAG, "Interstitial: onAdClosed() " + adInfo.getAdNetwork());
	}

	/**
	 * Does no setup; InitIronsource must be called with an activity before showInterstitial.
	 */
	public IronsourceInterstitialDelegate()
	{

	}
}
