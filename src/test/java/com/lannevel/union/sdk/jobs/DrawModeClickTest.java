/*
 * Runs the same full-screen load, show and click twice on slot 3000, once with ad online status 1
 * and once with 0. It records each ad_download_start event that the SDK reports through the
 * callback given to startSdk. Both rounds must produce the same six listener calls, so the
 * download start is the only difference: exactly one is expected, from the status-1 round.
 */
package com.lannevel.union.sdk.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.AdxServer;
import standin.Switchboard;

/** Job 15: a click starts the download tracking only on an ad of a slot whose ad_online_staus is 1. */
@RunWith(RobolectricTestRunner.class)
public class DrawModeClickTest {

    private AdxServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void onlyAnOnlineStatusSlotsClickStartsADownload() throws Exception {
        final List<String> downloadStarts = new ArrayList<>();
        // Slot 3000 draws its Baidu full-screen layer, whose loader copies the slot's status.
        server = SdkTestSupport.startSdk(SdkTestSupport.drawOnly(VideoJobs.config(), 3000, "ssp-fs-3000-1"),
                (name, params) -> {
                    // Only ad_download_start events are kept, by their unitId; other events are
                    // ignored.
                    if ("ad_download_start".equals(name)) {
                        downloadStarts.add(params.get("unitId"));
                    }
                }, null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Switchboard.set("ssp").fill(2000).click = true;

        // Status 1 runs first. The status-0 round must add nothing, so the list ends with the
        // single status-1 entry.
        for (int status : new int[]{1, 0}) {
            FullScreenJobTest.Recorder recorder = new FullScreenJobTest.Recorder();
            AdUnionTool.getAdTool().getAdManager().loadFullScreenVideoAd(new UnionAdSlot.Builder().setSlotId(3000)
                    .setAdCount(1).setAdOnlineStatus(status).build(), recorder);
            VideoJobs.idleUntil(recorder.calls, 1);
            recorder.ad.setUnionFullScreenAdInteractionListener(recorder);
            recorder.ad.showFullScreenVideoAd(host);
            // Waits for six calls: the load, plus the five that the show produces with the ssp
            // fill set to click.
            VideoJobs.idleUntil(recorder.calls, 6);
            assertEquals("[load ssp ssp-fs-3000-1, show, click, complete, reward false, close]", recorder.calls.toString());
        }

        assertEquals("[ssp-fs-3000-1]", downloadStarts.toString());
    }
}
