package com.lannevel.union.sdk.cache;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lannevel.adx.sdk.ReportEngine;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AdxServer;
import standin.Switchboard;

/**
 * Job 16: a reward unit whose errors the config's error rules count is swapped for its
 * replacement once it reached the config's drop count; an error the rules leave out starts the
 * count again.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDropManagerTest {

    private AdxServer server;
    /** The TT unit each counted drop was for. */
    private final List<String> drops = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void droppingUnitIsReplacedAfterTheConfiguredCount() throws Exception {
        // Without GroMore's start no preload runs beside the loads counted here.
        String config = AdxServer.sampleConfig().replace("\"gm\": \"5100002\", ", "");
        server = SdkTestSupport.startSdk(SdkTestSupport.drawOnly(config, 2000, "tt-rw-2000-1"), new ReportEngine() {
            @Override
            public void onEvent(String eventName, Map<String, String> params) {
                if ("ad_drop_thrid".equals(eventName) && "tt".equals(params.get("source"))) {
                    drops.add(params.get("unitId"));
                }
            }
        }, null);
        Robolectric.buildActivity(Activity.class).setup();
        SdkTestSupport.idle();

        Switchboard.set("tt").fail(20001, "no fill");
        load();
        // A floor-price error is left out by the rules (ermr) and starts the count again.
        Switchboard.set("tt").fail(20001, "设置了底价");
        load();
        Switchboard.set("tt").fail(20001, "no fill");
        for (int i = 0; i < 5; i++) {
            load();
        }

        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            expected.add("tt-rw-2000-1");
        }
        expected.add("tt-rw-2000-1a");
        assertEquals(expected, drops);
    }

    private void load() throws InterruptedException {
        final List<String> done = new ArrayList<>();
        AdUnionTool.getAdTool().getAdManager().loadRewardVideoAd(new UnionAdSlot.Builder().setSlotId(2000).setAdCount(1).build(),
                new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        done.add("error");
                    }

                    @Override
                    public void onLoad(UnionRewardVideoAd ad) {
                        done.add("load");
                    }
                }, null);
        SdkTestSupport.idleUntil(() -> !done.isEmpty());
    }
}
