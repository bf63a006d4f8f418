/*
 * Bridges Tapjoy connect, offer wall and virtual-currency calls onto the UI thread of the activity
 * set through setActivity, which must be called first. connect must also run before the other
 * calls, since they all go through TapjoyConnect.getTapjoyConnectInstance(). Balance, spend and
 * award requests each finish asynchronously in a Tapjoy notifier. That notifier reports to native
 * code through nativeCallback with an event name, a success flag and a point total, on a new
 * thread.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;

import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

public class RSUtilsTapjoy
{
	private static String TAG = "com.lanmenix.RSUtils.RSUtilsTapjoy";
	
	Activity activity = null;

	public void setActivity(Activity a) { activity = a; }
	
	public void connect(final String jtcId, final String tjcSecret)
	{
		Log.i(TAG, String.format("connect: %s", jtcId));
		activity.runOnUiThread(new Runnable()
			{public void run(){TapjoyConnect.requestTapjoyConnect(activity, jtcId, tjcSecret); }});
	}
	
	public void setUserId(final String userId)
	{
		Log.i(TAG, String.format("setUserId: %s", userId));
		activity.runOnUiThread(new Runnable()
			{public void run(){TapjoyConnect.getTapjoyConnectInstance().setUserID(userId); }});
	}
	
	public void showOffers(final String currency)
	{
		Log.i(TAG, String.format("showOffers: %s", currency));
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A null currency opens the default offer wall. Any other value is passed with
				// false to the currency-specific variant.
				if(currency == null)
					TapjoyConnect.getTapjoyConnectInstance().showOffers();
				else
					TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(currency, false);
			}
		});
	}
	
	public void requestBalance()
	{
		Log.i(TAG, "requestBalance");
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{	
				// The notifier may be called after this runnable returns. Results reach native
				// code only through nativeCallback, never as a return value.
				TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier()
				{
					public void getUpdatePoints(String currencyName, int pointTotal)
					{
						Log.i(TAG, String.format("getUpdatePoints: %d %s", pointTotal, currencyName));
						
						// The total is copied into a final local so the anonymous Runnable can
						// capture it. For example, a balance of 120 yields
						// nativeCallback("balance", true, 120).
						final int _pointTotal = pointTotal;
						new Thread(new Runnable() { @Override public void run() {RSUtilsTapjoy.nativeCallback("balance", true, _pointTotal);   }}).start();
					}

					public void getUpdatePointsFailed(String error)
					{
						Log.i(TAG, String.format("getUpdatePointsFailed: %s", error));
						// Failure reports 0 points, so native code must read the success flag to
						// tell a failed query from a real balance of 0.
						new Thread(new Runnable() { @Override public void run() {RSUtilsTapjoy.nativeCallback("balance", false, 0);   }}).start();
					}
				});
			}
		});
	}
	
	public void requestSpend(final int amount)
	{
		Log.i(TAG, String.format("requestSpend: %d", amount));
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{	
				// The amount is passed unchecked; whether it is valid, such as positive and within
				// the balance, is left to Tapjoy, which answers through one of the two methods
				// below.
				TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(amount, new TapjoySpendPointsNotifier()
				{
					public void getSpendPointsResponse(String currencyName, int pointTotal)
					{
						Log.i(TAG, String.format("getSpendPointsResponse: %d %s", pointTotal, currencyName));
						
						// The reported pointTotal is whatever Tapjoy returns in its response, not
						// a value computed here from amount.
						final int _pointTotal = pointTotal;
						new Thread(new Runnable() { @Override public void run() {RSUtilsTapjoy.nativeCallback("spend", true, _pointTotal);   }}).start();
					}
					
					public void getSpendPointsResponseFailed(String error)
					{
						Log.i(TAG, String.format("getSpendPointsResponseFailed: %s", error));
						new Thread(new Runnable() { @Override public void run() {RSUtilsTapjoy.nativeCallback("spend", false, 0);   }}).start();
					}
				});
			}
		});
	}
	
	public void requestAward(final int amount)
	{
		Log.i(TAG, String.format("requestAward: %d", amount));
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Mirrors requestSpend, but uses the "award" event name for both success and
				// failure reports.
				TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(amount, new TapjoyAwardPointsNotifier()
				{
					public void getAwardPointsResponse(String currencyName, int pointTotal)
					{
						Log.i(TAG, String.format("getAwardPointsResponse: %d %s", pointTotal, currencyName));
						
						final int _pointTotal = pointTotal;
						new Thread(new Runnable() { @Override public void run() {RSUtilsTapjoy.nativeCallback("award", true, _pointTotal);   }}).start();
					}
					
					public void getAwardPointsResponseFailed(String error)
					{
						Log.i(TAG, String.format("getAwardPointsResponseFailed: %s", error));
						// As with balance and spend, a failed award reports 0 points alongside
						// false.
						new Thread(new Runnable() { @Override public void run() {RSUtilsTapjoy.nativeCallback("award", false, 0);   }}).start();
					}
				});
			}
		});
	}
	
	public void actionComplete(final String engagementId)
	{
		Log.i(TAG, "actionComplete: " + engagementId);
		// The engagementId is passed to Tapjoy as given, without a null check.
		activity.runOnUiThread(new Runnable()
		{public void run(){TapjoyConnect.getTapjoyConnectInstance().actionComplete(engagementId); }});
	 }
	
	/**
	 * Implemented in native code, and always invoked from a newly started thread, never from the
	 * UI thread.
	 */
	protected static native void nativeCallback(String event, boolean success, int points);
}
