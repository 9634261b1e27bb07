// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import standin.Switchboard;

public class KsLoadManager {
    KsLoadManager() {
    }

    public interface SplashScreenAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onSplashScreenAdLoad(KsSplashScreenAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRewardVideoResult(List<KsRewardVideoAd> ads);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> ads);
    }

    public interface InterstitialAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onInterstitialAdLoad(List<KsInterstitialAd> ads);
    }

    public interface FeedAdListener {
        void onError(int code, String msg);

        void onFeedAdLoad(List<KsFeedAd> ads);
    }

    public interface NativeAdListener {
        void onError(int code, String msg);

        void onNativeAdLoad(List<KsNativeAd> ads);
    }

    public interface DrawAdListener {
        void onError(int code, String msg);

        void onDrawAdLoad(List<KsDrawAd> ads);
    }

    private interface Failure {
        void fail(int code, String msg);
    }

    /** Answers on the main looper from the switchboard: the scene's ads, or the error it was set to. */
    private static <T> void answer(KsScene scene, Failure failure, Function<Switchboard.Net, T> make, Consumer<List<T>> fill) {
        final Switchboard.Net net = Switchboard.get("ks");
        Switchboard.post(() -> {
            if (!net.fill) {
                failure.fail(net.errorCode, net.errorMessage);
                return;
            }
            List<T> ads = new ArrayList<>();
            // This always yields exactly scene.count() ads, all built from the one switchboard
            // state read when the load was called, whereas a real load may return fewer.
            for (int i = 0; i < scene.count(); i++) {
                ads.add(make.apply(net));
            }
            fill.accept(ads);
        });
    }

    public void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener) {
        answer(scene, listener::onError, net -> new KsSplashScreenAd(scene, net), ads -> {
            // This reports one ad and hands over only the first, whatever count the scene asked
            // for.
            listener.onRequestResult(1);
            listener.onSplashScreenAdLoad(ads.get(0));
        });
    }

    public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener listener) {
        answer(scene, listener::onError, net -> new KsRewardVideoAd(scene, net), ads -> {
            listener.onRewardVideoResult(ads);
            listener.onRewardVideoAdLoad(ads);
        });
    }

    public void loadInterstitialAd(KsScene scene, InterstitialAdListener listener) {
        answer(scene, listener::onError, net -> new KsInterstitialAd(scene, net), ads -> {
            listener.onRequestResult(ads.size());
            listener.onInterstitialAdLoad(ads);
        });
    }

    public void loadConfigFeedAd(KsScene scene, FeedAdListener listener) {
        answer(scene, listener::onError, net -> new KsFeedAd(scene, net), listener::onFeedAdLoad);
    }

    public void loadNativeAd(KsScene scene, NativeAdListener listener) {
        answer(scene, listener::onError, net -> new KsNativeAd(scene, net), listener::onNativeAdLoad);
    }

    public void loadDrawAd(KsScene scene, DrawAdListener listener) {
        answer(scene, listener::onError, net -> new KsDrawAd(scene, net), listener::onDrawAdLoad);
    }
}
