// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api;

import android.app.Activity;
import android.view.View;

import standin.Switchboard;

public class KsDrawAd extends StandInAd {
    private AdInteractionListener listener;
    private View view;

    KsDrawAd(KsScene scene, Switchboard.Net net) {
        super(scene, net);
    }

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onVideoPlayStart();

        void onVideoPlayPause();

        void onVideoPlayResume();

        void onVideoPlayEnd();

        void onVideoPlayError();
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /** Shown once attached to a window. */
    public View getDrawView(Activity activity) {
        if (view == null) {
            // The activity only builds the view; events come from the switchboard flags, and
            // pause, resume and play errors are never reported.
            view = showingView(activity, () -> {
                if (listener == null) {
                    return;
                }
                listener.onAdShow();
                listener.onVideoPlayStart();
                if (net.click) {
                    listener.onAdClicked();
                }
                if (net.complete) {
                    listener.onVideoPlayEnd();
                }
            });
        }
        return view;
    }
}
