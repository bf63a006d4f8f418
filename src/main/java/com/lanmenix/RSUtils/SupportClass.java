/*
 * Shows the support web page with a native send button laid over the WebView. It also gathers a
 * space-separated device summary: maker, model, OS release, language, locale, free internal
 * storage in GB, battery percent, network type, app label and version name. Clicking the button
 * passes that summary to the page's JavaScript function sendsupport. Unlike the other tabs, it
 * cancels the inherited load timeout and hides the progress bar at once, so the retry screen is
 * not shown.
 */
package com.lanmenix.RSUtils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ProgressBar;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class SupportClass  extends PromoWebViewClass {

	Button sendButton;
	String deviceInfo;

	@SuppressWarnings("static-access")
	public void onCreate(Bundle savedInstanceState) {
		timeOutString = getResources().getString(R.string.timeout_string);
		// The parent onCreate creates pageWebView and starts the 30 second timer, so every line
		// below that uses either must come after this call.
		super.onCreate(savedInstanceState);

		url = "https://promo.example/ios/promo/android/support.html";
		pageWebView.loadUrl(url);

		sendButton = new Button(this);
		sendButton.setText(getResources().getString(R.string.send_button_string));
		sendButton.setGravity(Gravity.CENTER_HORIZONTAL);
		sendButton.setWidth(300);
		pageWebView.addView(sendButton);

		// Cancelling the timer stops a pending timeout. The flag also makes an already fired task
		// skip ShowTimeOut.
		timeOutTimer.cancel();
		timeOutDisabled = 1;

		ProgressBar p = findViewById(R.id.progressBar);
		p.setVisibility(p.INVISIBLE);

		deviceInfo = "";
		deviceInfo += android.os.Build.MANUFACTURER + " "+ android.os.Build.MODEL;

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Button size in pixels scales with screen density: at 320 dpi it is 480 by 96.
		int buttonwidth = (int) (metrics.densityDpi * 1.5);
		int buttonheight = (int) (metrics.densityDpi * 0.3);

		// Centred horizontally with its top at two thirds of the screen height. On 1080 by 1920
		// with a 480 wide button, x is 540 - 240 = 300 and y is 1920 - 640 = 1280.
		AbsoluteLayout.LayoutParams buttonParams = new AbsoluteLayout.LayoutParams(buttonwidth, buttonheight, width	/ 2 - (buttonwidth / 2), height - (height / 3));

		sendButton.setLayoutParams(buttonParams);

		deviceInfo += " " + android.os.Build.VERSION.RELEASE;
		deviceInfo += " " + Locale.getDefault().getDisplayLanguage();
		deviceInfo += " " + Locale.getDefault().toString();
		deviceInfo += " " + Float.toString(getInternalAvailableSpace());

		Context context = getApplicationContext();
		// Registering a null receiver just returns the last sticky battery broadcast.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int rawlevel = batteryIntent.getIntExtra("level", -1);
		double scale = batteryIntent.getIntExtra("scale", -1);
		double level = -1;
		// Scale is a double, so this is not integer division: 45 of 100 gives 0.45, reported as
		// 45.0. If the extras are missing, level stays -1 and -100.0 is reported.
		if (rawlevel >= 0 && scale > 0) {
			level = rawlevel / scale;
		}
		deviceInfo += " " + Double.toString(level * 100);

		String network = "No Connection";
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mobile != null && mobile.isConnectedOrConnecting()) {
			network = "3G";
		}
		// Checked after mobile, so WiFi wins when both are connected.
		if (wifi != null && wifi.isConnectedOrConnecting()) {
			network = "WiFi";
		}
		deviceInfo += " " + network;

		final PackageManager pm = getApplicationContext().getPackageManager();

		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(this.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		// Falls back to "(unknown)" when the package lookup fails.
		final String applicationName = (String) (ai != null ? pm
				.getApplicationLabel(ai) : "(unknown)");
		deviceInfo += " " + applicationName;

		// Stays "Unknown" if the package info lookup throws.
		String versionName = "Unknown";
		try {
			versionName = getApplicationContext().getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}

		deviceInfo += " " + versionName;

		Log.i("Debug string ", deviceInfo);

		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("dfs", "dsfs");
				// quote the text as a JS string literal so it cannot break out of the call
				pageWebView.loadUrl("javascript:sendsupport(" + JSONObject.quote(deviceInfo) + ")");

			}
		});
	}

	/**
	 * Free bytes on the data partition, turned into gigabytes rounded to two decimals.
	 */
	public static float getInternalAvailableSpace() {
		long freeSpace = 0;
		try {
			StatFs externalStats = new StatFs(Environment
					.getDataDirectory().getPath());
			externalStats.restat(Environment.getDataDirectory().getPath());
			freeSpace = (long) externalStats.getAvailableBlocks()
					* externalStats.getBlockSize();
		} catch (Exception e) {
			e.printStackTrace();
			freeSpace = -1;
		}
		// The first two divisions are on longs and truncate to whole megabytes: 5,368,709,120
		// bytes gives 5120, then 5.0. The failure value -1 truncates to 0, so failure reports 0.0.
		return round(freeSpace / 1024 / 1024 / 1024.0f, 2).floatValue();
	}

	/**
	 * Rounds the decimal string form of the float, half up, so 2.345 becomes 2.35 rather than
	 * being skewed by binary float error.
	 */
	public static BigDecimal round(float d, int decimal) {
		BigDecimal bd = new BigDecimal(Float.toString(d));
		bd = bd.setScale(decimal, BigDecimal.ROUND_HALF_UP);
		return bd;
	}
}
