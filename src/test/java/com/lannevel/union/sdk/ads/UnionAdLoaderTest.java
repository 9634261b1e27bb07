/*
 * Requests feed ads with setUseLiquidOnly(true), so only the SDK's own ADX is asked. Slot 5000 has
 * no ads there and answers error -1. Slot 6000 returns two ads, in the server's order. The first
 * ad is rendered, added to the activity's content view and clicked, and its listener must then see
 * show followed by click. load blocks until one more callback has landed, counting errors and ads
 * together.
 */
package com.lannevel.union.sdk.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.AdxServer;

/** Job 18: the host asks for own-ADX feed ads only; they are loaded, shown and clicked. */
@RunWith(RobolectricTestRunner.class)
public class UnionAdLoaderTest {

    private AdxServer server;
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ownFeedAdsAreLoadedShownAndClicked() throws Exception {
        server = SdkTestSupport.startSdk();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final List<UnionFeedAd> ads = new ArrayList<>();

        // A slot the ADX server has no ads for answers an error.
        load(5000, ads);
        // The ADX failure reaches the host as code -1.
        assertEquals("[error -1]", calls.toString());
        calls.clear();

        load(6000, ads);
        // Both ads from slot 6000's answer arrive in one onLoad call.
        assertEquals(2, ads.size());
        assertEquals("Stand-in feed ad 1", ads.get(0).getTitle());
        assertEquals("Stand-in feed ad 2", ads.get(1).getTitle());
        UnionFeedAd ad = ads.get(0);
        ad.setInteractionListener(new UnionFeedAd.InteractionListener() {
            @Override
            public void onAdShow(View view) {
                calls.add("show");
            }

            @Override
            public void onAdClick(View view) {
                calls.add("click");
            }

            @Override
            public void onWatchVideoClick(View view) {
                calls.add("watch");
            }
        });
        ad.render();
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(ad.getFeedAdView());
        SdkTestSupport.idle();
        // A click on the ad's own view is what the listener reports as onAdClick, not
        // onWatchVideoClick.
        ad.getFeedAdView().performClick();
        SdkTestSupport.idle();
        assertEquals("[show, click]", calls.toString());
    }

    private void load(long slotId, final List<UnionFeedAd> ads) throws InterruptedException {
        // Counting calls and ads together lets one helper wait for either outcome. addAll adds a
        // whole batch at once, so two ads count as one step past before.
        final int before = calls.size() + ads.size();
        AdUnionTool.getAdTool().getAdManager().loadFeedAd(
                new UnionAdSlot.Builder().setSlotId(slotId).setAdCount(1).setUseLiquidOnly(true).build(),
                new UnionFeedAd.UnionFeedAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        calls.add("error " + code);
                    }

                    @Override
                    public void onLoad(List<UnionFeedAd> loaded) {
                        ads.addAll(loaded);
                    }
                });
        SdkTestSupport.idleUntil(() -> calls.size() + ads.size() > before);
    }
}
