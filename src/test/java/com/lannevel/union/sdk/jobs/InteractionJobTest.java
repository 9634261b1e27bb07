/*
 * Tests an interstitial load and show through the ad manager. setUp starts the SDK on the default
 * config and builds a resumed activity; tearDown stops the server. The static load helper is
 * shared with InitJobTest and SlotRulesTest: it issues the load with a fresh Recorder and polls
 * until the first callback. The test then renders the loaded ad and expects the show and close
 * callbacks in order.
 */
package com.lannevel.union.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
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

/** Job 5: an interstitial is loaded through the manager and shown over the host's activity. */
@RunWith(RobolectricTestRunner.class)
public class InteractionJobTest {

    private AdxServer server;

    @Before
    public void setUp() throws Exception {
        // Uses the sample config, in which slot 4000's layers are gdt, ks, ssp and tt.
        server = SdkTestSupport.startSdk();
        // Gives the interstitial a resumed activity to show over.
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records the listener's calls as "error code", "load source unit", "show" and "close". */
    static final class Recorder implements UnionInteractionAd.UnionInteractionAdListener,
            UnionInteractionAd.InteractionListener {
        /**
         * Filled by both listener roles, so load, show and close appear in one list in the order
         * they came.
         */
        final List<String> calls = new ArrayList<>();
        UnionInteractionAd ad;

        @Override public void onError(int code, String msg) { calls.add("error " + code); }
        @Override public void onLoad(List<UnionInteractionAd> ads) {
            // Takes only the first ad, because every caller asks for an ad count of 1.
            ad = ads.get(0);
            calls.add("load " + ad.getSource() + " " + ad.getAdInfo().getUnitId());
        }
        @Override public void onAdShow(View view) { calls.add("show"); }
        @Override public void onAdClick(View view) { calls.add("click"); }
        @Override public void onAdClose() { calls.add("close"); }
        @Override public void onRenderFail(View view, String msg, int code) { calls.add("render fail"); }
        @Override public void onRenderSuccess(View view, float width, float height) { }
    }

    /**
     * Polls for up to 40 rounds of idling and 20 ms sleeps and stops at the first callback of any
     * kind; when nothing arrives the recorder comes back with an empty list and the caller's
     * assertion fails.
     */
    static Recorder load(long slotId) throws InterruptedException {
        Recorder recorder = new Recorder();
        AdUnionTool.getAdTool().getAdManager().loadInteractionAd(
                new UnionAdSlot.Builder().setSlotId(slotId).setAdCount(1).build(), recorder);
        for (int i = 0; i < 40 && recorder.calls.isEmpty(); i++) {
            SdkTestSupport.idle();
            Thread.sleep(20);
        }
        return recorder;
    }

    @Test
    public void interstitialIsLoadedShownAndClosed() throws Exception {
        // Only tt fills: whichever layer is drawn, a failing network hands on to tt.
        Switchboard.set("tt").fill(1800);

        Recorder recorder = load(4000);
        assertEquals("[load tt tt-in-4000-1]", recorder.calls.toString());
        // A direct load hands its ad to the listener, so the interaction cache for 4000 stays
        // empty.
        assertNull("an uncached load goes to the host, not the cache", AdCacheManager.interactionAdCache.get(4000L));

        // The interaction listener must be set before render, or the show and close callbacks
        // would not reach the list.
        recorder.ad.setInteractionListener(recorder);
        recorder.ad.render();
        // One idle is enough here for the show and the close.
        SdkTestSupport.idle();

        assertEquals("[load tt tt-in-4000-1, show, close]", recorder.calls.toString());
    }
}
