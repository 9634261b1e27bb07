// Stand-in for the Baidu ad SDK (only what the project calls); loads answer from standin.Switchboard ("ssp").
package com.baidu.mobads.sdk.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import standin.Switchboard;

public class BaiduNativeManager {

    public interface FeedAdListener {
        void onNativeLoad(List<NativeResponse> list);

        void onNativeFail(int code, String message, NativeResponse response);

        void onNoAd(int code, String message, NativeResponse response);

        void onLpClosed();

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();
    }

    public interface ExpressAdListener {
        void onNativeLoad(List<ExpressResponse> list);

        void onNativeFail(int code, String message, ExpressResponse response);

        void onNoAd(int code, String message, ExpressResponse response);

        void onLpClosed();

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();
    }

    private final Context context;
    private final String unitId;
    private boolean adReward;

    public BaiduNativeManager(Context context, String unitId) {
        this.context = context;
        this.unitId = unitId;
    }

    /**
     * Only stored; nothing in this stub reads it, so it changes nothing, unlike the SDK.
     */
    public void setAdReward(boolean adReward) {
        this.adReward = adReward;
    }

    public void loadFeedAd(RequestParameters parameters, final FeedAdListener listener) {
        final Switchboard.Net net = Switchboard.get("ssp");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                // The request parameters are ignored; a fill always yields a list of exactly one
                // ad, where the SDK can return several, and a miss goes to onNoAd, never
                // onNativeFail.
                if (net.fill) {
                    List<NativeResponse> list = new ArrayList<>();
                    list.add(new NativeResponse(unitId, net.ecpm));
                    listener.onNativeLoad(list);
                } else {
                    listener.onNoAd(net.errorCode, net.errorMessage, null);
                }
            }
        });
    }

    public void loadExpressAd(RequestParameters parameters, final ExpressAdListener listener) {
        final Switchboard.Net net = Switchboard.get("ssp");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (net.fill) {
                    List<ExpressResponse> list = new ArrayList<>();
                    list.add(new ExpressResponse(context, unitId, net.ecpm));
                    listener.onNativeLoad(list);
                } else {
                    listener.onNoAd(net.errorCode, net.errorMessage, null);
                }
            }
        });
    }
}
