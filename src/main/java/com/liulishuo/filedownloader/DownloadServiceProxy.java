/*
 * Contract for a download service front end: binding with a Context, foreground mode, and starting
 * a download.
 */
package com.liulishuo.filedownloader;

import android.content.Context;

import com.liulishuo.filedownloader.model.FileDownloadHeader;

public interface DownloadServiceProxy {

    boolean غ();

    void യ(Context context);

    void യ(boolean isForeground);

    boolean യ(int id);

    /**
     * Returns a boolean that the interface gives no meaning for; the url, path, retry, progress
     * and header settings are passed per call.
     */
    boolean start(String url, String path, boolean forceReDownload, int callbackProgressTimes,
              int callbackProgressMinIntervalMillis, int autoRetryTimes, boolean isWifiRequired
            , FileDownloadHeader header, boolean isSerial);

    byte getStatus(int id);

    boolean ḗ();
}
