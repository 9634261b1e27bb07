// Stand-in for the vivo ad SDK (only what the project calls); answers from standin.Switchboard ("vv").
package com.vivo.mobilead.unified.reward;

import android.app.Activity;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;

import standin.Switchboard;

/**
 * Same flow as the interstitial stub, with onRewardVerify between completion and close when the
 * "vv" reward flag is set; a second showAd, or one before the fill, is silently ignored.
 */
public class UnifiedVivoRewardVideoAd {
    private final String positionId;
    private final UnifiedVivoRewardVideoAdListener listener;
    private MediaListener mediaListener;
    private int price;
    private boolean loaded;
    private boolean shown;

    public UnifiedVivoRewardVideoAd(Activity activity, AdParams params, UnifiedVivoRewardVideoAdListener listener) {
        this.positionId = params == null ? null : params.getPositionId();
        this.listener = listener;
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void loadAd() {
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

    public void showAd(Activity activity) {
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
                if (net.reward && listener != null) {
                    listener.onRewardVerify();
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
