// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import standin.Switchboard;

public class CSJSplashAd extends StandInAd {
    /** The close type reported when the splash ran out its time. */
    private static final int CLOSE_TIME_OVER = 2;

    private SplashAdListener listener;
    private View view;

    CSJSplashAd(AdSlot slot, Switchboard.Net net, Context context) {
        super(slot, net, context);
    }

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public MediationBaseManager getMediationManager() {
        return mediation;
    }

    /** The splash shows once this view is attached to a window. */
    public View getSplashView() {
        if (view == null) {
            view = showingView(() -> {
                if (listener == null) {
                    return;
                }
                listener.onSplashAdShow(this);
                if (net.click) {
                    listener.onSplashAdClick(this);
                }
                listener.onSplashAdClose(this, CLOSE_TIME_OVER);
            });
        }
        return view;
    }
}
