/*
 * Runs a Kuaishou reward video through the retry-task path. Slot 2002 is narrowed to the ks unit,
 * and the ks network fills at 3000 with a click. Showing the ad then leaves exactly one retry
 * task, for platform "kuaishou", with an llsid. The test converts that task, checks that the
 * network recorded a convert event for the same llsid, and checks that a second load of the tasks
 * finds none. loadAllTasks turns the asynchronous loader into a blocking call by idling until its
 * listener has fired.
 */
package com.lannevel.union.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

/**
 * Job 12: a Kuaishou reward video that the user clicked away from leaves a second-chance task; the
 * host loads it, converts it once, and it is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class UnionRetryRewardTest {

    private AdxServer server;
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void clickedKsRewardLeavesATaskThatIsConvertedOnce() throws Exception {
        server = SdkTestSupport.startSdk(SdkTestSupport.drawOnly(AdxServer.sampleConfig(), 2002, "ks-rw-2002-1"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Lets the activity setup and any pending SDK work finish before the load starts.
        SdkTestSupport.idle();
        // Setting click to true makes the ks show include a click, which is the case that leaves a
        // task behind.
        Switchboard.set("ks").fill(3000).click = true;
        final UnionRewardVideoAd[] ad = new UnionRewardVideoAd[1];
        AdUnionTool.getAdTool().getAdManager().loadRewardVideoAd(new UnionAdSlot.Builder().setSlotId(2002).setAdCount(1).build(),
                new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        calls.add("error " + code);
                    }

                    @Override
                    public void onLoad(UnionRewardVideoAd loaded) {
                        ad[0] = loaded;
                    }
                }, null);
        // Waits for either outcome. The empty calls list checked next proves the load did not
        // error.
        SdkTestSupport.idleUntil(() -> ad[0] != null || !calls.isEmpty());
        assertEquals("[]", calls.toString());
        assertEquals("ks", ad[0].source());
        ad[0].showRewardVideoAd(host);
        SdkTestSupport.idle();

        final List<UnionRetryTaskInfo> tasks = loadAllTasks();
        assertEquals(1, tasks.size());
        assertEquals("kuaishou", tasks.get(0).getPlatform());
        // The llsid is what the later convert event is matched on.
        assertNotNull(tasks.get(0).getLlsid());

        UnionRetryReward.convertTask(host, tasks.get(0), new UnionRetryReward.OnRetryTaskConvertListener() {
            @Override
            public void onConvertSuccess() {
                calls.add("converted");
            }

            @Override
            public void onConvertFailed(int errorCode, String errorMsg) {
                calls.add("convert failed " + errorCode);
            }
        });
        // Both convert outcomes add to calls, so this waits for whichever comes first.
        SdkTestSupport.idleUntil(() -> !calls.isEmpty());
        assertEquals("[converted]", calls.toString());
        assertTrue(Switchboard.events().contains("ks:retry convert " + tasks.get(0).getLlsid()));
        // A task that has been converted once is no longer returned by the loader.
        assertEquals(0, loadAllTasks().size());
    }

    /**
     * Returns the first list delivered. onError only adds to calls, so if idleUntil gives up,
     * result stays empty and get(0) throws.
     */
    private List<UnionRetryTaskInfo> loadAllTasks() throws InterruptedException {
        final List<List<UnionRetryTaskInfo>> result = new ArrayList<>();
        UnionRetryReward.loadAllTasks(AdUnionTool.getAdTool().getContext(), new UnionRetryReward.OnRetryTaskLoadListener() {
            @Override
            public void onTasksLoaded(List<UnionRetryTaskInfo> validTasks) {
                result.add(validTasks);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                calls.add("load error " + errorCode);
            }
        });
        SdkTestSupport.idleUntil(() -> !result.isEmpty());
        return result.get(0);
    }
}
