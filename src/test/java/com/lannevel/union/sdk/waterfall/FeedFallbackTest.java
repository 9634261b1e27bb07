/*
 * Checks the fallbacks behind feed and interstitial loads. Each test runs after startSdk has reset
 * the Switchboard and a resumed activity exists. The first test lets only tt fill and checks that
 * the feed list waterfall passes the failing gdt layer and caches tt's ad with its layer position
 * and cpm. The second test lets nothing fill and checks that an interstitial load reports one
 * error and nothing more.
 */
package com.lannevel.union.sdk.waterfall;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.cache.AdCacheManager;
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

/** The fallbacks the feed and interstitial loads rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedFallbackTest {

    private AdxServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startSdk();
        // Built and taken to resumed but not kept, so the loads below have a foreground activity.
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The feed waterfall (feed list 8000: gdt, tt, wbl) passes a failing layer on to the next. */
    @Test
    public void feedWaterfallMovesDownToTheLayerThatFills() throws Exception {
        // After the reset only tt fills, so the first layer, gdt, fails and the waterfall has to
        // move on.
        Switchboard.set("tt").fill(1400);
        AdUnionTool.getAdTool().getAdManager().preloadFeedListWf(0);
        SdkTestSupport.idleUntil(() -> AdCacheManager.feedAdCache.get(8000L) != null
                && !AdCacheManager.feedAdCache.get(8000L).isEmpty());

        // The first cached ad is the one the waterfall settled on.
        UnionFeedAd cached = AdCacheManager.feedAdCache.get(8000L).get(0);
        assertEquals("tt-fl-8000-1", cached.getAdInfo().getUnitId());
        // Sort "2" is tt's place in the gdt, tt, wbl order.
        assertEquals("2", cached.getWfSort());
        assertEquals("16", cached.getCpm());
    }

    /** When the interstitial's one backup (InfoFlowBackupChain) fails too, the host hears one error and no more is asked. */
    @Test
    public void interstitialBackupEndsInOneErrorWhenItFailsToo() throws Exception {
        final List<String> calls = new ArrayList<>();
        // No network fills, so both the interstitial and its backup fail.
        AdUnionTool.getAdTool().getAdManager().loadInteractionAd(
                new UnionAdSlot.Builder().setSlotId(4000).setAdCount(1).build(),
                new UnionInteractionAd.UnionInteractionAdListener() {
                    @Override
                    public void onError(int code, String msg) {
                        calls.add("error " + code);
                    }

                    @Override
                    public void onLoad(List<UnionInteractionAd> ads) {
                        calls.add("load");
                    }
                });
        SdkTestSupport.idleUntil(() -> !calls.isEmpty());
        // Ten more idles give 1 s of looper time for any second callback to arrive before the list
        // is checked.
        for (int i = 0; i < 10; i++) {
            SdkTestSupport.idle();
        }
        // One error with code 20001 and no load call.
        assertEquals("[error 20001]", calls.toString());
    }
}
