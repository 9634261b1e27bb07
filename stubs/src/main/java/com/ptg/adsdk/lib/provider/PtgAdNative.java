// Stand-in for the PTG ad SDK (only what the project calls); answers from standin.Switchboard ("mep").
package com.ptg.adsdk.lib.provider;

import android.app.Activity;

import com.ptg.adsdk.lib.interf.PtgInteractionAd;
import com.ptg.adsdk.lib.interf.PtgRewardVideoAd;
import com.ptg.adsdk.lib.interf.PtgSplashAd;
import com.ptg.adsdk.lib.model.AdSlot;

import standin.Switchboard;

public class PtgAdNative {

    /** Load result; the project's listener overrides none of these yet. */
    public interface RewardVideoAdListener {
        default void onRewardVideoAdLoad(PtgRewardVideoAd ad) {
        }

        default void onError(int code, String message) {
        }
    }

    /** Load result; the project's listener overrides none of these yet. */
    public interface SplashAdListener {
        default void onSplashAdLoad(PtgSplashAd ad) {
        }

        default void onError(int code, String message) {
        }
    }

    /** Load result; the project's listener overrides none of these yet. */
    public interface InteractionExpressAdListener {
        default void onInteractionAdLoad(PtgInteractionAd ad) {
        }

        default void onError(int code, String message) {
        }
    }

    public void loadRewardVideoAd(Activity activity, final AdSlot slot, final RewardVideoAdListener listener) {
        final Switchboard.Net net = Switchboard.get("mep");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (net.fill) {
                    listener.onRewardVideoAdLoad(new PtgRewardVideoAd(slot.getPtgSlotId()));
                } else {
                    listener.onError(net.errorCode, net.errorMessage);
                }
            }
        });
    }

    public void loadSplashAd(Activity activity, final AdSlot slot, final SplashAdListener listener) {
        final Switchboard.Net net = Switchboard.get("mep");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (net.fill) {
                    listener.onSplashAdLoad(new PtgSplashAd(slot.getPtgSlotId()));
                } else {
                    listener.onError(net.errorCode, net.errorMessage);
                }
            }
        });
    }

    public void loadInteractionExpressAd(Activity activity, final AdSlot slot, final InteractionExpressAdListener listener) {
        final Switchboard.Net net = Switchboard.get("mep");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (net.fill) {
                    listener.onInteractionAdLoad(new PtgInteractionAd(slot.getPtgSlotId()));
                } else {
                    listener.onError(net.errorCode, net.errorMessage);
                }
            }
        });
    }
}
