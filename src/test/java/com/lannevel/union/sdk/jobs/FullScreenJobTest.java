/*
 * Tests full-screen video loads through the SDK's ad manager under Robolectric, from the load
 * callback to the page the ad opens. setUp starts the SDK on VideoJobs.config() narrowed by
 * SdkTestSupport.drawOnly so that slot 2000 draws its "tt-fs-2000-2" layer, and passes a report
 * callback that fills reports; tearDown stops the server again. Each test sets Switchboard's fill
 * or failure for a network before it loads. The Recorder is both load and interaction listener, so
 * one string list holds a test's whole callback order and is compared as a single value.
 */
package com.lannevel.union.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.ui.NativeFeedAdActivity;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.AdxServer;
import standin.Switchboard;

/** Job 4: a full-screen video of a native format is loaded, shown on NativeFeedAdActivity and counts down. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenJobTest {

    private AdxServer server;
    private Activity host;
    /**
     * Written only by the report callback in setUp; JUnit builds a new instance per test, so each
     * test starts with an empty list.
     */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Slot 2000 draws its tt full-screen layer (cpm 45, third in the waterfall).
        server = SdkTestSupport.startSdk(SdkTestSupport.drawOnly(VideoJobs.config(), 2000, "tt-fs-2000-2"),
                (name, params) -> {
                    // Only ad_slot and ad_error events are kept, so the final assertion compares
                    // an exact list; an ad_slot entry reads "slot cpm wf_sort", for example "2000
                    // 45 3".
                    if ("ad_slot".equals(name)) {
                        reports.add(params.get("slot_id") + " " + params.get("cpm") + " " + params.get("wf_sort"));
                    } else if ("ad_error".equals(name)) {
                        reports.add("error " + params.get("source") + " " + params.get("error_code"));
                    }
                }, null);
        // The host is the activity passed to showFullScreenVideoAd, and its shadow is what reports
        // the intent the ad starts.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Keeps the loaded ad so a test can show it after the load, and records every callback as a
     * short word.
     */
    static final class Recorder implements UnionFullScreenVideoAd.UnionFullScreenVideoAdListener,
            UnionFullScreenVideoAd.UnionFullScreenAdInteractionListener {
        final List<String> calls = new ArrayList<>();
        UnionFullScreenVideoAd ad;

        @Override public void onError(int code, String message) { calls.add("error " + code); }
        @Override public void onLoad(UnionFullScreenVideoAd ad) {
            this.ad = ad;
            // For example "load gdt gdt-nfs-3001-1": the network that filled and the unit id of
            // the layer it filled.
            calls.add("load " + ad.source() + " " + ad.getAdInfo().getUnitId());
        }
        @Override public void onAdShow() { calls.add("show"); }
        @Override public void onAdVideoBarClick() { calls.add("click"); }
        @Override public void onAdClose() { calls.add("close"); }
        @Override public void onVideoComplete() { calls.add("complete"); }
        @Override public void onVideoError() { calls.add("video error"); }
        @Override public void onWatchAgain() { calls.add("again"); }
        @Override public void onSkippedVideo() { calls.add("skip"); }
        @Override public void onRewardVerify(boolean verify, int amount, String name) { calls.add("reward " + verify); }
    }

    @Test
    public void nativeFullScreenAdIsShownOnTheSdkPage() throws Exception {
        // Slot 3001's one layer is a GDT self-render ("nfrw") video.
        Switchboard.set("gdt").fill(3000);

        Recorder recorder = new Recorder();
        AdUnionTool.getAdTool().getAdManager().loadFullScreenVideoAd(
                new UnionAdSlot.Builder().setSlotId(3001).setAdCount(1).build(), recorder);
        // Waits for the first callback, for at most 50 rounds of idling and 20 ms sleeps.
        VideoJobs.idleUntil(recorder.calls, 1);
        assertEquals("[load gdt gdt-nfs-3001-1]", recorder.calls.toString());

        // The listener is set before showing, so the "show" callback lands in the same list as the
        // load.
        recorder.ad.setUnionFullScreenAdInteractionListener(recorder);
        recorder.ad.showFullScreenVideoAd(host);
        // Robolectric records the started activity instead of launching it, so the page is built
        // from this intent by hand.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull("the ad opens the SDK's page", started);
        assertEquals(NativeFeedAdActivity.class.getName(), started.getComponent().getClassName());
        NativeFeedAdActivity page = Robolectric.buildActivity(NativeFeedAdActivity.class, started).setup().get();
        // Lets the page bind the ad's card and start its countdown before the views are read.
        SdkTestSupport.idle();

        FrameLayout container = page.findViewById(R.id.native_ad_container);
        assertEquals("the ad's card is on the page", 1, container.getChildCount());
        assertEquals("gdt gdt-nfs-3001-1", ((TextView) container.findViewById(R.id.title)).getText().toString());
        assertEquals("[load gdt gdt-nfs-3001-1, show]", recorder.calls.toString());
        TextView skip = page.findViewById(R.id.tv_countdown_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Accepts any whole seconds followed by "s | " and the skip text, for example "5s | " plus
        // that text.
        assertTrue("countdown: " + skip.getText(), skip.getText().toString().matches("\\d+s \\| 跳过"));
    }

    @Test
    public void fullScreenLayerOfARewardLoadGoesToTheFullScreenListener() throws Exception {
        Switchboard.set("tt").fill(4500);

        VideoJobs.Recorder reward = new VideoJobs.Recorder();
        Recorder fullScreen = new Recorder();
        AdUnionTool.getAdTool().getAdManager().loadRewardVideoAd(
                new UnionAdSlot.Builder().setSlotId(2000).setAdCount(1).build(), reward, fullScreen);
        VideoJobs.idleUntil(fullScreen.calls, 1);

        assertEquals("[load tt tt-fs-2000-2]", fullScreen.calls.toString());
        // The reward listener gets no call at all, not even an error.
        assertEquals("[]", reward.calls.toString());
        // The drawn layer's values are on the slot when it is reported, and the fill reports no error.
        assertEquals("[2000 45 3]", reports.toString());
    }
}
