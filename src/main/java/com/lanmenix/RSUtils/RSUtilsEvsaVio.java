package com.lanmenix.RSUtils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evsavio.android.EvsaVio;

/**
 * Forwards EvsaVio calls to the UI thread; setActivity must be called before any of them.
 */
public class RSUtilsEvsaVio
{
	private static String TAG = "com.lanmenix.RSUtils.RSUtilsEvsaVio";
	
	Activity activity = null;

	public void setActivity(Activity a) {activity = a; }
	
	public void Init(final String identifier, final boolean isForTesting)
	{
		Log.i(TAG, String.format("Init with identifier: %s", identifier));
		activity.runOnUiThread(new Runnable(){ public void run(){ EvsaVio.initialize(activity, identifier, isForTesting); }});
	}
	
	/**
	 * Despite its name, this starts a pending EvsaVio notification activity if there is one;
	 * otherwise it does nothing.
	 */
	public void Cache()
	{
		Log.i(TAG, String.format("Cache"));
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Intent notificationIntent = EvsaVio.getPendingNotificationIntent();
				if(notificationIntent != null) { activity.startActivity(notificationIntent); }
			}
		});
	}
	
	public void OpenShop()
	{
		Log.i(TAG, String.format("OpenShop"));
		activity.runOnUiThread(new Runnable(){ public void run(){ EvsaVio.openShop(); }});
	}
	
	public void GrantReward(final String rewardId, final int amount)
	{
		Log.i(TAG, String.format("GrantReward"));
		activity.runOnUiThread(new Runnable() { public void run() { EvsaVio.grantReward(rewardId, amount); }});
	}
}
