/*
 * Checks that an ad's title, button text and source type are read by reflection with the field
 * names in the config's rfx object, and with those in rfx2 where an rfx name is absent on the ad.
 * config builds that JSON on the sample config, passed through SdkTestSupport.drawOnly for slot
 * 2000 and for slot 3000 with one tt unit id each. The test starts the SDK with that config and
 * makes tt fill. It then loads a reward ad and a full-screen ad and checks what each one's
 * UnionAdInfo reports.
 */
package com.lannevel.union.sdk.feed;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.AdxServer;
import standin.Switchboard;

/**
 * Job 17: details a TT ad keeps only inside are read by reflection with the field names of the
 * config's rfx; where those miss, the second set (rfx2) is tried.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFallbackHelperTest {

    private AdxServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The sample config with rfx naming the reward ad's material field (one class up) and a field
     * the full-screen ad lacks, and rfx2 naming the full-screen ad's.
     */
    private static String config() throws Exception {
        // The cn object pairs the te and dc keys with the field names title and buttonText. rfx
        // and rfx2 share it, so both readings look up the title and button under the same names.
        JSONObject cn = new JSONObject().put("te", "title").put("dc", "buttonText");
        JSONObject rfx = new JSONObject().put("sh", true).put("tt", new JSONObject().put("cn", cn)
                .put("rd", new JSONObject().put("oj", "material").put("oj_l", 1))
                .put("fl", new JSONObject().put("oj", "noSuchField").put("oj_l", 1)));
        JSONObject rfx2 = new JSONObject().put("sh", true).put("tt", new JSONObject().put("cn", cn)
                .put("fl", new JSONObject().put("oj", "material").put("oj_l", 1)));
        // drawOnly is applied twice, the second time to the result of the first, so the slot 2000
        // and slot 3000 changes both survive in one config.
        String sample = SdkTestSupport.drawOnly(AdxServer.sampleConfig(), 2000, "tt-rw-2000-1");
        JSONObject config = new JSONObject(SdkTestSupport.drawOnly(sample, 3000, "tt-fs-3000-1"));
        // rfx and rfx2 are added under the top-level data object.
        config.getJSONObject("data").put("rfx", rfx).put("rfx2", rfx2);
        return config.toString();
    }

    @Test
    public void ttDetailsAreReadWithTheConfiguredNames() throws Exception {
        server = SdkTestSupport.startSdk(config());
        Robolectric.buildActivity(Activity.class).setup();
        SdkTestSupport.idle();
        // Only tt is set to fill, and both unit ids kept by config are tt units.
        Switchboard.set("tt").fill(5000);

        final List<UnionRewardVideoAd> reward = new ArrayList<>();
        AdUnionTool.getAdTool().getAdManager().loadRewardVideoAd(new UnionAdSlot.Builder().setSlotId(2000).setAdCount(1).build(),
                new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                    }

                    @Override
                    public void onLoad(UnionRewardVideoAd ad) {
                        reward.add(ad);
                    }
                }, null);
        // Waits until onLoad has stored the ad; onError records nothing.
        SdkTestSupport.idleUntil(() -> !reward.isEmpty());
        UnionAdInfo info = reward.get(0).getAdInfo();
        // The title carries the source and the unit id tt-rw-2000-1; the button text is read
        // through the buttonText name from cn.
        assertEquals("tt tt-rw-2000-1", info.getTitle());
        assertEquals("open", info.getButtonText());
        assertEquals(1, info.getSourceType());

        // A name the ad lacks in rfx leaves the reading to rfx2.
        final List<UnionFullScreenVideoAd> fullScreen = new ArrayList<>();
        AdUnionTool.getAdTool().getAdManager().loadFullScreenVideoAd(new UnionAdSlot.Builder().setSlotId(3000).setAdCount(1).build(),
                new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                    }

                    @Override
                    public void onLoad(UnionFullScreenVideoAd ad) {
                        fullScreen.add(ad);
                    }
                });
        SdkTestSupport.idleUntil(() -> !fullScreen.isEmpty());
        // The full-screen ad still gets its title although rfx named noSuchField for fl. Its
        // source type is 2, where the reward ad's was 1.
        info = fullScreen.get(0).getAdInfo();
        assertEquals("tt tt-fs-3000-1", info.getTitle());
        assertEquals(2, info.getSourceType());
    }
}
