/*
 * Checks two cache rules through UnionAdManager. First, ads past their valid time leave the reward
 * and interstitial caches, and the cpm lookups then answer -2. Second, isReady for feed slot 8000
 * compares the cached feed ad's cpm, scaled by the slot's rc, with the best cached reward cpm.
 * cacheReward saves a GDT reward ad through AdCacheManager.saveRewardVideoAd with a chosen cpm and
 * valid time. The interstitial and feed ads are put straight into their maps. tearDown clears the
 * three static caches these tests write to.
 */
package com.lannevel.union.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.feed.InteractionAdImpl;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import com.lannevel.union.sdk.jobs.VideoJobs;
import com.lannevel.union.sdk.ui.SdkTestSupport;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import standin.AdxServer;

/** Cache rules: expiry and isReady's feed-versus-reward check. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    private AdxServer server;
    private Activity host;
    private UnionAdManager manager;

    @Before
    public void setUp() throws Exception {
        server = VideoJobs.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager = AdUnionTool.getAdTool().getAdManager();
    }

    @After
    public void tearDown() {
        AdCacheManager.rewardVideoAdCache.clear();
        AdCacheManager.feedAdCache.clear();
        AdCacheManager.interactionAdCache.clear();
        server.stop();
    }

    /**
     * The second test passes a validMs of 0, and those ads still count as cached rewards for
     * isReady.
     */
    static void cacheReward(long slotId, String cpm, long validMs) {
        UnionAdInfo info = new UnionAdInfo(slotId, "gdt-rw-" + slotId + "-1");
        info.setSource("gdt");
        info.setBidPrice(cpm);
        info.setPlayUrl("1");
        info.setValidTime(validMs);
        AdCacheManager.saveRewardVideoAd(slotId, new RewardVideoAdImpl(info, "gdt"));
    }

    @Test
    public void expiredAdsLeaveTheCache() throws Exception {
        cacheReward(2001, "100", 300);
        UnionAdInfo info = new UnionAdInfo(4000L, "gdt-in-4000-1");
        info.setSource("gdt");
        info.setBidPrice("30");
        info.setValidTime(300);
        // The wrapped GDT interstitial is null. Only the ad info set next is read by the cpm
        // lookup.
        InteractionAdImpl interstitial = new InteractionAdImpl((UnifiedInterstitialAD) null, "gdt");
        interstitial.setAdInfo(info);
        AdCacheManager.interactionAdCache.put(4000L, new ArrayList<UnionInteractionAd>(Arrays.asList(interstitial)));
        // While both ads are valid, each lookup returns the ad's cpm.
        assertEquals(100.0, manager.getHCpmFromCacheReward(2001), 0);
        assertEquals(30.0, manager.getHCpmFromCacheInsert(4000), 0);

        // 400 ms outlasts the 300 ms valid time of both ads.
        Thread.sleep(400);

        // -2: there was a cached ad, but none is valid any more.
        assertEquals(-2.0, manager.getHCpmFromCacheReward(2001), 0);
        assertEquals(-2.0, manager.getHCpmFromCacheInsert(4000), 0);
        // The expired entries are removed from the lists, but the slot keys stay mapped to empty
        // lists.
        assertTrue(AdCacheManager.rewardVideoAdCache.get(2001L).isEmpty());
        assertTrue(AdCacheManager.interactionAdCache.get(4000L).isEmpty());
    }

    @Test
    public void feedIsReadyWhenItsCpmTimesRcReachesTheBestReward() {
        // With no feed ad cached for slot 8000, isReady is false.
        assertFalse("nothing cached", manager.isReady(8000));

        // Slot 8000: rc 1.3, so a feed ad at 20 stands for 26.
        UnionAdInfo info = new UnionAdInfo(8000L, "gdt-fl-8000-1");
        info.setSource("gdt");
        info.setBidPrice("20");
        UnionFeedAd feed = new UnionFeedAdImpl(SdkTestSupport.loadGdtNativeAds(host, "gdt-fl-8000-1", 1, 2000).get(0),
                info, new UnionAdSlot.Builder().setSlotId(8000).build());
        AdCacheManager.feedAdCache.put(8000L, new ArrayList<>(Arrays.asList(feed)));
        assertTrue("no reward cached: against the slot's no-reward cpm", manager.isReady(8000));

        cacheReward(2001, "25", 0);
        // The feed's 20 x 1.3 = 26 reaches slot 2001's reward at 25.
        assertTrue("26 >= 25", manager.isReady(8000));
        cacheReward(2002, "30", 0);
        // A reward at 30 on another slot, 2002, raises the best reward to 30, so the feed's 26 no
        // longer reaches it.
        assertFalse("26 < 30", manager.isReady(8000));
    }
}
