/*
 * Loads the sample config before each test. The test then drives a draw video ad for slot 7000
 * through load, render, start, attach and destroy, recording each listener callback in order.
 */
package com.lannevel.adx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.AdxServer;

@RunWith(RobolectricTestRunner.class)
public class LiquidAdManagerTest {

    private AdxServer server;
    private final List<String> events = new ArrayList<>();

    /**
     * Each test gets its own server and config load, and tearDown stops the server.
     */
    @Before
    public void setUp() throws Exception {
        server = AdxTestServer.start(AdxServer.sampleConfig());
        assertTrue(AdxTestServer.init(server));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void drawAdRendersAndShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Holds either the error code or the list of ads, whichever callback comes first. waitFor
        // only checks that it is set, so an error would surface at the cast below.
        final Object[] draw = new Object[1];
        AdTool.getAdTool().getAdxManager().loadDrawVideoAd(new LiquidAdSlot.Builder().setSlotId(7000).build(),
                new LiquidDrawVideoAd.DrawVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        draw[0] = code;
                    }

                    @Override
                    public void onLoad(List<LiquidDrawVideoAd> ads) {
                        draw[0] = ads;
                    }
                });
        waitFor(draw);
        @SuppressWarnings("unchecked")
        LiquidDrawVideoAd drawAd = ((List<LiquidDrawVideoAd>) draw[0]).get(0);
        // The payload and duration are the values the sample config gives slot 7000.
        assertEquals("ownflow", drawAd.getPayload());
        assertEquals(20.0, drawAd.getDuration(), 0);
        drawAd.setInteractionListener(new LiquidDrawVideoAd.InteractionListener() {
            @Override
            public void onAdShow(View view, int adType) {
                events.add("draw show " + adType);
            }

            @Override
            public void onAdClicked(View view, int adType) {
                events.add("draw click " + adType);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                events.add("draw rendered");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                events.add("draw failed");
            }
        });
        drawAd.render();
        // startVideo is called twice, but the expected events hold a single show, so a second
        // start must not report again.
        drawAd.startVideo();
        drawAd.startVideo();
        View drawView = drawAd.getView();
        content.addView(drawView);
        // destroy must detach the ad view from the parent it was added to.
        drawAd.destroy();
        assertNull(drawView.getParent());

        // Render success comes before show, and the 1 is the adType passed to onAdShow. No click
        // was made, so none is recorded.
        assertEquals("[draw rendered, draw show 1]", events.toString());
    }

    private static void waitFor(Object[] result) {
        // Pumps the main looper in 10 ms steps for at most ten seconds, then fails with "no
        // answer" if nothing arrived.
        long deadline = System.currentTimeMillis() + 10_000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertFalse("no answer", result[0] == null);
    }
}
