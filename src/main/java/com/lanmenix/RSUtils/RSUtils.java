/*
 * Entry points that open the promo screens from a host Activity. setActivity must be called first,
 * since the stored activity starts as null and both open methods pass it to an Intent and call
 * startActivity on it.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

public class RSUtils {
	
	private String TAG = "RSUtils";
	private Handler mCallback = null;
	private Activity activity = null;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void RSUtilsPromoOpen(String activityName) {
		
		Intent mainIntent = new Intent(activity, PromoActivity.class);
		activity.startActivity(mainIntent);
	}
	
	public void RSUtilsPromoSubscribeOpen(String activityName) {
		activityName.equalsIgnoreCase("ru");

		// Opened by whatever app handles ACTION_VIEW for this URL, outside this app.
		String url = "http://promo.example/mobile-subscribers.php?source=android";
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(i);
	
	}

	public void RSUtilsPromoInit(String activityName) {
	}

	public void onDestroy() {
	}
	
	public void onStart()
	{
	}
	
	public void onStop()
	{
	}
	
	public void RSUtilsPromoLogEvent(String activityName, String extra,String activityName2)
	{
	}

	/**
	 * Always reports that the back press was not handled.
	 */
	public boolean onBackPressed() {
			return false;
	}
	

	
}
