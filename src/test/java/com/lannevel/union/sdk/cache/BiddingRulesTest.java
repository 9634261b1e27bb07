/*
 * Tests the bidding rules of config bdr on slot 2000: the prices written into win and loss
 * notices, and when a cached bid beats the waterfall ad. waterfall and bid build reward ads
 * directly from a source, a cpm and the wf_switch marker carried in playUrl. gdtBid instead loads
 * a real GDT bid through slot 2000's first bidding layer at a given ecpm in fen. notices reads the
 * Switchboard's event log back, filtered to gdt win and loss events. tearDown empties both static
 * caches so tests do not see each other's ads.
 */
package com.lannevel.union.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.BiddingReportData;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.jobs.VideoJobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdxServer;
import standin.Switchboard;

/** The bidding winner's choice, and the prices of the win and loss notices (config bdr). */
@RunWith(RobolectricTestRunner.class)
public class BiddingRulesTest {

    private AdxServer server;

    @Before
    public void setUp() throws Exception {
        server = VideoJobs.start();
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        AdCacheManager.biddingRewardVideoCache.clear();
        AdCacheManager.rewardVideoAdCache.clear();
        server.stop();
    }

    /** A waterfall ad (wf_switch "1") at the layer's cpm. */
    private static UnionRewardVideoAd waterfall(String source, String cpm) {
        UnionAdInfo info = new UnionAdInfo(2000L, source + "-rw-2000-1");
        info.setSource(source);
        info.setBidPrice(cpm);
        info.setPlayUrl("1");
        return new RewardVideoAdImpl(info, source);
    }

    private static UnionRewardVideoAd bid(String source, String cpm) {
        UnionRewardVideoAd ad = waterfall(source, cpm);
        // A bid is a waterfall ad with its marker changed to "2".
        ad.getAdInfo().setPlayUrl("2");
        return ad;
    }

    /** A GDT bid loaded through slot 2000's bidding layer, at ecpm fen. */
    private static UnionRewardVideoAd gdtBid(int ecpm) throws InterruptedException {
        Switchboard.set("gdt").fill(ecpm);
        VideoJobs.Recorder recorder = new VideoJobs.Recorder();
        // get(0) is the first bidding layer that getBsoList returns for slot 2000.
        BiddingManager.getInstance().loadBiddingAd(new UnionAdSlot.Builder().setSlotId(2000).setAdCount(1).build(),
                AdTool.getAdTool().getAdxManager().getBsoList(2000).get(0), recorder, null, true);
        // Waits for one recorded callback before the loaded ad is read.
        VideoJobs.idleUntil(recorder.calls, 1);
        return recorder.ad;
    }

    private static void cacheBids(UnionRewardVideoAd... bids) {
        // Each call replaces the slot's bid list with a new ArrayList rather than adding to it.
        AdCacheManager.biddingRewardVideoCache.put(2000L, new ArrayList<>(Arrays.asList(bids)));
    }

    private static List<String> notices() {
        List<String> notices = new ArrayList<>();
        for (String event : Switchboard.events()) {
            if (event.startsWith("gdt:win") || event.startsWith("gdt:loss")) {
                notices.add(event);
            }
        }
        return notices;
    }

    @Test
    public void reportPricesFollowTheCoefficientBands() {
        // tt: xs 0.1 / fxs 0.05 below 1000, xs 0.05 from 1000; a waterfall rival's price is
        // rounded down to steps of 5 (100 from 1000 on).
        BiddingReportData win = BiddingReportUtil.getWinReportData("tt", bid("tt", "120"), waterfall("gdt", "47"));
        assertEquals("gdt", win.getSource());
        // 0.1 x 120 + 0.9 x 47 gives 54.3, and rounding down to a step of 5 makes it 50.
        assertEquals("0.1 x 120 + 0.9 x 47 = 54.3", 50.0, win.getReportCpm(), 0);
        // At 1000 and above the coefficient is 0.05 and the step is 100, so 1215 falls to 1200.
        assertEquals("0.05 x 1500 + 0.95 x 1200 = 1215", 1200.0,
                BiddingReportUtil.getWinReportData("tt", bid("tt", "1500"), waterfall("gdt", "1200")).getReportCpm(), 0);

        BiddingReportData loss = BiddingReportUtil.getLossReportData("tt", waterfall("gdt", "63"), bid("tt", "47"));
        assertEquals("gdt", loss.getSource());
        // The waterfall winner's 66.15 is rounded down to a step of 5, giving 65.
        assertEquals("63 x 1.05 = 66.15", 65.0, loss.getReportCpm(), 0);
        assertEquals("a bid winner's price is not rounded", 66.15,
                BiddingReportUtil.getLossReportData("tt", bid("gdt", "63"), bid("tt", "47")).getReportCpm(), 0);
    }

    @Test
    public void bidsMustBeatTheWaterfallAdOrTheLowestCpm() throws Exception {
        UnionRewardVideoAd wf = waterfall("ks", "50");
        // Both bids are loaded before either is cached. At 40 and 30 they sit below the 52 a bid
        // must reach.
        cacheBids(gdtBid(4000), gdtBid(3000));
        // The waterfall ad wins, and each bid gets a loss notice.
        assertSame(wf, BiddingAdPicker.pickRewardVideo(2000, wf).get(BiddingAdPicker.winKey));
        // Each bid is told it lost to 50 x (1 + 0.04) = 52, rounded to 50.
        List<String> notices = notices();
        assertEquals(notices.toString(), 2, notices.size());
        for (String notice : notices) {
            // winPrice is the rounded 50, given in fen.
            assertTrue(notices.toString(), notice.startsWith("gdt:loss {") && notice.contains("winPrice=5000"));
        }

        // A bottom-price waterfall ad ("1") stands for the slot's lowest cpm, 8.
        UnionRewardVideoAd bottom = waterfall("ks", "1");
        // 700 fen is 7, below the lowest cpm of 8, so the bottom-price waterfall ad keeps the win.
        cacheBids(gdtBid(700));
        assertSame(bottom, BiddingAdPicker.pickRewardVideo(2000, bottom).get(BiddingAdPicker.winKey));
        UnionRewardVideoAd nine = gdtBid(900);
        cacheBids(nine);
        // 900 fen is 9, above 8, so this bid wins against the same bottom ad.
        assertSame(nine, BiddingAdPicker.pickRewardVideo(2000, bottom).get(BiddingAdPicker.winKey));
    }

    @Test
    public void winNoticeGoesToTheWinnerWhenAnotherBidTiesTheRunnerUp() throws Exception {
        UnionRewardVideoAd runnerUp = waterfall("ks", "60");
        AdCacheManager.rewardVideoAdCache.put(2000L, new ArrayList<>(Arrays.asList(runnerUp)));
        // The 6000 bid is 60, tying the waterfall runner-up at 60.
        cacheBids(gdtBid(9000), gdtBid(6000));

        // A single call sends the win notice for the slot, with the waterfall ad as runner-up.
        AdCacheNotifier.sendRewardVideoWinNotification(2000, runnerUp);

        // The 90 bid, over 0.08 x 90 + 0.92 x 60 = 62.4, rounded to 60.
        List<String> notices = notices();
        assertEquals(notices.toString(), 1, notices.size());
        // Only the 90 bid gets a win notice. expectCostPrice carries its own price, and
        // highestLossPrice carries the tying 60 in fen.
        assertTrue(notices.toString(), notices.get(0).startsWith("gdt:win {")
                && notices.get(0).contains("expectCostPrice=9000") && notices.get(0).contains("highestLossPrice=6000"));
    }
}
