package com.lannevel.union.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lannevel.adx.sdk.ConfigBackListener;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdxServer;
import standin.Switchboard;

@RunWith(RobolectricTestRunner.class)
public class AdCacheManagerLoadTest {

    private AdxServer server;

    @Before
    public void setUp() throws Exception {
        Switchboard.reset();
        System.setProperty("adx.aes.key", "0123456789abcdef");
        System.setProperty("adx.aes.iv", "fedcba9876543210");
        server = AdxServer.start(AdxServer.sampleConfig());
        final boolean[] loaded = new boolean[1];
        AdUnionTool.getAdTool().init(RuntimeEnvironment.getApplication(), server.baseUrl(), null, "oaid-1",
                "device-1", false, "test", null, false, null, true, new ConfigBackListener() {
                    @Override
                    public void onConfigLoaded() {
                        loaded[0] = true;
                    }

                    @Override
                    public void onConfigFailed(int code, String message) {
                    }
                });
        idleUntil(loaded);
        assertTrue(loaded[0]);
        // Networks that show or load need an activity on top.
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        AdCacheManager.fullScreenVideoAdCache.clear();
        AdCacheManager.interactionAdCache.clear();
        AdCacheManager.biddingInteractionAdCache.clear();
        server.stop();
    }

    private static void idleUntil(boolean[] done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done[0] && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static UnionFullScreenVideoAd fullScreenAd(final UnionAdInfo info) {
        return new UnionFullScreenVideoAd() {
            private UnionFullScreenAdInteractionListener listener;

            @Override public UnionAdInfo getAdInfo() { return info; }
            @Override public String getCacheTime() { return "1"; }
            @Override public String getCpm() { return info.getBidPrice(); }
            @Override public String getWfSort() { return "1"; }
            @Override public boolean isValid() { return true; }
            @Override public String source() { return info.getSource(); }
            @Override public void setUnionFullScreenAdInteractionListener(UnionFullScreenAdInteractionListener l) { listener = l; }
            @Override public UnionFullScreenAdInteractionListener getAdInteractionListener() { return listener; }
            @Override public void showFullScreenVideoAd(Activity activity) { }
        };
    }

    @Test
    public void cachedFullScreenAdIsServedWithoutARequest() throws Exception {
        UnionAdInfo info = new UnionAdInfo(3000, "tt-fs-3000-1");
        info.setSource("tt");
        info.setBidPrice("50");
        info.setPlayUrl("1");
        UnionFullScreenVideoAd cached = fullScreenAd(info);
        AdCacheManager.fullScreenVideoAdCache.put(3000L, new ArrayList<>(Arrays.asList(cached)));

        final UnionFullScreenVideoAd[] got = new UnionFullScreenVideoAd[1];
        final boolean[] done = new boolean[1];
        AdCacheManager.getInstance().loadFullScreenVideoAd(new UnionAdSlot.Builder().setSlotId(3000).setAdCount(1).build(),
                new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        done[0] = true;
                    }

                    @Override
                    public void onLoad(UnionFullScreenVideoAd ad) {
                        got[0] = ad;
                        done[0] = true;
                    }
                });
        idleUntil(done);

        assertSame(cached, got[0]);
        assertTrue(!AdCacheManager.fullScreenVideoAdCache.containsKey(3000L)
                || !AdCacheManager.fullScreenVideoAdCache.get(3000L).contains(cached));
    }

    @Test
    public void uncachedInterstitialIsRequestedFromTheConfiguredNetworks() throws Exception {
        for (String net : new String[]{"gdt", "ks", "ssp", "tt"}) {
            Switchboard.set(net).fill(3000);
        }
        final List<UnionInteractionAd> got = new ArrayList<>();
        final boolean[] done = new boolean[1];
        final int[] error = new int[1];
        AdCacheManager.getInstance().loadInteractionAd(new UnionAdSlot.Builder().setSlotId(4000).setAdCount(1).build(),
                new UnionInteractionAd.UnionInteractionAdListener() {
                    @Override
                    public void onError(int code, String msg) {
                        error[0] = code;
                        done[0] = true;
                    }

                    @Override
                    public void onLoad(List<UnionInteractionAd> ads) {
                        got.addAll(ads);
                        done[0] = true;
                    }
                });
        idleUntil(done);

        assertEquals(0, error[0]);
        assertEquals(1, got.size());
        assertNotNull(got.get(0).getAdInfo());
        assertTrue(Arrays.asList("gdt", "ks", "ssp", "tt").contains(got.get(0).getAdInfo().getSource()));
        assertNull(AdCacheManager.interactionAdCache.get(4000L));
    }
}
