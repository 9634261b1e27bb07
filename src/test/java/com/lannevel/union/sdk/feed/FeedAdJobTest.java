/*
 * Follows one feed ad from load to task reward. The SDK starts with slot 6000 passed through
 * drawOnly with gdt-fd-6000-1. The host loads through loadFeedAd with a browse task on the slot,
 * attaches the view, renders it, and clicks it twice. The task listener gets a result each time a
 * browse ends: first "not completed", when the host comes back after 2 s with 3000 ms left, then
 * completed, once the full time passes.
 */
package com.lannevel.union.sdk.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdxServer;
import standin.Switchboard;

/** Job 7: a feed ad loaded by the host shows in its list, is clicked and pays its browse task once it was seen long enough. */
@RunWith(RobolectricTestRunner.class)
public class FeedAdJobTest {

    private AdxServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startSdk(SdkTestSupport.drawOnly(AdxServer.sampleConfig(), 6000, "gdt-fd-6000-1"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void feedAdShowsIsClickedAndPaysItsTask() throws Exception {
        ActivityController<Activity> hostPage = Robolectric.buildActivity(Activity.class).setup();
        Activity host = hostPage.get();
        // Slot 6000 draws its gdt self-render layer (st 1, cpm 20).
        Switchboard.set("gdt").fill(2000);
        // setTaskMinRewardViewDurationMs is given 5, and both the card text and the 3000 ms
        // remainder below treat it as 5 seconds.
        UnionAdSlot slot = new UnionAdSlot.Builder().setSlotId(6000).setAdCount(1)
                .setTaskMinRewardViewDurationMs(5).setTaskRewardValue("0.3元").build();
        final List<UnionFeedAd> loaded = new ArrayList<>();
        AdUnionTool.getAdTool().getAdManager().loadFeedAd(slot, new UnionFeedAd.UnionFeedAdListener() {
            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onLoad(List<UnionFeedAd> ads) {
                loaded.addAll(ads);
            }
        });
        SdkTestSupport.idleUntil(() -> !loaded.isEmpty());
        UnionFeedAd ad = loaded.get(0);
        assertEquals("gdt-fd-6000-1", ad.getAdInfo().getUnitId());
        // getCpm returns the layer's cpm as a string, which the completed result repeats later.
        assertEquals("the layer's cpm", "20", ad.getCpm());

        final List<String> events = new ArrayList<>();
        ad.setInteractionListener(new UnionFeedAd.InteractionListener() {
            @Override
            public void onAdShow(View view) {
                events.add("show");
            }

            @Override
            public void onAdClick(View view) {
                events.add("click");
            }

            @Override
            public void onWatchVideoClick(View view) {
            }
        });
        final List<String> rewards = new ArrayList<>();
        // Results that are not completed get a "not " prefix, so one list keeps both kinds in
        // order.
        ad.setTaskRewardListener(new UnionFeedAd.TaskRewardListener() {
            @Override
            public void onTaskRewardCompleted(String resultJson) {
                rewards.add(resultJson);
            }

            @Override
            public void onTaskRewardNotCompleted(String resultJson) {
                rewards.add("not " + resultJson);
            }
        });
        // The view is attached to the content before render, and the single idle after render must
        // yield exactly one show.
        View view = ad.getFeedAdView();
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(view);
        ad.render();
        SdkTestSupport.idle();
        assertEquals(Arrays.asList("show"), events);
        // The card's action asks for the task the host set on the slot.
        assertEquals("浏览5秒可获取最高0.3元红包奖励", ((TextView) view.findViewById(R.id.action)).getText().toString());

        // Clicked, the user leaves for the landing page and comes back after 2 of the 5 s.
        assertTrue(ad.performAdClick());
        assertEquals(Arrays.asList("show", "click"), events);
        // Coming back after 2 s ends the browse early: 5 s minus 2 s leaves the 3000 ms reported.
        // The 5 s idle after the return adds no second result.
        hostPage.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        hostPage.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, rewards.size());
        assertTrue(rewards.get(0), rewards.get(0).startsWith("not "));
        // substring(4) drops the "not " prefix the listener added, leaving the JSON.
        assertEquals(3000, new JSONObject(rewards.get(0).substring(4)).getLong("remainingMs"));

        // Clicked again, the user stays the full 5 s.
        assertTrue(ad.performAdClick());
        // With the host left running, the full 5 s pass. The completed result carries taskAction 3
        // and the unit and cpm the ad was loaded with.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, rewards.size());
        JSONObject result = new JSONObject(rewards.get(1));
        assertEquals("3", result.getString("taskAction"));
        assertEquals("gdt-fd-6000-1", result.getString("unitId"));
        assertEquals("20", result.getString("cpm"));
    }
}
