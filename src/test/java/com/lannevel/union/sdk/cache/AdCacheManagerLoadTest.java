/*
 * Checks that a full-screen video load for slot 3000 is answered from AdCacheManager when an ad
 * was preloaded. tt fills at 4000, and preLoadWfVideoAd puts its ad into fullScreenVideoAdCache.
 * loadFullScreenVideoAd must then return that same object, without a second tt load, and take it
 * out of the cache. setUp starts the server through VideoJobs.
 */
package com.lannevel.union.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.jobs.VideoJobs;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.AdxServer;
import standin.Switchboard;

/** The cached branch of a full-screen load (the uncached one is the job tests' path). */
@RunWith(RobolectricTestRunner.class)
public class AdCacheManagerLoadTest {

    private AdxServer server;

    @Before
    public void setUp() throws Exception {
        server = VideoJobs.start();
        // Networks that show or load need an activity on top.
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void preloadedFullScreenAdIsServedWithoutARequest() throws Exception {
        // Slot 3000's waterfall starts with tt, the only network that fills.
        Switchboard.set("tt").fill(4000);
        UnionAdManager manager = AdUnionTool.getAdTool().getAdManager();
        // Preloads only slot 3000.
        manager.preLoadWfVideoAd(0, Collections.singletonList(3000L), false);
        // Gives the preload's callbacks time to put the ad into the cache before it is read.
        VideoJobs.idleAWhile();
        // The cache is keyed by Long, hence 3000L. get(0) throws if the preload cached nothing.
        UnionFullScreenVideoAd preloaded = AdCacheManager.fullScreenVideoAdCache.get(3000L).get(0);

        final UnionFullScreenVideoAd[] got = new UnionFullScreenVideoAd[1];
        manager.loadFullScreenVideoAd(new UnionAdSlot.Builder().setSlotId(3000).setAdCount(1).build(),
                new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                    }

                    @Override
                    public void onLoad(UnionFullScreenVideoAd ad) {
                        got[0] = ad;
                    }
                });
        SdkTestSupport.idleUntil(() -> got[0] != null);

        // assertSame requires the very instance that was preloaded, not merely an equal ad.
        assertSame(preloaded, got[0]);
        // Counts the Switchboard's load events for the tt unit. A second request from the load
        // would make the count 2.
        assertEquals("tt was asked once, by the preload", 1,
                Collections.frequency(Switchboard.events(), "tt:load tt-fs-3000-1"));
        // The served ad is taken out of the cache, so it cannot be served again.
        assertTrue(!AdCacheManager.fullScreenVideoAdCache.get(3000L).contains(preloaded));
    }
}
