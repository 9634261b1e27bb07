/*
 * Tests the watch-again dialog shown when a reward ad closes. setUp starts the SDK and registers a
 * host activity with UnionActivityUtils for the dialog to attach to. The close helper shows the
 * dialog for an ad whose watch-again flag is given, and the listener records onAdClose and
 * onWatchAgain as "close" and "again". The test goes through an ad without the offer, an offer
 * taken, a second offer on the same day, and an offer after the stored day is moved back and then
 * declined.
 */
package com.lannevel.union.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.utils.UnionActivityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.AdxServer;

/** The watch-again dialog ends every reward close in exactly one of onAdClose or onWatchAgain. */
@RunWith(RobolectricTestRunner.class)
public class FeedDialogUtilsTest {

    private AdxServer server;
    /**
     * Written only by the listener from listener(); a new test instance starts it empty.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startSdk();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // FeedDialogUtils needs a current non-ad activity to show its dialog over.
        UnionActivityUtils.getInstance().setCurrentNotAdActivity(host);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The watch-again flag on the ad info decides whether an offer may be made.
     */
    private static UnionAdInfo info(boolean watchAgain) {
        UnionAdInfo info = new UnionAdInfo(4001L, "unit");
        info.setWatchAgain(watchAgain);
        return info;
    }

    /** Shows the dialog for a close and returns it (null when no offer was made). */
    private AlertDialog close(boolean watchAgain) {
        // The dialog from before the call is kept, so a dialog left from an earlier close is not
        // taken for a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        FeedDialogUtils.showAgainDialog(listener(), info(watchAgain));
        SdkTestSupport.idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // A result counts only when it is new, not null and showing; otherwise the close made no
        // offer and null comes back.
        return latest != before && latest != null && latest.isShowing() ? (AlertDialog) latest : null;
    }

    /** One offer a day: taken it watches again, declined (or not made) the ad closes. */
    @Test
    public void everyCloseEndsOnceAndTheOfferIsMadeOnceADay() {
        // With no offer the close goes straight to onAdClose.
        assertNull("the slot wants no offer", close(false));
        assertEquals(Collections.singletonList("close"), events);

        // Taking the offer calls onWatchAgain and not onAdClose.
        close(true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkTestSupport.idle();
        assertEquals(Arrays.asList("close", "again"), events);

        // The day's offer is used up, so the same close now ends in onAdClose with no dialog.
        assertNull("today's offer is used", close(true));
        assertEquals(Arrays.asList("close", "again", "close"), events);

        // The offer was made on an earlier day.
        RuntimeEnvironment.getApplication().getSharedPreferences("union_daily_counter", Context.MODE_PRIVATE)
                .edit().putString("again_dialog_day", "20000101").commit();
        // With the stored day moved back the offer is made again; declining it ends in onAdClose.
        close(true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SdkTestSupport.idle();
        // Every close added exactly one event, "close" or "again", never both.
        assertEquals(Arrays.asList("close", "again", "close", "close"), events);
    }

    /**
     * Only onAdClose and onWatchAgain record anything, since those are the two ways a close can
     * end.
     */
    private UnionRewardVideoAd.UnionRewardAdInteractionListener listener() {
        return new UnionRewardVideoAd.UnionRewardAdInteractionListener() {
            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdVideoBarClick() {
            }

            @Override
            public void onAdClose() {
                events.add("close");
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onVideoError() {
            }

            @Override
            public void onSkippedVideo() {
            }

            @Override
            public void onWatchAgain() {
                events.add("again");
            }

            @Override
            public void onRewardVerify(boolean verify, int step, int amount, String name) {
            }
        };
    }
}
