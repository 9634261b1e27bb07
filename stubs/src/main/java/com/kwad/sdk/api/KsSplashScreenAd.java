// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api;

import android.app.Activity;
import android.view.View;

import standin.Switchboard;

public class KsSplashScreenAd extends StandInAd {
    KsSplashScreenAd(KsScene scene, Switchboard.Net net) {
        super(scene, net);
    }

    public interface SplashScreenAdInteractionListener {
        void onAdClicked();

        void onAdShowError(int code, String extra);

        void onAdShowEnd();

        void onAdShowStart();

        void onSkippedAd();

        void onDownloadTipsDialogShow();

        void onDownloadTipsDialogDismiss();

        void onDownloadTipsDialogCancel();
    }

    /** Valid until shown. */
    public boolean isAdEnable() {
        return !shown;
    }

    /** The splash shows, runs its time and ends once this view is attached to a window. */
    public View getView(Activity activity, final SplashScreenAdInteractionListener listener) {
        return showingView(activity, () -> {
            listener.onAdShowStart();
            if (net.click) {
                listener.onAdClicked();
            }
            listener.onAdShowEnd();
        });
    }
}
