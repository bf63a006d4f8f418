/*
 * Runs the game's lifecycle. onCreate registers the activity, in-app purchases, the notification
 * receiver and itself as keyboard provider with NativeInterface. It then starts the resource
 * wizard while a text view shows its progress. The wizard calls back with progress, the location
 * of each resource pack and finally success or failure. On success the engine's surface replaces
 * the text view. The downloader's state changes are passed on to the wizard, lifecycle events go
 * to NativeInterface and, once it exists, to the surface, and back presses and activity results go
 * to the engine first.
 */
package com.lanmenix.ror4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.lanmenix.GooglePlayInterface.GooglePlayInAppPurchase;
import com.lanmenix.GooglePlayInterface.GooglePlayResourceWizard;
import com.lanmenix.RSEngine.IKeyboardControlClient;
import com.lanmenix.RSEngine.NativeInterface;
import com.lanmenix.RSEngine.RSEngineNativeProxy;
import com.lanmenix.RSEngine.RSEngineSurface;
import com.lanmenix.RSEngineJavaBridge.IResourceWizardClient;
import com.lanmenix.roadsofrome4.BuildConfig;

/**
 * The game's activity. It prepares the resources (the main expansion file, used in place as a
 * resource pack, downloaded when missing), then shows the engine's surface.
 */
public class ror extends Activity implements IResourceWizardClient, IKeyboardControlClient, IDownloaderClient
{
	private GooglePlayResourceWizard wizard;
	private TextView progressText;
	/**
	 * Null until the wizard succeeds. The pause and resume paths check for that, and getGameView
	 * hands the null out as is.
	 */
	private RSEngineSurface surface;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		progressText = new TextView(this);
		setContentView(progressText);

		NativeInterface.SetActivity(this);
		NativeInterface.initInAppPurchases(new GooglePlayInAppPurchase(this, new RSEngineNativeProxy()));
		NativeInterface.scheduledNotificationsInit(NotificationAlarmReceiver.class);
		// The keyboard provider is this activity, whose getGameView returns null until the surface
		// exists.
		NativeInterface.setKeyboardProvider(this);

		wizard = new GooglePlayResourceWizard(ror.class);
		wizard.init(this, this);
		wizard.AddDownloadableXAPK(true, BuildConfig.VERSION_CODE, -1, true);
		wizard.PrepareResources();
	}

	// The wizard reports on the UI thread.
	private void showProgress(String text)
	{
		progressText.setText(text);
	}

	public void OnResourceWizardStart()
	{
		showProgress("Preparing resources...");
	}

	public void DisplayUnpackingProgress(String Archive, String Entry, float progress)
	{
		// progress is a fraction, and the int cast truncates it: 0.375 shows as 37%.
		showProgress("Unpacking " + Archive + " " + Entry + " " + (int)(progress * 100) + "%");
	}

	public void DisplayErasingProgress(String Folder)
	{
		showProgress("Erasing " + Folder);
	}

	public void StoreResourcePackageInfo(int packageIndex, String containingZipPath, int startingFileOffset, int length)
	{
		// Only records where each pack lies inside its zip, as a starting offset and a length, so
		// the engine can read it in place.
		NativeInterface.rememberResourceContainer(packageIndex, containingZipPath, startingFileOffset, length);
	}

	public void OnResourceWizardSuccess()
	{
		// getPackageResourcePath is the path of the installed package file, which the surface is
		// given along with the activity.
		surface = new RSEngineSurface(this, getPackageResourcePath());
		setContentView(surface);
	}

	public void OnResourceWizardFail(String errorMessage)
	{
		progressText.setText(errorMessage);
		// The text view keeps the error after the dialog closes; OK has no listener and only
		// dismisses the dialog.
		new AlertDialog.Builder(this).setMessage(errorMessage)
			.setPositiveButton(android.R.string.ok, null).show();
	}

	public View getGameView()
	{
		return surface;
	}

	public void onDownloadStateChanged(int newState)
	{
		// Completion and the listed failure states are passed to the wizard as success or failure;
		// any other state, such as progress, is ignored here.
		switch(newState)
		{
		case STATE_COMPLETED:
			wizard.onFinishedDownload(true);
			break;
		case STATE_FAILED_UNLICENSED:
		case STATE_FAILED_FETCHING_URL:
		case STATE_FAILED_SDCARD_FULL:
		case STATE_FAILED_CANCELED:
		case STATE_FAILED:
			wizard.onFinishedDownload(false);
			break;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		NativeInterface.onStart(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		NativeInterface.onResume(this);
		// Before the wizard succeeds there is no surface, so only NativeInterface and the wizard
		// hear about the resume. The surface is resumed before nativeResume, and onPause does the
		// reverse order.
		if(surface != null)
		{
			surface.onResume();
			NativeInterface.nativeResume();
		}
		wizard.onResume();
	}

	@Override
	protected void onPause()
	{
		if(surface != null)
		{
			NativeInterface.nativePause();
			surface.onPause();
		}
		NativeInterface.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		// The wizard is told before NativeInterface, and both run before the superclass stops the
		// activity.
		wizard.onStop(this);
		NativeInterface.onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		NativeInterface.onDestroy(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// NativeInterface returns true when the engine handled the press; the default back
		// behaviour runs only otherwise.
		if(!NativeInterface.onBackPressed(this))
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results the engine does not claim fall through to the default handling.
		if(!NativeInterface.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
}
