/*
 * Loads a micro reward feed ad for slot 8000 twice. With no network set, the host receives error
 * 20001. With the Switchboard's "wbl" network filling at 2567, a ready holder is returned with cpm
 * "25.67". The holder is then shown for 200 coins, and the test checks the order of the
 * interaction callbacks, the show event the network logged, and the title and link copied onto the
 * ad info. calls collects both load errors and interaction events as strings, so it is cleared
 * between the two phases.
 */
package com.lannevel.union.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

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

/** Job 13: the micro reward feed, started with the SDK, is loaded with its price and shown for the host's coins. */
@RunWith(RobolectricTestRunner.class)
public class MicroRewardFeedAdUtilsTest {

    private AdxServer server;
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rewardFeedIsLoadedShownAndRewarded() throws Exception {
        server = SdkTestSupport.startSdk();
        // A network that shows or loads needs an activity on top.
        Robolectric.buildActivity(Activity.class).setup();
        final List<MicroRewardFeedAdUtils.MicroAdHolder> holders = new ArrayList<>();

        // Nobody set the network: no fill reaches the host.
        load(holders);
        // Waits only for the error callback, because no holder is expected from this load.
        SdkTestSupport.idleUntil(() -> !calls.isEmpty());
        assertEquals("[error 20001]", calls.toString());
        calls.clear();

        // The fill of 2567 is returned by getCpm as "25.67", two decimal places lower.
        Switchboard.set("wbl").fill(2567);
        load(holders);
        SdkTestSupport.idleUntil(() -> !holders.isEmpty());
        MicroRewardFeedAdUtils.MicroAdHolder holder = holders.get(0);
        assertTrue(holder.isReady());
        assertEquals("25.67", holder.getCpm());

        holder.setInteractionListener(new MicroRewardFeedAdUtils.InteractionCallback() {
            @Override public void onAdShow() { calls.add("show"); }
            @Override public void onAdClick() { calls.add("click"); }
            @Override public void onAdClose() { calls.add("close"); }
            @Override public void onFeedComplete() { calls.add("complete"); }
            @Override public void onFeedError() { calls.add("feed error"); }
            @Override public void onRewardArrived(boolean isRewardValid, int rewardType, long supplementEcpm, long count,
                                                  String taskId, Bundle extraBundle) {
                calls.add("reward " + isRewardValid);
            }
        });
        // 200 is the host's coin count, and the network records it in its event as coin=200.
        holder.show(200);
        SdkTestSupport.idle();

        // Interaction callbacks arrive in order: show, then complete, then a valid reward, then
        // close. No click happens here.
        assertEquals("[show, complete, reward true, close]", calls.toString());
        assertTrue(Switchboard.events().contains("wbl:show wbl-fl-8000-1 coin=200"));
        // The material the feed showed lands on the shown ad.
        assertEquals("wbl wbl-fl-8000-1", holder.getAdInfo().getTitle());
        assertEquals("https://wbl.invalid/wbl-fl-8000-1", holder.getAdInfo().getLink());
    }

    private void load(final List<MicroRewardFeedAdUtils.MicroAdHolder> holders) {
        // Both loads pass the same slot and unit id, so the second load differs only in the fill
        // set on the Switchboard.
        MicroRewardFeedAdUtils.loadRewardFeedAd(8000, "wbl-fl-8000-1", 100, 0, "", new MicroRewardFeedAdUtils.LoadCallback() {
            @Override
            public void onLoad(MicroRewardFeedAdUtils.MicroAdHolder holder) {
                holders.add(holder);
            }

            @Override
            public void onError(int code, String msg) {
                calls.add("error " + code);
            }
        });
    }
}
