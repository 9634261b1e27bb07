// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import standin.Switchboard;

public class TTNativeExpressAd extends StandInAd {
    private ExpressAdInteractionListener interactionListener;
    private ExpressVideoAdListener videoListener;
    private View view;

    TTNativeExpressAd(AdSlot slot, Switchboard.Net net, Context context) {
        super(slot, net, context);
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    public interface ExpressVideoAdListener {
        void onVideoLoad();

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay();

        void onVideoAdPaused();

        void onVideoAdContinuePlay();

        void onProgressUpdate(long current, long duration);

        void onVideoAdComplete();

        void onClickRetry();
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void setVideoAdListener(ExpressVideoAdListener listener) {
        this.videoListener = listener;
    }

    /**
     * This does nothing in this stub, since no video plays here.
     */
    public void setCanInterruptVideoPlay(boolean canInterrupt) {
    }

    /** Shown once attached to a window. */
    public View getExpressAdView() {
        if (view == null) {
            view = showingView(this::show);
        }
        return view;
    }

    /** Renders at the size the slot accepted. */
    public void render() {
        final View rendered = getExpressAdView();
        // This always reports success at the slot's size without rendering anything, whereas the
        // SDK can also call onRenderFail.
        Switchboard.post(() -> {
            if (interactionListener != null) {
                interactionListener.onRenderSuccess(rendered, slot.expressWidth, slot.expressHeight);
            }
        });
    }

    /** Shows as an interstitial, which the user then dismisses. */
    public void showInteractionExpressAd(Activity activity) {
        // The activity is ignored, and dismissal is reported right after the show events rather
        // than when a user closes the ad.
        showOnce(() -> {
            show();
            if (interactionListener instanceof AdInteractionListener) {
                ((AdInteractionListener) interactionListener).onAdDismiss();
            }
        });
    }

    private void show() {
        View shown = getExpressAdView();
        if (videoListener != null) {
            videoListener.onVideoAdStartPlay();
        }
        if (interactionListener != null) {
            interactionListener.onAdShow(shown, getInteractionType());
            if (net.click) {
                interactionListener.onAdClicked(shown, getInteractionType());
            }
        }
        if (net.complete && videoListener != null) {
            videoListener.onVideoAdComplete();
        }
    }

    /** The dislike dialog; the stand-in records that it was shown. */
    public TTAdDislike getDislikeDialog(Activity activity) {
        return () -> Switchboard.record(network, "dislike dialog " + id);
    }

    /**
     * This releases nothing in this stub.
     */
    public void destroy() {
    }
}
