/*
 * Loads a banner for slot 5000 through fetchBannerAd and renders it into a FrameLayout set as the
 * host's content. Recorder is both the load listener and the interaction listener, so one list
 * holds load, show and click in the order they happen. The test expects the tt unit because only
 * tt is set to fill.
 */
package com.lannevel.union.sdk.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionBannerAd;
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

/** Job 6: a banner is fetched through the manager and shown in the host's container. */
@RunWith(RobolectricTestRunner.class)
public class BannerJobTest {

    private AdxServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startSdk();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records the listener's calls as "error code", "load source unit", "show", "click" and "close". */
    static final class Recorder implements UnionBannerAd.UnionBannerAdListener, UnionBannerAd.InteractionListener {
        final List<String> calls = new ArrayList<>();
        /**
         * Holds the first loaded banner, so the test can render it after the load.
         */
        UnionBannerAd ad;

        @Override public void onError(int code, String message) { calls.add("error " + code); }
        @Override public void onLoad(List<UnionBannerAd> ads) {
            ad = ads.get(0);
            // Records the source and unit id, so the assertion can tell which unit filled.
            calls.add("load " + ad.getSource() + " " + ad.getAdInfo().getUnitId());
        }
        @Override public void onAdShow() { calls.add("show"); }
        @Override public void onAdClick() { calls.add("click"); }
        @Override public void onAdClose() { calls.add("close"); }
    }

    @Test
    public void bannerIsFetchedAndShownInTheContainer() throws Exception {
        // Only tt fills: whichever layer is drawn, a failing gdt hands on to tt.
        Switchboard.set("tt").fill(800).click = true;

        Recorder recorder = new Recorder();
        AdUnionTool.getAdTool().getAdManager().fetchBannerAd(
                new UnionAdSlot.Builder().setSlotId(5000).setAdCount(1).build(), recorder);
        // Polls up to 40 rounds of idle plus a 20 ms sleep, about 0.8 s in all, and stops at the
        // first recorded call. If no call came, the assertion below fails.
        for (int i = 0; i < 40 && recorder.calls.isEmpty(); i++) {
            SdkTestSupport.idle();
            Thread.sleep(20);
        }
        assertEquals("[load tt tt-bn-5000-1]", recorder.calls.toString());

        FrameLayout container = new FrameLayout(host);
        host.setContentView(container);
        // The interaction listener is attached before render, so the show and click that follow
        // are recorded.
        recorder.ad.setInteractionListener(recorder);
        recorder.ad.render(container);
        SdkTestSupport.idle();

        assertEquals(1, container.getChildCount());
        // The click is expected without any tap because the tt fill was set with click = true.
        assertEquals("[load tt tt-bn-5000-1, show, click]", recorder.calls.toString());
    }
}
