/*
 * Tests the waterfall preloads for splash, interstitial and banner. Each test sets per-network
 * fills and failures on Switchboard, starts the preload for a slot whose layer order is noted in a
 * comment, and then reads the ads the preload cached through cached. The splash and banner tests
 * then load the same slot and expect the ad from the cache, without a new request. setUp starts
 * the SDK on the default config with a resumed activity; tearDown stops the server.
 */
package com.lannevel.union.sdk.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.preload.BannerPreloader;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AdxServer;
import standin.Switchboard;

/**
 * The waterfall preloads ask a slot's layers in the configured order, pass a failing network on to
 * the next layer and stop at the first that fills; the host's next load is served from that cache.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterfallRulesTest {

    /**
     * Set in setUp and stopped in tearDown for every test.
     */
    private AdxServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startSdk();
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Ad count 1, so a preload that fills caches one ad.
     */
    private static UnionAdSlot slot(long slotId) {
        return new UnionAdSlot.Builder().setSlotId(slotId).setAdCount(1).build();
    }

    /** Runs the main looper until the slot's cache holds an ad, then a while longer. */
    private static <T> List<T> cached(Map<Long, List<T>> cache, long slotId) throws InterruptedException {
        // Waits up to 50 rounds until the slot's list exists and is not empty; if it never fills,
        // the copy at the end is made from a null list.
        for (int i = 0; i < 50 && (cache.get(slotId) == null || cache.get(slotId).isEmpty()); i++) {
            SdkTestSupport.idle();
            Thread.sleep(20);
        }
        // Five more rounds after the first fill give any later layer the chance to add a second
        // ad, which the size assertions would then catch.
        for (int i = 0; i < 5; i++) {
            SdkTestSupport.idle();
            Thread.sleep(20);
        }
        // Returns a copy, so later changes to the cache don't change what the test checks.
        return new ArrayList<>(cache.get(slotId));
    }

    @Test
    public void splashWaterfallSkipsTheFailingLayerAndServesTheNextFromCache() throws Exception {
        // Slot 1001: gdt, tt, ks.
        Switchboard.set("gdt").fail(5004, "no ad");
        // tt and ks both fill, so whether ks is asked at all shows whether the waterfall stops
        // after tt.
        Switchboard.set("tt").fill(2500);
        Switchboard.set("ks").fill(2000);
        AdUnionTool.getAdTool().getAdManager().preloadSplashAdWf(slot(1001), 3000);
        // One cached ad: gdt fails, tt fills, and ks is never asked.
        assertEquals(1, cached(AdCacheManager.splashAdCache, 1001).size());

        SplashJobTest.Recorder recorder = new SplashJobTest.Recorder();
        AdUnionTool.getAdTool().getAdManager().loadSplashAd(slot(1001), recorder, 3000);
        // The assertion follows the call without idling, so the cached tt ad reaches onLoad inside
        // loadSplashAd.
        assertEquals("[load tt tt-sp-1001-1]", recorder.calls.toString());
    }

    @Test
    public void interactionWaterfallAsksTheLayersInOrderUntilOneFills() throws Exception {
        // Slot 4000: gdt, ks, ssp, tt.
        Switchboard.set("gdt").fail(5004, "no ad");
        // gdt and ks both fail, so the third layer, ssp, is the first that fills.
        Switchboard.set("ks").fail(40003, "no ad");
        Switchboard.set("ssp").fill(2000);
        // tt fills too but comes after ssp, so its ad must not be in the cache.
        Switchboard.set("tt").fill(1800);
        AdUnionTool.getAdTool().getAdManager().preloadInteractionAdWf(slot(4000));

        List<String> units = new ArrayList<>();
        for (UnionInteractionAd ad : cached(AdCacheManager.interactionAdCache, 4000)) {
            units.add(ad.getAdInfo().getUnitId());
        }
        // Only ssp's unit id: the waterfall stopped at the first layer that filled.
        assertEquals("[ssp-in-4000-1]", units.toString());
    }

    @Test
    public void bannerWaterfallFallsBackAndLoadBannerAdServesFromCache() throws Exception {
        // Slot 5000: gdt, tt.
        Switchboard.set("gdt").fail(5004, "no ad");
        // gdt fails and tt fills, so tt's ad is the one cached.
        Switchboard.set("tt").fill(800);
        AdUnionTool.getAdTool().getAdManager().preloadBannerWf(slot(5000));
        // Banner preloads are cached in BannerPreloader's own map and not in AdCacheManager.
        cached(BannerPreloader.waterfallAds, 5000);

        // loadBannerAd returns the ad directly, here the tt ad the preload cached.
        UnionBannerAd ad = AdUnionTool.getAdTool().getAdManager().loadBannerAd(slot(5000));
        assertEquals("tt-bn-5000-1", ad.getAdInfo().getUnitId());
    }
}
