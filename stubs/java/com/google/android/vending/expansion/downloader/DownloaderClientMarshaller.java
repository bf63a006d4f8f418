/*
 * Stand-in for Google Play's expansion file downloader library. A download needs Google Play's
 * licence server, which can't be had here, so this stand-in always refuses: starting the service
 * answers that a licence check is required, and a client that connects is told
 * STATE_FAILED_UNLICENSED.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;

/**
 * Both start methods only log the package name and version code and return LVL_CHECK_REQUIRED
 * without starting any service, unlike the library, which starts its download service when files
 * are missing; disconnect drops a pending unlicensed notice.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    private static final String TAG = "DownloaderClientMarshaller";

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return checkLicence(context, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return checkLicence(context, serviceClass);
    }

    private static int checkLicence(Context context, Class<?> serviceClass) throws NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        Log.i(TAG, "licence check required for " + context.getPackageName() + " " + versionCode
                + " (" + serviceClass.getName() + "); the licence server refuses");
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new IStub() {
            public Messenger getMessenger() {
                return new Messenger(handler);
            }

            public void connect(Context c) {
                handler.post(new Runnable() {
                    public void run() {
                        client.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_UNLICENSED);
                    }
                });
            }

            public void disconnect(Context c) {
                handler.removeCallbacksAndMessages(null);
            }
        };
    }
}
