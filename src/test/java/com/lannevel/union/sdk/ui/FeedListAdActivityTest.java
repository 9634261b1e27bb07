/*
 * Checks that a reward request on slot 2002 is won by the preloaded feed list and opens
 * FeedListAdActivity. Each test first calls feedListReward, which preloads feed list 8000 with
 * only gdt filling, waits until it is cached, loads the reward ad and attaches a
 * RecordingListener. It then calls open, which shows that ad from the host and builds the page
 * from the Intent the host started. The events list is shared by the load listener and the
 * RecordingListener, so assertions see load errors and interaction callbacks together, in the
 * order they came.
 */
package com.lannevel.union.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.cache.FeedListStage;
import com.lannevel.union.sdk.feed.FeedRewardAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdxServer;
import standin.Switchboard;

/** Job 9: a reward request that the preloaded feed list wins opens the feed-list reward page. */
@RunWith(RobolectricTestRunner.class)
public class FeedListAdActivityTest {

    /**
     * Created fresh in setUp and stopped in tearDown, so each test talks to its own server.
     */
    private AdxServer server;
    /**
     * Plain activity the ad is shown from; its Robolectric shadow records the intents it starts,
     * which open reads back.
     */
    private Activity host;
    /**
     * Written by both the load listener and RecordingListener; the second test compares its exact
     * order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before the host is built, so the SDK has its config before any activity exists.
        server = SdkTestSupport.startSdk();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The host's reward request on slot 2002 after the feed list was preloaded. Only gdt fills:
     * the feed list (8000) gets its waterfall and bidding ads, slot 2002 (ks, mep, vv) nothing, so
     * the feed list has to beat that slot's average cpm.
     */
    private FeedRewardAd feedListReward() throws Exception {
        // Set after startSdk, because startSdk resets the Switchboard; from here only gdt fills.
        Switchboard.set("gdt").fill(5000);
        UnionAdManager manager = AdUnionTool.getAdTool().getAdManager();
        manager.preloadFeedListWf(0);
        // The reward request can only go to the feed list once it is ready, so this waits for both
        // the buffer entry and at least three cached ads for 8000.
        SdkTestSupport.idleUntil(() -> AdCacheManager.feedAdBuffer.get(8000L) != null
                && AdCacheManager.feedAdCache.get(8000L) != null && AdCacheManager.feedAdCache.get(8000L).size() >= 3);

        final List<UnionRewardVideoAd> loaded = new ArrayList<>();
        // No idle follows this call, so the assertion below holds only if a win served from the
        // cache calls onLoad before loadRewardVideoAd returns.
        manager.loadRewardVideoAd(new UnionAdSlot.Builder().setSlotId(2002).setAdCount(1).build(),
                new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                    @Override
                    public void onError(int code, String msg) {
                        // Kept in events so a failed assertion below prints the error codes.
                        events.add("error " + code);
                    }

                    @Override
                    public void onLoad(UnionRewardVideoAd ad) {
                        loaded.add(ad);
                    }
                }, null);
        assertEquals("the feed list wins: " + events, 1, loaded.size());
        // If another network had won, this cast throws ClassCastException before the source check.
        FeedRewardAd ad = (FeedRewardAd) loaded.get(0);
        assertEquals("nfp", ad.source());
        // Attached only after the load, so events from here on hold interaction callbacks only.
        ad.setUnionRewardAdInteractionListener(new RecordingListener(events));
        return ad;
    }

    /** Shows the ad from the host page and opens the page it starts. */
    private FeedListAdActivity open(FeedRewardAd ad) {
        ad.showRewardVideoAd(host);
        // getNextStartedActivity consumes the Intent, so a second call for the same show returns
        // null.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull("the feed list page is started", started);
        assertEquals(FeedListAdActivity.class.getName(), started.getComponent().getClassName());
        // Built from the started Intent, so the page receives whatever the show put into it; setup
        // takes it through create, start and resume.
        FeedListAdActivity page = Robolectric.buildActivity(FeedListAdActivity.class, started).setup().get();
        SdkTestSupport.idle();
        assertFalse("the page stays open", page.isFinishing());
        return page;
    }

    @Test
    public void feedListWinsTheRewardRequestAndOpensItsPage() throws Exception {
        FeedRewardAd ad = feedListReward();
        FeedListAdActivity page = open(ad);

        // Four ads, more than the minimum fill, on a first show: the cold (standard) page.
        assertNotNull(page.findViewById(R.id.feed_list_bottom_bar));
        LinearLayout container = page.findViewById(R.id.feed_list_container);
        // One child view per ad, so the container holds exactly the ad list's size.
        assertEquals(ad.getAdList().size(), container.getChildCount());
        TextView title = container.getChildAt(0).findViewById(R.id.title);
        // The rows are ordered by pay, so the bidding unit, not a waterfall unit, comes first.
        assertEquals("the bidding ad pays most", "gdt gdt-fl-8000-b", title.getText().toString());
        assertEquals("15", ((TextView) page.findViewById(R.id.feed_list_close_btn)).getText().toString());
    }

    /** A host that shows without a page just hears the close; a returning user gets the mature page and its reward. */
    @Test
    public void returningUserGetsTheMaturePageAndItsReward() throws Exception {
        // Six shows are counted before the load, so this ad takes the mature-page path.
        for (int i = 0; i < 6; i++) {
            FeedListStage.incrementShowCount();
        }
        FeedRewardAd ad = feedListReward();
        // With no activity nothing is started and the close comes at once; the same ad can still
        // be opened after this.
        ad.showRewardVideoAd(null);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(Arrays.asList("close"), events);

        FeedListAdActivity page = open(ad);
        assertTrue(page.findViewById(R.id.feed_list_scroll) instanceof FeedPagerScrollView);
        TextView countdown = page.findViewById(R.id.feed_mature_countdown);
        assertEquals("再逛3秒后可领奖", countdown.getText().toString());
        // Each idle moves the main looper 100 ms, so 40 of them give 4 s, enough for the countdown
        // to finish.
        for (int i = 0; i < 40; i++) {
            SdkTestSupport.idle();
        }
        assertEquals(View.GONE, countdown.getVisibility());
        page.findViewById(R.id.feed_mature_back).performClick();
        SdkTestSupport.idle();
        // The first close is from the show without a page; the page's back button then gives the
        // reward before its own close.
        assertEquals(Arrays.asList("close", "reward true", "close"), events);
        assertTrue(page.isFinishing());
    }

    /**
     * Records only show, click, close and reward; the other callbacks add nothing, so the lists
     * compared above stay exact.
     */
    private static final class RecordingListener implements UnionRewardVideoAd.UnionRewardAdInteractionListener {
        private final List<String> events;

        RecordingListener(List<String> events) {
            this.events = events;
        }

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
        }

        @Override
        public void onVideoError() {
        }

        @Override
        public void onSkippedVideo() {
        }

        @Override
        public void onWatchAgain() {
        }

        @Override
        public void onRewardVerify(boolean verify, int step, int amount, String name) {
            events.add("reward " + verify);
        }
    }
}
