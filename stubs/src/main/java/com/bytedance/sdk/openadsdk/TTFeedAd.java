// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

import java.util.Collections;
import java.util.List;

import standin.Switchboard;

public class TTFeedAd extends StandInAd implements TTNativeAd {
    private VideoAdListener videoListener;

    TTFeedAd(AdSlot slot, Switchboard.Net net, Context context) {
        super(slot, net, context);
    }

    public interface CustomizeVideo {
        String getVideoUrl();
    }

    public interface VideoAdListener {
        void onVideoLoad(TTFeedAd ad);

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay(TTFeedAd ad);

        void onVideoAdPaused(TTFeedAd ad);

        void onVideoAdContinuePlay(TTFeedAd ad);

        void onProgressUpdate(long current, long duration);

        void onVideoAdComplete(TTFeedAd ad);
    }

    public String getTitle() {
        // The title is this ad's id, not ad copy from a server.
        return id;
    }

    public String getDescription() {
        return network + " " + slot.getCodeId();
    }

    /** The stand-in ad carries no logo bitmap. */
    public Bitmap getAdLogo() {
        return null;
    }

    /** The stand-in ad has no button text of its own. */
    public String getButtonText() {
        return null;
    }

    public TTImage getIcon() {
        return new TTImage(url("icon.png"));
    }

    public List<TTImage> getImageList() {
        return Collections.singletonList(new TTImage(url("image.png")));
    }

    public CustomizeVideo getCustomVideo() {
        final String videoUrl = url("video.mp4");
        return () -> videoUrl;
    }

    /** Unknown to the stand-in: 0. */
    public double getVideoDuration() {
        return 0;
    }

    /** No download ad, so no app details. */
    public ComplianceInfo getComplianceInfo() {
        return null;
    }

    public MediationNativeManager getMediationManager() {
        return mediation;
    }

    /** The video's view; the ad shows when the container given to registerViewForInteraction is attached. */
    public View getAdView() {
        // A new empty layout on each call, with no video in it.
        return new FrameLayout(context);
    }

    public void setVideoAdListener(VideoAdListener listener) {
        this.videoListener = listener;
    }

    public void registerViewForInteraction(final ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                           final TTNativeAd.AdInteractionListener listener) {
        for (View view : clickViews) {
            view.setOnClickListener(v -> listener.onAdClicked(v, this));
        }
        for (View view : creativeViews) {
            view.setOnClickListener(v -> listener.onAdCreativeClick(v, this));
        }
        // The show, a click and completion are reported at once as the switchboard sets them,
        // while the SDK reports a click only on a real tap; no pause or progress ever comes here.
        final Runnable show = () -> {
            listener.onAdShow(this);
            if (videoListener != null) {
                videoListener.onVideoLoad(this);
                videoListener.onVideoAdStartPlay(this);
            }
            if (net.click) {
                listener.onAdClicked(container, this);
            }
            if (net.complete && videoListener != null) {
                videoListener.onVideoAdComplete(this);
            }
        };
        if (container.isAttachedToWindow()) {
            showOnce(show);
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    showOnce(show);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }
}
