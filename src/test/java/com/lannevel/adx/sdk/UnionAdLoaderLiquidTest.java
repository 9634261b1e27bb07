/*
 * Drives UnionAdLoader.loadLiquidRewardVideoAd against AdxServer after SdkTestSupport has started
 * the SDK, recording every listener and backup callback as a string in events. In one test the
 * answer for the slot hands the load to another network. The other test loads a real ad, checks
 * the request that reached the server, then shows the ad, clicks it, lets it play and closes it.
 * The asserted event lists fix both which callbacks run and their order.
 */
package com.lannevel.adx.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ads.UnionAdLoader;
import com.lannevel.union.sdk.ui.SdkTestSupport;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AdxServer;

/** Own-ADX reward answers through UnionAdLoader.loadLiquidRewardVideoAd. */
@RunWith(RobolectricTestRunner.class)
public class UnionAdLoaderLiquidTest {

    private AdxServer server;
    /**
     * A CopyOnWriteArrayList lets the polling loop read the size and contents while callbacks
     * append.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The SDK's start, as the host makes it: reward counting reads the union tool's context.
        server = SdkTestSupport.startSdk();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void placeholderPayloadHandsTheSlotToTheNamedNetwork() {
        UnionAdSlot slot = new UnionAdSlot.Builder().setSlotId(2001).setAdCount(1).build();
        UnionAdLoader.loadLiquidRewardVideoAd(slot, "adx", listener(), backup(), "", false);
        // Waits for the first event; the exact list asserted next shows that nothing else had
        // arrived by then.
        waitForEvents(1);

        // Slot 2001 must produce no load and no error, only one backup event naming __sdk__gdt and
        // unit gdt-rw-2001-1.
        assertEquals("[backup event __sdk__gdt gdt-rw-2001-1]", events.toString());
    }

    @Test
    public void realAdIsLoadedShownAndRewarded() throws Exception {
        // Filled by onLoad so that the test can show the ad it received.
        final UnionRewardVideoAd[] loaded = new UnionRewardVideoAd[1];
        UnionAdSlot slot = new UnionAdSlot.Builder().setSlotId(2000).setAdCount(1).build();
        UnionAdLoader.loadLiquidRewardVideoAd(slot, "adx", new UnionRewardVideoAd.UnionRewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }

            @Override
            public void onLoad(UnionRewardVideoAd ad) {
                loaded[0] = ad;
                events.add("load " + ad.getId());
            }
        }, backup(), "", false);
        // The load reaches the listener first and the backup callback is reset after it; both must
        // arrive before the checks.
        waitForEvents(2);
        assertEquals("[load adx-rw-2000-1, backup reset]", events.toString());
        // The last ad request the server recorded must name the reward type, slot 2000, the adx
        // source and the SDK's device id.
        JSONObject request = new JSONObject(server.adRequests.get(server.adRequests.size() - 1));
        assertEquals("reward 2000 adx device-1", request.getString("ad_type") + " " + request.getLong("slot_id")
                + " " + request.getString("source") + " " + request.getString("device_id"));
        // Cleared so that the show-phase checks see only interaction callbacks.
        events.clear();

        // Every interaction callback is recorded, so the asserted lists also prove that none of
        // the other callbacks fired.
        loaded[0].setUnionRewardAdInteractionListener(new UnionRewardVideoAd.UnionRewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                events.add("show");
            }

            @Override
            public void onAdVideoBarClick() {
                events.add("click");
            }

            @Override
            public void onAdClose() {
                events.add("close");
            }

            @Override
            public void onVideoComplete() {
                events.add("complete");
            }

            @Override
            public void onVideoError() {
                events.add("video error");
            }

            @Override
            public void onSkippedVideo() {
                events.add("skipped");
            }

            @Override
            public void onWatchAgain() {
                events.add("again");
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int step, int rewardAmount, String rewardName) {
                events.add("reward " + rewardVerify);
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Showing must report onAdShow once the looper has been idled, before any click or
        // playback.
        loaded[0].showRewardVideoAd(activity);
        SdkTestSupport.idle();
        assertEquals("[show]", events.toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The ad's view is taken to be the first child of the activity's content frame.
        View overlay = content.getChildAt(0);
        overlay.performClick();
        // 160 idle rounds give playback time to finish. The click, the completion and a verified
        // reward must then appear in that order.
        for (int i = 0; i < 160; i++) {
            SdkTestSupport.idle();
        }
        assertEquals("[show, click, complete, reward true]", events.toString());

        ArrayList<View> close = new ArrayList<>();
        // The close control is found by its label text inside the ad view and then clicked.
        overlay.findViewsWithText(close, "关闭", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        SdkTestSupport.idle();
        assertEquals("[show, click, complete, reward true, close]", events.toString());
        // Closing must report onAdClose and leave the content frame empty.
        assertEquals(0, content.getChildCount());
    }

    /**
     * Listener for the placeholder test, recording load and error only.
     */
    private UnionRewardVideoAd.UnionRewardVideoAdListener listener() {
        return new UnionRewardVideoAd.UnionRewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }

            @Override
            public void onLoad(UnionRewardVideoAd ad) {
                events.add("load " + ad.getId());
            }
        };
    }

    /**
     * Records each backup callback; isBackupExhausted and onLoadError both return false.
     */
    private RewardBackupCallback backup() {
        return new RewardBackupCallback() {
            @Override
            public void onSdkFailed(String sdk) {
                events.add("backup failed " + sdk);
            }

            @Override
            public void setBackupList(List<String> sdks, UnionRewardVideoAd rewardVideoAd) {
                events.add("backup list " + sdks);
            }

            @Override
            public boolean isBackupExhausted() {
                return false;
            }

            @Override
            public boolean onLoadError(int code, String msg) {
                events.add("backup error " + code);
                return false;
            }

            @Override
            public void onAdLoaded(Object unionAd) {
                events.add("backup loaded");
            }

            @Override
            public void onReset() {
                events.add("backup reset");
            }

            @Override
            public void onConfigSdkFailed(String sdk) {
                events.add("backup config failed " + sdk);
            }

            @Override
            public void onAdEvent(String sdk, String adSlotId) {
                events.add("backup event " + sdk + " " + adSlotId);
            }
        };
    }

    /**
     * Returns without failing on timeout, so a missing event shows up in the assertion that
     * follows.
     */
    private void waitForEvents(int count) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (events.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
