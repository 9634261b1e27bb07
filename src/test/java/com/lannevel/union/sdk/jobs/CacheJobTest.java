/*
 * Checks the reward-video cache that preLoadWfVideoAd fills, reading it back through
 * AdCacheManager's static lists and the manager. In the first test, tt fails and gdt fills during
 * the preload. gdt is then set to fail, so the later loadRewardVideoAd can only succeed with the
 * very ad taken from the cache, and that ad leaves the cache. The second test preloads slot 2002
 * and checks which list each of its two vv units lands in.
 */
package com.lannevel.union.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.cache.AdCacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import standin.AdxServer;
import standin.Switchboard;

/** Job 11: the host's preload fills the cache down the waterfall, and the load is served from it. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobTest {

    private AdxServer server;

    @Before
    public void setUp() throws Exception {
        server = VideoJobs.start();
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void preloadedRewardIsServedFromTheCache() throws Exception {
        // Slot 2001's waterfall: tt (cpm 120), then gdt (cpm 100).
        Switchboard.set("tt").fail(40001, "tt down");
        Switchboard.set("gdt").fill(5000);
        UnionAdManager manager = AdUnionTool.getAdTool().getAdManager();
        manager.preLoadWfVideoAd(0, Collections.singletonList(2001L), false);
        // The idle gives the preload time to try tt, see it fail, and move on to gdt.
        VideoJobs.idleAWhile();

        List<UnionRewardVideoAd> cached = AdCacheManager.rewardVideoAdCache.get(2001L);
        assertEquals(1, cached.size());
        UnionRewardVideoAd preloaded = cached.get(0);
        assertEquals("gdt-rw-2001-1", preloaded.getAdInfo().getUnitId());
        // The manager reports 100, gdt's cpm, rather than tt's 120, since only gdt's ad was
        // cached.
        assertEquals(100.0, manager.getHCpmFromCacheReward(2001), 0);

        // A live request would fail now.
        Switchboard.set("gdt").fail(5004, "no ad");
        VideoJobs.Recorder recorder = new VideoJobs.Recorder();
        manager.loadRewardVideoAd(new UnionAdSlot.Builder().setSlotId(2001).setAdCount(1).build(), recorder, null);
        VideoJobs.idleUntil(recorder.calls, 1);

        assertEquals("[load gdt gdt-rw-2001-1]", recorder.calls.toString());
        // assertSame shows that the load returned the exact cached instance, not a new ad for the
        // same unit.
        assertSame(preloaded, recorder.ad);
        assertTrue("the shown ad left the cache", AdCacheManager.rewardVideoAdCache.get(2001L).isEmpty());
    }

    @Test
    public void multiTargetAdsKeepTheirOwnUnits() throws Exception {
        // Slot 2002's dso: vv-rw-2002-d1 (reward), then vv-fs-2002-d2 (full screen).
        Switchboard.set("vv").fill(2500);
        AdUnionTool.getAdTool().getAdManager().preLoadWfVideoAd(0, Collections.singletonList(2002L), false);
        VideoJobs.idleAWhile();

        // Only the first entry of each list is checked.
        assertEquals("vv-rw-2002-d1", AdCacheManager.multiRewardVideoAdList.get(0).getAdInfo().getUnitId());
        assertEquals("vv-fs-2002-d2", AdCacheManager.fullScreenVideoAdList.get(0).getAdInfo().getUnitId());
    }
}
