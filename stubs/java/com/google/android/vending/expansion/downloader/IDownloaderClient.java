/*
 * Stand-in for Google Play's expansion file downloader library: the client side of a download,
 * told of each change of its state.
 */
package com.google.android.vending.expansion.downloader;

/**
 * The library's interface also has onServiceConnected and onDownloadProgress, which this one
 * lacks.
 */
public interface IDownloaderClient {
    int STATE_COMPLETED = 5;
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED_FETCHING_URL = 16;
    int STATE_FAILED_SDCARD_FULL = 17;
    int STATE_FAILED_CANCELED = 18;
    int STATE_FAILED = 19;

    void onDownloadStateChanged(int newState);
}
