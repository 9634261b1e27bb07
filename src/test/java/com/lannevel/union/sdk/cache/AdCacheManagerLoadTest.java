package com.lannevel.union.sdk.cache;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import standin.AdxServer;

/** The cached branch of a load (the uncached one is the job tests' path). */
@RunWith(RobolectricTestRunner.class)
public class AdCacheManagerLoadTest {

    private AdxServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startSdk();
        // Networks that show or load need an activity on top.
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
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
        SdkTestSupport.idleUntil(() -> done[0]);

        assertSame(cached, got[0]);
        assertTrue(!AdCacheManager.fullScreenVideoAdCache.containsKey(3000L)
                || !AdCacheManager.fullScreenVideoAdCache.get(3000L).contains(cached));
    }
}
