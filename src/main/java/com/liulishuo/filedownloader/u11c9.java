package com.liulishuo.filedownloader;

import android.content.Context;

import com.liulishuo.filedownloader.model.FileDownloadHeader;

public interface u11c9 {

    boolean غ();

    void യ(Context context);

    void യ(boolean isForeground);

    boolean യ(int id);

    /**
     * The two int progress settings and the retry count are adjacent ints, so swapping them still
     * compiles.
     */
    boolean യ(String url, String path, boolean forceReDownload, int callbackProgressTimes,
              int callbackProgressMinIntervalMillis, int autoRetryTimes, boolean isWifiRequired
            , FileDownloadHeader header, boolean isSerial);

    byte ᮉ(int id);

    boolean ḗ();
}
