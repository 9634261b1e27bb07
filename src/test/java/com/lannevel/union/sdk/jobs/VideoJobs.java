package com.lannevel.union.sdk.jobs;

import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import java.util.ArrayList;
import java.util.List;

import standin.AdxServer;

/** What the reward, full-screen, bidding and cache job tests share. */
public final class VideoJobs {

    private VideoJobs() {
    }

    /**
     * Starts the SDK on the sample config without the GroMore app id: GroMore's start preloads
     * every slot on its own, whatever the host's preloadByManual, and would race the switchboard.
     */
    public static AdxServer start() throws Exception {
        return SdkTestSupport.startSdk(config());
    }

    /** The sample config without the GroMore app id. */
    public static String config() throws Exception {
        return AdxServer.sampleConfig().replace("\"gm\": \"5100002\", ", "");
    }

    /** Runs the main looper (and the networks' threads) until calls has size entries, at most 2.5 s. */
    public static void idleUntil(List<String> calls, int size) throws InterruptedException {
        for (int i = 0; i < 50 && calls.size() < size; i++) {
            SdkTestSupport.idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for about 2 s of its clock, for preloads. */
    public static void idleAWhile() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            SdkTestSupport.idle();
            Thread.sleep(20);
        }
    }

    /** Records a reward video's load and show callbacks. */
    public static final class Recorder implements UnionRewardVideoAd.UnionRewardVideoAdListener,
            UnionRewardVideoAd.UnionRewardAdInteractionListener {
        public final List<String> calls = new ArrayList<>();
        public UnionRewardVideoAd ad;

        @Override public void onError(int code, String message) { calls.add("error " + code); }
        @Override public void onLoad(UnionRewardVideoAd ad) {
            this.ad = ad;
            calls.add("load " + ad.source() + " " + ad.getAdInfo().getUnitId());
        }
        @Override public void onAdShow() { calls.add("show"); }
        @Override public void onAdVideoBarClick() { calls.add("click"); }
        @Override public void onAdClose() { calls.add("close"); }
        @Override public void onVideoComplete() { calls.add("complete"); }
        @Override public void onVideoError() { calls.add("video error"); }
        @Override public void onSkippedVideo() { calls.add("skip"); }
        @Override public void onWatchAgain() { calls.add("again"); }
        @Override public void onRewardVerify(boolean verify, int step, int amount, String name) {
            calls.add("reward " + verify);
        }
    }
}
