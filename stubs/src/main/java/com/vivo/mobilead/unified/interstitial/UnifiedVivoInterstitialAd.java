// Stand-in for the vivo ad SDK (only what the project calls); answers from standin.Switchboard ("vv").
package com.vivo.mobilead.unified.interstitial;

import android.app.Activity;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;

import standin.Switchboard;

/**
 * Load and show each run as one posted task driven by the "vv" setting rather than a network
 * fetch: a fill reports ready and cached with its eCPM as the price, and show plays show, start,
 * optional click and completion, then close.
 */
public class UnifiedVivoInterstitialAd {
    private final String positionId;
    private final UnifiedVivoInterstitialAdListener listener;
    private MediaListener mediaListener;
    private int price;
    private boolean loaded;
    private boolean shown;

    public UnifiedVivoInterstitialAd(Activity activity, AdParams params, UnifiedVivoInterstitialAdListener listener) {
        this.positionId = params == null ? null : params.getPositionId();
        this.listener = listener;
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void loadVideoAd() {
        final Switchboard.Net net = Switchboard.get("vv");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (net.fill) {
                    price = net.ecpm;
                    loaded = true;
                    if (listener != null) {
                        listener.onAdReady();
                    }
                    if (mediaListener != null) {
                        mediaListener.onVideoCached();
                    }
                } else if (listener != null) {
                    listener.onAdFailed(new VivoAdError(net.errorCode, net.errorMessage));
                }
            }
        });
    }

    public int getPrice() {
        return price;
    }

    public void showVideoAd(Activity activity) {
        if (!loaded || shown) {
            return;
        }
        shown = true;
        final Switchboard.Net net = Switchboard.get("vv");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdShow();
                }
                if (mediaListener != null) {
                    mediaListener.onVideoStart();
                }
                if (net.click && listener != null) {
                    listener.onAdClick();
                }
                if (net.complete && mediaListener != null) {
                    mediaListener.onVideoCompletion();
                }
                if (listener != null) {
                    listener.onAdClose();
                }
            }
        });
    }

    public void sendWinNotification(int price) {
        Switchboard.record("vv", "win " + positionId + " price=" + price);
    }

    public void sendLossNotification(int reason, int winPrice, int winBidder, String extra) {
        Switchboard.record("vv", "loss " + positionId + " reason=" + reason + " price=" + winPrice + " bidder=" + winBidder);
    }
}
