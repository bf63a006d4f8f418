/*
 * Forwards AdX tracking calls onto the UI thread of the activity given to setActivity, which must
 * be set first. connectInstance registers the app with the isUpgrade flag, and
 * connectEventInstance reports a named event with its data and currency.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;

import com.AdX.tag.AdXConnect;

public class RSUtilsAdX
{
	private static String TAG = "com.lanmenix.RSUtils.RSUtilsAdX";
	
	Activity activity = null;
	
	public void setActivity(Activity a) { activity = a; }
	
	public void connectInstance(final boolean isUpgrade)
	{
		Log.i(TAG, "connectInstance");
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{			
				Log.i(TAG, "connectInstance. upgrade=" + (isUpgrade?"true":"false"));
				AdXConnect.getAdXConnectInstance(activity.getApplicationContext(), isUpgrade, 0);
			}
		});
	}
	
	public void connectEventInstance(final String event, final String data, final String currency)
	{
		Log.i(TAG, String.format("connectInstance: %s %s %s", event, data, currency));
		activity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				AdXConnect.getAdXConnectEventInstance(activity.getApplicationContext(), event, data, currency);
			}
		});
	}
}
