/*
 * Tests the splash path: a load through the ad manager with a 3000 timeout, then a render into the
 * host's container. setUp starts the SDK on the default config and builds the host activity;
 * tearDown stops the server. The Recorder is both load and interaction listener, so one list shows
 * a load followed by show, click and time over. In the test gdt fails and tt fills, and the load
 * is expected to come from tt.
 */
package com.lannevel.union.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionSplashAd;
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

/** Job 2: a splash is loaded through the manager, rendered into the host's container and shown. */
@RunWith(RobolectricTestRunner.class)
public class SplashJobTest {

    private AdxServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startSdk();
        // The host supplies the context for the container that the splash renders into.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records the listener's calls as "error code", "timeout" and "load source unit". */
    static final class Recorder implements UnionSplashAd.UnionSplashAdListener, UnionSplashAd.InteractionListener {
        final List<String> calls = new ArrayList<>();
        UnionSplashAd ad;

        @Override public void onError(int code, String message) { calls.add("error " + code); }
        @Override public void onTimeout() { calls.add("timeout"); }
        @Override public void onLoad(UnionSplashAd ad) {
            this.ad = ad;
            calls.add("load " + ad.source() + " " + ad.getAdInfo().getUnitId());
        }
        /**
         * Returning false turns zoom-out off, so onZoomOut is left empty.
         */
        @Override public boolean isSupportZoomOut() { return false; }
        @Override public void onZoomOut() { }
        @Override public void onAdShow(View view) { calls.add("show"); }
        @Override public void onAdClick(View view) { calls.add("click"); }
        @Override public void onAdSkip() { calls.add("skip"); }
        @Override public void onAdTimeOver() { calls.add("time over"); }
    }

    /**
     * The slot is built without an ad count; 3000 is the load's timeout argument.
     */
    private Recorder load(long slotId) throws InterruptedException {
        Recorder recorder = new Recorder();
        AdUnionTool.getAdTool().getAdManager().loadSplashAd(new UnionAdSlot.Builder().setSlotId(slotId).build(),
                recorder, 3000);
        // Polls up to 40 rounds and stops at the first callback, whether load, error or timeout.
        for (int i = 0; i < 40 && recorder.calls.isEmpty(); i++) {
            SdkTestSupport.idle();
            Thread.sleep(20);
        }
        return recorder;
    }

    @Test
    public void splashFallsBackToTheNetworkThatFillsAndShowsInTheContainer() throws Exception {
        // Slot 1000's gdt layer fails with 5004, so the load has to go on to tt.
        Switchboard.set("gdt").fail(5004, "no ad");
        // Setting click on tt's fill makes its splash report a click after it shows, which is
        // where "click" in the expected list comes from.
        Switchboard.set("tt").fill(2500).click = true;

        Recorder recorder = load(1000);
        assertEquals("[load tt tt-sp-1000-1]", recorder.calls.toString());

        FrameLayout container = new FrameLayout(host);
        // The container is attached to the host's window before the render is asked for.
        host.setContentView(container);
        recorder.ad.setInteractionListener(recorder);
        // The interaction listener is set first so show, click and time over are recorded; render
        // returns true when the ad was placed.
        assertTrue(recorder.ad.render(container));
        SdkTestSupport.idle();

        // Exactly one child: the splash view that render added.
        assertEquals(1, container.getChildCount());
        assertEquals("[load tt tt-sp-1000-1, show, click, time over]", recorder.calls.toString());
    }
}
