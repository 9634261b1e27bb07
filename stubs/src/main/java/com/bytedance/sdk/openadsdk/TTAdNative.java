// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import standin.Switchboard;

public class TTAdNative {
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface DrawFeedAdListener {
        void onError(int code, String message);

        void onDrawFeedAdLoad(List<TTDrawFeedAd> ads);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    private interface Failure {
        void fail(int code, String message);
    }

    /**
     * Records the request ("load unit") and answers on the main looper from the switchboard: a
     * fill, or the error it was set to.
     */
    private static void answer(AdSlot slot, Failure failure, Consumer<Switchboard.Net> fill) {
        Switchboard.record(slot.network(), "load " + slot.getCodeId());
        final Switchboard.Net net = Switchboard.get(slot.network());
        // The answer comes from the switchboard, not a server, so a load fails only when its entry
        // is set to no fill.
        Switchboard.post(() -> {
            if (net.fill) {
                fill.accept(net);
            } else {
                failure.fail(net.errorCode, net.errorMessage);
            }
        });
    }

    private static <T> List<T> ads(AdSlot slot, Supplier<T> ad) {
        List<T> ads = new ArrayList<>();
        // A fill always holds exactly the slot's count of ads, where the SDK may return fewer than
        // asked.
        for (int i = 0; i < slot.count(); i++) {
            ads.add(ad.get());
        }
        return ads;
    }

    public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
        answer(slot, listener::onError, net -> listener.onFeedAdLoad(ads(slot, () -> new TTFeedAd(slot, net, context))));
    }

    public void loadDrawFeedAd(AdSlot slot, DrawFeedAdListener listener) {
        answer(slot, listener::onError, net -> listener.onDrawFeedAdLoad(ads(slot, () -> new TTDrawFeedAd(slot, net, context))));
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        answer(slot, listener::onError, net -> listener.onNativeExpressAdLoad(ads(slot, () -> new TTNativeExpressAd(slot, net, context))));
    }

    public void loadExpressDrawFeedAd(AdSlot slot, NativeExpressAdListener listener) {
        loadNativeExpressAd(slot, listener);
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadNativeExpressAd(slot, listener);
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        answer(slot, listener::onError, net -> {
            TTRewardVideoAd ad = new TTRewardVideoAd(slot, net, context);
            listener.onRewardVideoAdLoad(ad);
            // Both cached callbacks follow the load at once, since no video is downloaded here.
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        answer(slot, listener::onError, net -> {
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd(slot, net, context);
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    /** The stand-in answers at once, well within any timeout. */
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeoutMs) {
        answer(slot, (code, message) -> listener.onSplashLoadFail(new CSJAdError(code, message)), net -> {
            CSJSplashAd ad = new CSJSplashAd(slot, net, context);
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }
}
