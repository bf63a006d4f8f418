package com.lanmenix.GooglePlayInterface;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.lanmenix.RSEngineJavaBridge.DefaultResourceUnpacker;
import com.lanmenix.RSEngineJavaBridge.IResourceWizard;
import com.lanmenix.RSEngineJavaBridge.IResourceWizardClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks Google Play expansion files and starts their download when missing, then hands unpacking
 * to DefaultResourceUnpacker.
 */
public class GooglePlayResourceWizard implements IResourceWizard {
	private String TAG = "GooglePlayResourceWizard";
	private Class<?> DownloaderServiceClass;
	private List<XAPKFile> XAPKS = null;
	private DefaultResourceUnpacker mResourceUnpacker;
	private String built_in_arch = null;
	private Activity activity = null;
	private IResourceWizardClient client = null;
	private IStub mDownloaderClientStub;
	class XAPKFile {
		private String TAG = "ResourceWizard.XAPKFile";
		public final boolean mIsMain;
	    public final int mFileVersion;
	    public final long mFileSize;

	    XAPKFile(boolean isMain, int fileVersion, long fileSize) {
	        mIsMain = isMain;
	        mFileVersion = fileVersion;
	        mFileSize = fileSize;
	    }
	    
	    public boolean Delivered(Context context) {
			String fileName = getXAPKFileName(context);
			// A negative size skips the size check, so any file with the expected name counts as
			// delivered.
			if (mFileSize < 0) {
				// get the full path of the XAPK,
				// and simple check to make sure it exists
				File fileForNewFile = new File(Helpers.generateSaveFileName(context, fileName));
				return fileForNewFile.exists();
			}
			else {
				Log.i(TAG, "Delivered? FileName="+fileName);
				return Helpers.doesFileExist(context, fileName, mFileSize, false);
			}
		
	    }
	    
	    public String getXAPKFileName(Context context) {
	    	return Helpers.getExpansionAPKFileName(context, mIsMain, mFileVersion);
	    }
	}
	
	public GooglePlayResourceWizard(Class<?> DownloaderServiceClass) {
		this.DownloaderServiceClass = DownloaderServiceClass;
		mResourceUnpacker = new DefaultResourceUnpacker();
	}
	
	/**
	 * Reads the file name from the current activity, so init must run before this; the name is
	 * also registered with the unpacker as an extension archive.
	 */
	public void AddDownloadableXAPK(boolean isMain, int versionCode, long fileSize, boolean resourcePack) {
		if (XAPKS == null) {
			XAPKS = new ArrayList<XAPKFile>();
		}
		XAPKFile f = new XAPKFile(isMain, versionCode, fileSize);
		XAPKS.add(f);
		AddExtensionResourceArchive(f.getXAPKFileName(activity), resourcePack);
	}
	
	@Override
	public void AddBuiltInResourceArchive(String resource_filename,
			boolean resourcePack) {
		mResourceUnpacker.AddBuiltInResourceArchive(resource_filename, resourcePack);
		
	}
	@Override
	public void AddExtensionResourceArchive(String resource_filename,
			boolean resourcePack) {
		mResourceUnpacker.AddExtensionResourceArchive(resource_filename, resourcePack);
	}
	@Override
	public void AddDirectoryToErase(String dirname) {
		mResourceUnpacker.AddDirectoryToErase(dirname);
	}

	@Override
	public void init(Activity activity, IResourceWizardClient client) {
		this.activity = activity;
		this.client = client;
		mResourceUnpacker.init(activity, client);
	}
	

	/**
	 * Called when download has finished
	 * @param success - true if download was successful. False is download failed
	 */
	public void onFinishedDownload(boolean success) {
		// Disconnects the stub from the service before deciding the result, so no more progress
		// reaches this object.
		onStop(activity); // disconnect
		if (success) {
			// Even a successful download is checked again against the expected names and sizes,
			// and a mismatch is reported as a failure.
			if (ResourcesDelivered()) {
				PrepareResources(true); // the client was told of the start when the download began
			} else {
				Log.i(TAG, "Wrong package has beed downloaded! WTF??");
				if (client != null) {
					client.OnResourceWizardFail("Wrong package downloaded!");
				}
			}
		} else {
			Log.i(TAG, "Download has failed!");
			if (client != null) {
				client.OnResourceWizardFail("Download has failed");
			}
		}
	}
	
	@Override
	public void PrepareResources() {
		PrepareResources(false);
	}
	/**
	 * Prepare Resources (private). Checking if normal build-in APK resources are delivered.
	 * If not then trying to start the download of the resources.
	 */
	private void PrepareResources(boolean iteration) {
		// Only the first call announces the start; the retry passes true so the client is not told
		// twice.
		if (!iteration) { // Do not notify the client if we iterating PrepareResources (the second time)
			client.OnResourceWizardStart();
		}
		
		// Check if resources are delivered 
		if (ResourcesDelivered()) {
			// resources are delivered - unpack them
			mResourceUnpacker.PrepareResources();
		} else { // Resources are NOT delivered... Start downloading them...
				 // Build the intent that gets launched when the user
	            // clicks on the notification for downloading...
				 Intent launch_intent = new Intent(activity, activity.getClass());
				 // CLEAR_TOP reuses the running activity when the notification is tapped instead
				 // of stacking a new copy.
				 launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				 Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 // FLAG_MUTABLE is given explicitly because newer Android versions require a
				 // mutability flag on every PendingIntent.
				 PendingIntent pending_intent_to_launch_activity = PendingIntent.getActivity(activity, 0, launch_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			  // Try to start download
			  try {
				  // Starting the download service is asynchronous; the activity is notified through the stub
				  int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pending_intent_to_launch_activity, DownloaderServiceClass);
				  // The stub is created only when a download actually starts; onResume and
				  // getMessengerForDownloadSerice depend on it being set.
				  if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					  Log.i(TAG, "Download is to be started");
	                  mDownloaderClientStub = DownloaderClientMarshaller.CreateStub((IDownloaderClient) activity, DownloaderServiceClass);
				  } else {
					  // If the service finds nothing to download, the check runs once more; the
					  // iteration flag limits the retry to one, so it cannot recurse without end.
					  if (ResourcesDelivered() && !iteration) {
						  Log.i(TAG, "No download required - trying again to PrepareResources");
						  PrepareResources(true);	  
					  } else {
						  Log.i(TAG, "No download required - but resources are not delivered? WTF??");
						  if (client != null) {
							  client.OnResourceWizardFail("No download required - but resources are not delivered!");
						  }
					  }
				  }
			  } catch (Exception e) {
				  // Any exception from starting the service or casting the activity to
				  // IDownloaderClient ends here, not only a missing class.
				  Log.i(TAG, "No download service class found! WTF??");
				  if (client != null) {
					  client.OnResourceWizardFail("No download service class: "+e.getLocalizedMessage());
				  }				  
			  }
		}
	}
	
	/** 
     * Checks that all expansion files are delivered
     * @return true if all resources are delivered
     */
    protected boolean ResourcesDelivered() {
    	// With no expansion files added, the list stays null and resources count as delivered.
    	if (XAPKS != null) {
    		for (XAPKFile f : XAPKS) {
    			if (!f.Delivered(activity)) {
    				return false;
    			}
    		}
    	}
        return true;
    }
	

	@Override
	public void onResume() {
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.connect(activity);
		}
	}
	
	@Override
	public void onStop(Activity activity) {
		// Remembers the passed activity, so onResume and later checks use the newest instance.
		this.activity = activity;
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(activity);
		}
	}
	
	public void onDestroy() {
		if (activity != null) {
			onStop(activity);
		}
		// Clearing the client makes later failure reports stop silently because of the null
		// checks.
		activity = null;
		client = null;
	}
	
	public Messenger getMessengerForDownloadSerice() {
		if (mDownloaderClientStub != null) {
			return mDownloaderClientStub.getMessenger();
		} else {
			return null;
		}
	}
}
