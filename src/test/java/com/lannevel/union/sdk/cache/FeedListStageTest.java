/*
 * Checks the feed-list stage rules through FeedListStage's static methods once setUp has started
 * the SDK with its sample config. The loop bumps the shared show count after each check, so each
 * check depends on the ones before it. The test then reads the StageConfig of each stage and the
 * mature reduction.
 */
package com.lannevel.union.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannevel.union.sdk.cache.FeedListStage.Stage;
import com.lannevel.union.sdk.cache.FeedListStage.StageConfig;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdxServer;

/** The feed-list page's stage: cold, habit, mature by the shows so far, mature at once when ads are few. */
@RunWith(RobolectricTestRunner.class)
public class FeedListStageTest {

    private AdxServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startSdk();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void stageFollowsTheShowCountUnlessAdsAreFew() {
        // Sample config: feed_list_min_fill 2, feed_list_cold_max 3, feed_list_habit_max 6.
        assertEquals(Stage.MATURE, FeedListStage.resolveStageByCount(2, 2));
        // Each check passes (3, 2) rather than the (2, 2) that resolves to MATURE at once, so here
        // the stage moves only with the show count. With cold max 3 and habit max 6, the first
        // three checks give COLD, the next three HABIT, and the seventh, after six increments,
        // gives MATURE.
        Stage[] byShow = {Stage.COLD, Stage.COLD, Stage.COLD, Stage.HABIT, Stage.HABIT, Stage.HABIT, Stage.MATURE};
        for (Stage expected : byShow) {
            assertEquals(expected, FeedListStage.resolveStageByCount(3, 2));
            // The increment comes after the check, so the first check sees the count before any
            // show of this test.
            FeedListStage.incrementShowCount();
        }

        // feed_list_browse_sec 15, feed_list_mature_browse_sec 10, feed_list_mature_countdown 3.
        StageConfig cold = FeedListStage.getStageConfig(Stage.COLD);
        assertEquals(15, cold.countdownSec);
        assertFalse(cold.closable);
        StageConfig habit = FeedListStage.getStageConfig(Stage.HABIT);
        assertEquals(15, habit.browseSec);
        assertTrue(habit.closable);
        StageConfig mature = FeedListStage.getStageConfig(Stage.MATURE);
        assertEquals(10, mature.browseSec);
        assertEquals(3, mature.countdownSec);
        assertEquals(2, FeedListStage.getMatureReduceSec());
    }
}
