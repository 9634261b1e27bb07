package com.lannevel.adx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AdxServer;

@RunWith(RobolectricTestRunner.class)
public class LiquidAdManagerTest {

    private AdxServer server;
    private final List<String> events = new ArrayList<>();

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
    public void rewardAdIsLoadedShownAndRewarded() throws Exception {
        final Object[] loaded = new Object[1];
        LiquidAdSlot slot = new LiquidAdSlot.Builder().setSlotId(2000).setOrientation(1).build();
        slot.setSource("adx");
        slot.setCpm("60");
        AdTool.getAdTool().getAdxManager().loadRewardVideoAd(slot, new LiquidRewardVideoAd.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                loaded[0] = code + ":" + message;
            }

            @Override
            public void onLoad(LiquidRewardVideoAd ad) {
                loaded[0] = ad;
            }
        }, false);
        waitFor(loaded);

        LiquidRewardVideoAd ad = (LiquidRewardVideoAd) loaded[0];
        assertEquals("adx-rw-2000-1", ad.getId());
        assertEquals("", ad.getPayload());
        assertTrue(ad.getAdxBackupList().isEmpty());
        assertTrue(ad.isApp());
        assertEquals("5f2b9c0e7a4d4e0f9b1c3d2e4f6a8b0c", ad.getUuid());
        JSONObject request = new JSONObject(server.adRequests.get(0));
        assertEquals("reward", request.getString("ad_type"));
        assertEquals(2000, request.getLong("slot_id"));
        assertEquals("adx", request.getString("source"));
        assertEquals("60", request.getString("cpm"));
        assertEquals("device-1", request.getString("device_id"));

        ad.setInteractionListener(new LiquidRewardVideoAd.InteractionListener() {
            @Override
            public void onAdShow() {
                events.add("show");
            }

            @Override
            public void onAdClick(int actionType) {
                events.add("click " + actionType);
            }

            @Override
            public void onAdClose() {
                events.add("close");
            }

            @Override
            public void onVideoComplete() {
                events.add("complete");
            }

            @Override
            public void onRewardVerify() {
                events.add("reward");
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ad.showRewardVideoAd(activity, true);
        assertEquals(1, content.getChildCount());
        assertEquals("[show]", events.toString());

        View overlay = content.getChildAt(0);
        overlay.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("[show, click 2]", events.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("[show, click 2, complete, reward]", events.toString());

        findText(content, "关闭").performClick();
        assertEquals("[show, click 2, complete, reward, close]", events.toString());
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void placeholderAndBackupAnswersArePassedOn() {
        LiquidRewardVideoAd placeholder = loadReward(2001);
        assertEquals("__sdk__gdt", placeholder.getPayload());
        assertEquals("gdt-rw-2001-1", placeholder.getExtraInfo());

        LiquidRewardVideoAd backup = loadReward(2002);
        List<String> list = backup.getAdxBackupList();
        assertEquals("[tt, gdt, ks]", list.toString());
        list.remove(0);
        assertEquals("[gdt, ks]", backup.getAdxBackupList().toString());
    }

    @Test
    public void slotWithoutAdsIsNoFill() {
        final Object[] result = new Object[1];
        AdTool.getAdTool().getAdxManager().loadRewardVideoAd(new LiquidAdSlot.Builder().setSlotId(4000).build(),
                new LiquidRewardVideoAd.RewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        result[0] = code;
                    }

                    @Override
                    public void onLoad(LiquidRewardVideoAd ad) {
                        result[0] = ad;
                    }
                }, false);
        waitFor(result);
        assertEquals(-1, result[0]);
    }

    @Test
    public void feedAndDrawAdsRenderAndShow() {
        final Object[] feed = new Object[1];
        AdTool.getAdTool().getAdxManager().loadFeedAd(new LiquidAdSlot.Builder().setSlotId(6000).build(),
                new LiquidFeedAd.FeedAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        feed[0] = code;
                    }

                    @Override
                    public void onLoad(List<LiquidFeedAd> ads) {
                        feed[0] = ads;
                    }
                });
        waitFor(feed);
        @SuppressWarnings("unchecked")
        List<LiquidFeedAd> feedAds = (List<LiquidFeedAd>) feed[0];
        assertEquals(2, feedAds.size());
        LiquidFeedAd feedAd = feedAds.get(0);
        assertEquals("", feedAd.getPayload());
        assertEquals("Stand-in feed ad 1", feedAd.getTitle());
        feedAd.setInteractionListener(new LiquidFeedAd.InteractionListener() {
            @Override
            public void onAdShow(View view) {
                events.add("feed show");
            }

            @Override
            public void onAdClick(View view) {
                events.add("feed click");
            }
        });
        feedAd.render();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(feedAd.getView());
        feedAd.getView().performClick();
        assertNotNull(findText(content, "Stand-in feed ad 1"));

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
        drawAd.startVideo();
        drawAd.startVideo();
        View drawView = drawAd.getView();
        content.addView(drawView);
        drawAd.destroy();
        assertNull(drawView.getParent());

        assertEquals("[feed show, feed click, draw rendered, draw show 1]", events.toString());
    }

    private LiquidRewardVideoAd loadReward(long slotId) {
        final Object[] loaded = new Object[1];
        AdTool.getAdTool().getAdxManager().loadRewardVideoAd(new LiquidAdSlot.Builder().setSlotId(slotId).build(),
                new LiquidRewardVideoAd.RewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        loaded[0] = code;
                    }

                    @Override
                    public void onLoad(LiquidRewardVideoAd ad) {
                        loaded[0] = ad;
                    }
                }, true);
        waitFor(loaded);
        return (LiquidRewardVideoAd) loaded[0];
    }

    private static void waitFor(Object[] result) {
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

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
