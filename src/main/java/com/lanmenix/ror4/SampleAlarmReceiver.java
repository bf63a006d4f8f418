package com.lanmenix.ror4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Starts the expansion file download service, if it is required, when the
 * alarm is received.
 */
public class SampleAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// Starts the download service only when the marshaller finds it required, with ror
			// given as the class to return to.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ror.class);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
