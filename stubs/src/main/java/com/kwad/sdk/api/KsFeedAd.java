// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;

import standin.Switchboard;

public class KsFeedAd extends StandInAd {
    private AdInteractionListener listener;
    private View view;

    KsFeedAd(KsScene scene, Switchboard.Net net) {
        super(scene, net);
    }

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onDislikeClicked();
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /** The stand-in plays no sound. */
    public void setVideoSoundEnable(boolean enable) {
    }

    /** Shown once attached to a window. */
    public View getFeedView(Context context) {
        if (view == null) {
            view = showingView(context, () -> {
                if (listener == null) {
                    return;
                }
                listener.onAdShow();
                if (net.click) {
                    listener.onAdClicked();
                }
            });
        }
        return view;
    }
}
