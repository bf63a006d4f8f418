/*
 * Drives one interstitial cross-promotion ad and reports each stage to native code through
 * nativeCallback with an event name. Init must run before Cache or Present, and setActivity before
 * all three. Cache requests an ad only while the static CanCache flag is set, then clears it so
 * repeated calls don't stack requests. Closing an ad or a failed load sets the flag again, and a
 * failure also schedules another Cache 30 seconds later. Each native report runs on its own new
 * thread.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bradero.crosspromotion.CrossPromotion;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;

import java.util.Map;

public class RSUtilsBradeRoPromotion implements InterstitialAdViewListener
{
	private static final String TAG = "RSUtilsBradeRoPromotion";
	/**
	 * The flag is static, so every instance shares it, and constructing any instance sets it back
	 * to true.
	 */
	private static boolean CanCache;
	
	Activity activity = null;

	public void setActivity(Activity a) {activity = a; }
	
	public RSUtilsBradeRoPromotion() { CanCache = true; }
	
	public void Init(final String identifier)
	{
		Log.i(TAG, String.format("Init: %s", identifier));
		activity.runOnUiThread(new Runnable(){ public void run(){ CrossPromotion.initialize(activity, identifier); }});
	}
	
	public void Cache()
	{
		Log.i(TAG, "Cache");
		
		// "cache" is reported on every call, even when no new ad is requested.
		new Thread(new Runnable() { @Override public void run() {RSUtilsBradeRoPromotion.nativeCallback("cache");}}).start();
		
		if(CanCache)
		{
			CanCache = false;
			
			activity.runOnUiThread(new Runnable()
				{public void run(){ CrossPromotion.instance().requestInterstitialAd(RSUtilsBradeRoPromotion.this); }});
		}
	}
	
	public void Present()
	{
		Log.i(TAG, "Present");
		
		// Present does not reset CanCache; closing the shown ad does, so the next Cache call
		// requests another one.
		new Thread(new Runnable() { @Override public void run() {RSUtilsBradeRoPromotion.nativeCallback("present");}}).start();
		
		// Presents whatever the library holds; nothing here checks that an ad was received first.
		activity.runOnUiThread(new Runnable()
			{public void run(){ CrossPromotion.instance().present(activity); }});
	}
	
	@Override public void onInterstitialAdReceive(InterstitialAdView adView)
	{
		Log.d(TAG, "Interstitial ad received");
		
		new Thread(new Runnable() { @Override public void run() {RSUtilsBradeRoPromotion.nativeCallback("receive");}}).start();
	}
	
	@Override public void onInterstitialAdFail(InterstitialAdView adView, Throwable error)
	{
		Log.d(TAG, "Interstitial ad failed to receive: " + error);
		
		new Thread(new Runnable() { @Override public void run() {RSUtilsBradeRoPromotion.nativeCallback("fail");}}).start();
		
		// on failure, allow caching again and retry after 30 seconds
		CanCache = true;
		// After 30000 ms on the main looper, Cache runs again. It reports "cache" once more and,
		// because the flag was just set, requests a new ad. This repeats for every failure.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() { Cache(); }}, 30000);
	}
	
	@Override public void onInterstitialAdOpen(InterstitialAdView adView)
	{
		Log.d(TAG, "Interstitial ad opened");
		
		new Thread(new Runnable() { @Override public void run() {RSUtilsBradeRoPromotion.nativeCallback("open");}}).start();
	}
	
	@Override public void onInterstitialAdClose(InterstitialAdView adView)
	{
		Log.d(TAG, "Interstitial ad closed");
		
		new Thread(new Runnable() { @Override public void run() {RSUtilsBradeRoPromotion.nativeCallback("close");}}).start();
		
		// Setting the flag only after close means a Cache call made while an ad is showing reports
		// "cache" but requests nothing.
		CanCache = true;
	}
	
	@Override public void onInterstitialAdLeaveApplication(InterstitialAdView adView)
	{
		Log.d(TAG, "Interstitial ad will leave application");
	}
	
	@Override public Map<String, Object> createInterstitialAdParams()
	{
		return null;
	}
	
	/**
	 * Implemented in native code, and called on a fresh thread rather than the UI or listener
	 * thread.
	 */
	protected static native void nativeCallback(String event);
}
