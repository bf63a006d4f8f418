/*
 * Static bridge between an Android activity and the native RSEngine library. The engine calls
 * these static methods for paths, display data, HTTP requests, purchases, dialogs, notifications,
 * the keyboard and version data, and Java reports back through the native methods declared here.
 * Most methods use the shared static activity, which SetActivity or onResume sets and onDestroy
 * clears, so they only work between those calls. Purchase calls go to the IInAppPurchase given to
 * initInAppPurchases and do nothing before that. Resource containers are collected by
 * rememberResourceContainer and replayed to the engine by setupResourceContainers once nativeInit
 * has run.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lanmenix.RSEngineJavaBridge.IInAppPurchase;
import com.lanmenix.RSUtils.RSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class NativeInterface 
{
	/**
	 * Plain holder filled in by getProductVersionInformation; any field left unset keeps its Java
	 * default, so 0 for the numbers and null for the strings.
	 */
	public static class VersionInformation
	{
		private String mProductId;
		private String mProductName;
		private long mVersion;
		private String mVersionString;
		private int mBuildNumber;
		
		public void setProductId(String productId) { mProductId = productId; }
		public void setProductName(String productName) { mProductName = productName; }
		/**
		 * Packs the parts one byte apart: 1.4.2 gives (1<<16)|(4<<8)|2 = 0x010402 = 66562. The
		 * parts only stay separate while minor and spin are below 256; the value is computed as an
		 * int and then widened to long.
		 */
		public void setVersion(int major, int minor, int spin) { mVersion = (major << 16) | (minor << 8) | spin; }
		/**
		 * Stores the display string on its own; it is not parsed, so it never changes the packed
		 * number.
		 */
		public void setVersion(String version) { mVersionString = version; }
		public void setBuildNumber(int buildNumber) { mBuildNumber = buildNumber; }
		
		public String getProductId() { return mProductId; }
		public String getProductName() { return mProductName; }
		public long getVersion() { return mVersion; }
		public String getVersionString() { return mVersionString; }
		public int getBuildNumber() { return mBuildNumber; }
	}
	
	public static int Touch_Begin = 1;
	public static int Touch_Move = 2;
	public static int Touch_End = 3;
	public static int Touch_Cancel = 4;
	
	/**
	 * Caches and temp both resolve to the same app cache directory, so files written through
	 * either path share one folder.
	 */
	public static String GetCachesPath()
	{
		return activity.getCacheDir().getAbsolutePath();
	}
	public static String GetProfilesPath()
	{
		return activity.getApplicationInfo().dataDir;
	}
	public static String GetTempPath()
	{
        return activity.getCacheDir().getAbsolutePath();
	}
	public static String GetCurrentLanguage()
	{
        return Locale.getDefault().getLanguage();
	}
	
	private static String TAG = "NativeInterface";

	/**
	 * Shared by nearly every method. It is null before SetActivity and after onDestroy, so calls
	 * made then throw NullPointerException.
	 */
	private static Activity activity;
	private static IInAppPurchase iab;    
    /**
     * Named the same as its type. It is created lazily by GetRSUtilsObject and then kept for the
     * life of the process.
     */
    static RSUtils RSUtils;
	
	public static void SetActivity(Activity a)
	{
		activity = a;
	}
	public static int getDPI()
	{
	   DisplayMetrics metrics = new DisplayMetrics();
	   activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	   return metrics.densityDpi;
	}
	/**
	 * Packs the screen size into one value, width in the low 16 bits and height above it:
	 * 1080x1920 gives 1080 | (1920<<16) = 125830200. The caller gets the width back with v &
	 * 0xFFFF and the height with v >> 16.
	 */
	public static long getDeviceResolution()
	{
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
		return size.x|(size.y<<16);
	}
    /**
     * Each purchase method below checks this field and silently does nothing while it is null.
     */
    public static void initInAppPurchases(IInAppPurchase purchases)
    {
    	iab = purchases;
    }
    
    public static void makePurchase(String productIdentifier)
    {
		if(iab!=null)
			iab.makePurchase(new String(productIdentifier));
    }
    
    public static void restorePurchases()
    {
		if(iab!=null)
			iab.restorePurchases();    	    
    }
    
    public static void consumePurchase(String productIdentifier)
    {
		if(iab!=null)
			iab.consumePurchase(new String(productIdentifier));    	    	
    }
    
    public static void simulatorMode()
    {
    	if(iab!=null)
    		iab.simulatorMode();    	    	
    }
    
    public static void requestAvailableProducts(String productList)
    {
		if(iab!=null)
			iab.requestAvailableProducts(productList);    	    	    	
    }    
    
    /**
     * Called only from onResume when bResumeIAP is true, so the purchase helper is resumed before
     * bPaused is cleared.
     */
    protected static void resumePurchases()
    {
    	if(iab!=null)
			iab.onResume();    	    	    	        
    }
    
    public static IInAppPurchase debugGetIab()
    {
    	return iab;
    }
    
	public static void performHttpFileRequest(final String method, final String url, final String rid)
	{
		Log.i(TAG, "performHttpFileRequest. verb=" + method + " url=" + url + " rid=" + rid);
		// The request is started on the UI thread and runs on its own; the UI thread does not wait for it.
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					new HttpFileRequest(rid).execute(new String[] {method, url});
				}
				catch(Exception e)
				{
					// A failure to start the request is reported as an unsuccessful
					// request with status 0 and no headers or data, keyed by rid in the
					// description slot.
					NativeInterface.nativeHttpRequestHandler(false, rid, 0, null, null);
				}
			}
		});
	}
	public static void performHttpDataRequest(final String method, final String url, final String headers, final byte[] data, final String rid)
	{
		Log.i(TAG, "performHttpDataRequest. verb=" + method + " url=" + url + " rid=" + rid);
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				try
				{
					// Same rule as the file request: the UI thread does not wait, and a failure to
					// start is reported with status 0.
					new HttpDataRequest(rid, headers, data).execute(new String[] {method, url});
				}
				catch(Exception e)
				{
					NativeInterface.nativeHttpRequestHandler(false, rid, 0, null, null);
				}
			}
		});
	}
    
    /**
     * Returns false when no purchase helper is set, which tells the caller the result was not
     * handled.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Pass on the activity result to the helper for handling
		if(iab!=null)
			return iab.handleActivityResult(requestCode, resultCode, data);
		else return false;
    }     
	
	/**
	 * Starts true so the first onResume counts as normal. A pause/resume call out of order only
	 * shows a warning toast; the flag is still updated and the call still goes ahead.
	 */
	private static boolean bPaused = true;
	public static void onPause(Activity owner) 
	{
		if(bPaused)
		{
			Toast.makeText(owner, "called NativeInterface.onPause without onResume. "+
					"Make sure onPause/onResume are scheduled to NativeInterface",
					Toast.LENGTH_LONG).show();
		}
		bPaused = true;
	}
	public static void onResume(Activity owner, boolean bResumeIAP)
	{
		// Done first so resumePurchases and any later calls use the newly resumed activity.
		SetActivity(owner);
		if(!bPaused)
		{
			Toast.makeText(owner, "called NativeInterface.onResume without onPause. "+
				"Make sure onPause/onResume are scheduled to NativeInterface",
				Toast.LENGTH_LONG).show();
		}
		if(bResumeIAP) resumePurchases();
		bPaused = false;
	}	
	/**
	 * By default the purchase helper is resumed as well.
	 */
	public static void onResume(Activity owner) { onResume(owner, true); }
	public static void onStart(Activity owner) 
	{
	    RSUtils rsutils = GetRSUtilsObject();
	    if (rsutils != null)
	    {
	        rsutils.onStart();
	    }
	}
	public static void onStop(Activity owner) 
	{
	    RSUtils rsutils = GetRSUtilsObject();
	    if (rsutils != null)
	    {
	        rsutils.onStop();
	    }
	}
	/**
	 * RSUtils is told first while it still holds the activity. Then the purchase helper is
	 * destroyed and dropped, and the activity is cleared, so purchases stay disabled until
	 * initInAppPurchases is called again.
	 */
	public static void onDestroy(Activity owner) 
	{
	    RSUtils rsutils = GetRSUtilsObject();
	    if (rsutils != null)
	    {
	        rsutils.onDestroy();
	    }
	    if (iab != null)
	    {
	        iab.destroy();
	        iab = null;
	    }
	    activity = null;
	}
    public static boolean onBackPressed(Activity owner) 
    {
        RSUtils rsutils = GetRSUtilsObject();
        if (rsutils != null)
        {
            return rsutils.onBackPressed();
        }
        return false;
    }
	
	/**
	 * Implemented in the library that RSEngineRenderer loads with System.loadLibrary("RSEngine");
	 * calling any of these before that load throws UnsatisfiedLinkError.
	 */
	public native static void nativeInAppPurchaseResult(String productIdentifier, String result, String message);
	public native static void nativeAvailableProductsStatus(int status, String productIdentifier, String valueCost, String title, String description, float valueClient);	

	/**
	 * The HTTP paths above pass the request id rid in the description slot, so the engine matches
	 * replies to requests by that id.
	 */
	public native static void nativeHttpRequestHandler(boolean succeeded, String description, int statusCode, String headers, byte[] data);
	
	public native static void nativeGameOnShareDoneResult(String app, String activityConstant, boolean completed, boolean success, String error);
	public native static void nativeGameCenterRankCallback(boolean success, String errorCode, String errorDescription, long score, int playerRank);
	
	public native static void nativeInit(String apkFileName);
	public native static void nativeResize(int w, int h);
	public native static void nativeRender();
	public native static void nativePause();
	public native static void nativeResume();
	
	public native static void nativeKey(int keyCode, boolean down);
	public native static void nativeTouch(int what, int pointerId, int x, int y, boolean isPressed);
	public native static void nativeCharacter(char c);
	public native static void nativeComposingText(String s);
	
	public native static void nativeMessageBoxCallback(int choice, long context);
	
	public native static void nativeAddResourceContainer(int type, String path, int offset, int size);
       
	/**
	 * Each call re-binds the single instance to the current activity, so it follows a new activity
	 * after onResume and holds null after onDestroy. It never returns null.
	 */
	public static RSUtils GetRSUtilsObject()
	{
	    if (RSUtils == null)
	    {
	        RSUtils = new RSUtils();
	    }
	
	    RSUtils.setActivity(activity);
	    return RSUtils;
	}
	
	/**
	 * The builder is set up on the calling thread, but the dialog is created and shown on the UI
	 * thread. Buttons whose label is null are left out. The dialog cannot be cancelled, so the
	 * back key does not close it and it is only dismissed through a button, which reports the
	 * choice to the engine.
	 */
	public static void showMessageBox(final String title, final String message, final String positiveButton, 
	        final String negativeButton, final String neutralButton, final long context)
	{
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            long nativePointer = 0;
            
            // An anonymous class cannot have a constructor, so init stores the engine's context
            // value and returns the listener for chaining.
            public DialogInterface.OnClickListener init(long nativeContext)
            {
                nativePointer = nativeContext;
                return this;
            }
            
            public void onClick(DialogInterface dialog, int which)
            {
                // Button index (in obj-c sense) is whichButton-1
                final int index = Math.abs(which)-1;

                // Report the choice to the engine from a separate thread
                new Thread(new Runnable() {
                    public void run() 
                    {
                        Log.i(TAG, String.format("Clicked %d %d %d", which, index, (int)nativePointer));
                        nativeMessageBoxCallback(index, nativePointer);
                    }
                }).start();
            }
        }.init(context);
        
        if(title != null) {
            alertDialogBuilder.setTitle(title);
        }
        if(message != null) {
            alertDialogBuilder.setMessage(message);
        }
        alertDialogBuilder
            .setCancelable(false);
        if(positiveButton != null) {
            alertDialogBuilder.setPositiveButton(positiveButton, listener);
        }
        if(negativeButton != null) {
            alertDialogBuilder.setNegativeButton(negativeButton, listener);
        }
        if(neutralButton != null) {
            alertDialogBuilder.setNeutralButton(neutralButton, listener);
        }
 
        activity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                // create alert dialog
                alertDialogBuilder.create().show();
            }
      });         
	}
    
    static Class<?> notificationAlarmClass;
    static RSEngineScheduledNotifications scheduledNotifications;
    
    /**
     * Only the first call takes effect. A later call with a different class is ignored while an
     * instance exists.
     */
    public static void scheduledNotificationsInit(Class<?> c)
    {
        if(scheduledNotifications==null)
        {
            scheduledNotifications = new RSEngineScheduledNotifications(c);
        }
    }
    /**
     * The activity title is used as the ticker text. Without scheduledNotificationsInit the
     * request is only logged and dropped.
     */
    public static void createScheduledNotification(String id, int timeInSec, int interval, String soundName)
    {
        if(scheduledNotifications!=null)
        {
            String tickerText = activity.getTitle().toString();
            // Schedule a local notification
            scheduledNotifications.createScheduledNotification
                    (activity, tickerText, id, timeInSec, interval, soundName);
        }
        else
        {
            Log.w(TAG, "scheduledNotifications==null. Scheduled notifications are disabled! "+
                "Call scheduledNotificationsInit first!");
        }
    }
    public static void cancelAllNotifications()
    {
        if(scheduledNotifications!=null)
        {
            scheduledNotifications.cancelAllNotifications(activity);
        }
        else
        {
            Log.w(TAG, "scheduledNotifications==null. Scheduled notifications are disabled! "+
                "Call scheduledNotificationsInit first!");
        }        
    }
    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network it returns false.
     */
    public static boolean checkInternetConnection()
    {
         ConnectivityManager cm =
                 (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
         boolean isConnected = activeNetwork != null &&
                               activeNetwork.isConnected();

         return isConnected;
    }
	/**
	 * Any failure, such as no app able to handle the URI, is logged and swallowed, so the engine
	 * gets no error back.
	 */
	public static void launchUrl(String url)
	{
		try
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(browserIntent);
		}
		catch(Exception e)
		{
			Log.i(TAG, "Failed to launch URL. Reason=" + e.toString());
		}
	}
	
	// When we request on-screen keyboard we have to activate the surface view
	private static IKeyboardControlClient keyboardProvider;
	public static void setKeyboardProvider(IKeyboardControlClient p)
	{
		keyboardProvider = p;		
	}
	/**
	 * The view is made focusable before showSoftInput because the input method attaches to a
	 * focusable view. Nothing happens when no provider is set.
	 */
	public static void showKeyboard()
	{
		if(keyboardProvider!=null)
		{
			final View gameView = keyboardProvider.getGameView();
			if(gameView!=null)
			{
				activity.runOnUiThread(new Runnable() 
				{
		            public void run() 
		            {
						gameView.setFocusableInTouchMode(true);
						gameView.setFocusable(true);				
		        		InputMethodManager imm = (InputMethodManager) activity.getSystemService
		        				(Context.INPUT_METHOD_SERVICE);        		
		        		imm.showSoftInput(gameView, 0);
		            }
		      });
			}
			else
			{
				Log.i(TAG, "showKeyboard: gameView==null");
			}
		}
	}
	public static void hideKeyboard()
	{
		if(keyboardProvider!=null)
		{
			final View gameView = keyboardProvider.getGameView();
			if(gameView!=null)
			{
				activity.runOnUiThread(new Runnable() 
				{
		            public void run() 
		            {
		        		// Hidden first, while the view still has its window token, and only then
		        		// made non-focusable, which is the reverse of showKeyboard.
		        		InputMethodManager imm = (InputMethodManager) activity.getSystemService
		        				(Context.INPUT_METHOD_SERVICE);        		
		        		imm.hideSoftInputFromWindow(gameView.getWindowToken(), 0);
						gameView.setFocusableInTouchMode(false);
						gameView.setFocusable(false);				
		            }
		      });
			}
			else
			{
				Log.i(TAG, "hideKeyboard: gameView==null");
			}
		}
	}
    
    /**
     * One remembered container: the file path plus the start offset and size of its data within
     * that file.
     */
    private static class NativeInterfaceResourceContainerInfo
    {
        public String mContainerFileName;
        public int mStartOffset;
        public int mSize;
        
        public NativeInterfaceResourceContainerInfo
            (String containerFileName, int startOffset, int size)
        {
            mContainerFileName = containerFileName;
            mStartOffset = startOffset;
            mSize = size;
        }
    }
    private static List<NativeInterfaceResourceContainerInfo> resourceContainers;
    /**
     * A negative type clears the list; any other type appends an entry, and the type value itself
     * is not stored. The order of the appends decides the slot ids that setupResourceContainers
     * hands out later.
     */
    public static void rememberResourceContainer
            (int type, String path, int offset, int size)
    {
        if(resourceContainers==null)
        {
            resourceContainers = new ArrayList<NativeInterfaceResourceContainerInfo>();
        }
        if(type<0)
        {
            resourceContainers.clear();
        }
        else
        {
            resourceContainers.add(new NativeInterfaceResourceContainerInfo
                (path, offset, size));
        }
    }
    /**
     * First sends the -1 reset to the engine, then replays each remembered container with slot ids
     * 0, 1, 2 and so on in the order they were added. If nothing was remembered, only the reset is
     * sent.
     */
    public static void setupResourceContainers()
    {        
        // this will prepare resource container list for initialization        
        nativeAddResourceContainer(-1, null, 0, 0);
        
        if(resourceContainers!=null)
        {
            int slotid = 0;
            for(NativeInterfaceResourceContainerInfo i:resourceContainers)
            {
                nativeAddResourceContainer
                    (slotid, i.mContainerFileName, i.mStartOffset, i.mSize);
                slotid++;
            }
        }
        
    }
    
    /**
     * Returns a random UUID in its standard text form, or null if generating it throws.
     */
    public static String generateNewGuid()
    {
    	String guid = null;
    	try
    	{
    		guid = UUID.randomUUID().toString();
    	}
    	catch(Exception e)
    	{
    	}
    	return guid;
    }
    
    /**
     * With versionName "1.4.2" and versionCode 37, the string becomes "1.4.2[37]" and the packed
     * version 0x010402. Any missing or non-numeric part stays 0, so "2.1" packs as 2.1.0. If
     * anything outside the inner catches throws, the object is returned only partly filled.
     */
    public static VersionInformation getProductVersionInformation()
    {
    	VersionInformation v = new VersionInformation();
    	try
    	{
    		String packageName = activity.getPackageName();
    		v.setProductId(packageName);
    		PackageManager packageManager = activity.getPackageManager();
    		PackageInfo pinfo = packageManager.getPackageInfo(packageName, 0);
    		v.setVersion(pinfo.versionName + "[" + pinfo.versionCode + "]");
    		String[] versionStr = pinfo.versionName.split("\\.");
    		int major = 0, minor = 0, spin = 0;
    		try { major = Integer.parseInt(versionStr[0]); } catch(Exception e) {}
    		try { minor = Integer.parseInt(versionStr[1]); } catch(Exception e) {}
    		try { spin = Integer.parseInt(versionStr[2]); } catch(Exception e) {}
    		v.setVersion(major, minor, spin);
    		
    		// getIdentifier returns 0 when the resource is absent, and then the build number stays
    		// 0 and the product name stays null.
    		int resourceId = activity.getResources().getIdentifier
				("app_build_number", "integer", packageName);
    		if(resourceId != 0)
    		{
    			v.setBuildNumber(activity.getResources().getInteger(resourceId));
    		}
    		resourceId = activity.getResources().getIdentifier
				("app_product_name", "string", packageName);
    		if(resourceId != 0)
    		{
    			v.setProductName(activity.getResources().getString(resourceId));
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return v;
    }
}
