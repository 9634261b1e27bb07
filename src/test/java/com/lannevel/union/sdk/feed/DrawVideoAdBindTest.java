/*
 * Covers draw video ads two ways. First, the manager's loadDrawVideoAd loads an ad, which the host
 * renders and adds to the activity's content. Second, a TTDrawFeedAd is loaded straight from
 * TTAdSdk and wrapped in DrawVideoAdImpl, so the test can check the views its card binds. setUp
 * starts the SDK and an activity that both tests use as host. renderedView is shared by both
 * tests: it sets the interaction listener, asks for the draw view, and checks that onRenderSuccess
 * delivered that same view exactly once before getDrawView returned.
 */
package com.lannevel.union.sdk.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.ui.SdkTestSupport;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdxServer;
import standin.Switchboard;

/** Draw video ads: the host's load and show (job 8), and the tt card's own holder. */
@RunWith(RobolectricTestRunner.class)
public class DrawVideoAdBindTest {

    private AdxServer server;
    /**
     * In the first test the host's content view receives the rendered ad; in the second the host
     * is the context for TTAdSdk's native loader.
     */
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

    /**
     * Builds the UnionAdInfo that DrawVideoAdImpl takes, with id 3001, the given source and unit,
     * and a bid price of 12.
     */
    private static UnionAdInfo info(String source, String unitId) {
        UnionAdInfo info = new UnionAdInfo(3001L, unitId);
        info.setSource(source);
        info.setBidPrice("12");
        return info;
    }

    /** Listens to the ad (show and click go to events), renders it and returns its view. */
    private static View renderedView(UnionDrawVideoAd ad, final List<String> events) {
        final List<View> rendered = new ArrayList<>();
        // The listener must be set before getDrawView. The size check below expects
        // onRenderSuccess to have fired by the time getDrawView returns, so a listener set
        // afterwards would miss it.
        ad.setInteractionListener(new UnionDrawVideoAd.InteractionListener() {
            @Override
            public void onAdClick(View view, int type) {
                events.add("click");
            }

            @Override
            public void onAdShow(View view, int type) {
                // Show and click go into the caller's list. In the first test that list also holds
                // the video events, so their order can be asserted together.
                events.add("show");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                rendered.add(view);
            }
        });
        View view = ad.getDrawView();
        assertNotNull(view);
        // Exactly one render callback is expected, and assertSame requires it to carry the very
        // view that getDrawView returned.
        assertEquals(1, rendered.size());
        assertSame(view, rendered.get(0));
        return view;
    }

    /** Job 8: the host loads a draw ad, puts its view in the list, and hears its show, video and click. */
    @Test
    public void hostLoadsAndShowsADrawAd() throws Exception {
        // Slot 7000 draws gdt, ks or tt; ks and tt have no fill, so the backups end at gdt.
        Switchboard.set("gdt").fill(900);
        final List<UnionDrawVideoAd> loaded = new ArrayList<>();
        AdUnionTool.getAdTool().getAdManager().loadDrawVideoAd(
                new UnionAdSlot.Builder().setSlotId(7000L).setAdCount(1).setScene(1).build(),
                new UnionDrawVideoAd.UnionDrawVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                    }

                    @Override
                    public void onLoad(List<UnionDrawVideoAd> ads) {
                        loaded.addAll(ads);
                    }
                });
        // setScene(1) selects the reward draw variant whose description is checked below.
        // idleUntil waits for onLoad to hand over the list.
        SdkTestSupport.idleUntil(() -> !loaded.isEmpty());
        UnionDrawVideoAd ad = loaded.get(0);
        assertEquals("gdt-dw-7000-1", ad.getAdInfo().getUnitId());
        final List<String> events = new ArrayList<>();
        // The video listener is set before rendering, so play, complete and any error land in the
        // same list as show.
        ad.setVideoListener(new UnionDrawVideoAd.VideoListener() {
            @Override
            public void onVideoLoad() {
            }

            @Override
            public void onVideoError(int errorCode, int extraCode) {
                events.add("error");
            }

            @Override
            public void onVideoAdStartPlay() {
                events.add("play");
            }

            @Override
            public void onVideoAdPaused() {
            }

            @Override
            public void onVideoAdContinuePlay() {
            }

            @Override
            public void onProgressUpdate(long current, long duration) {
            }

            @Override
            public void onVideoAdComplete() {
                events.add("complete");
            }
        });
        View view = renderedView(ad, events);
        // render follows getDrawView, and the view is attached to the content before the idle. The
        // show, play and complete events are checked only after that idle.
        ad.render();
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(view);
        SdkTestSupport.idle();

        // For this gdt ad the card is a NativeAdContainer whose video_layout is a MediaView, and
        // its title reads source then unit id.
        assertTrue(view instanceof NativeAdContainer);
        assertTrue(view.findViewById(R.id.video_layout) instanceof MediaView);
        assertEquals("gdt gdt-dw-7000-1", ((TextView) view.findViewById(R.id.ad_title)).getText().toString());
        // Scene 1 is the reward draw video: its description is the reward text.
        assertEquals(host.getString(R.string.ad_draw_reward_desc),
                ((TextView) view.findViewById(R.id.tv_ad_desc)).getText().toString());
        // Exactly these three events in this order: no error, and no click before the action view
        // is clicked.
        assertEquals(Arrays.asList("show", "play", "complete"), events);
        // A click on layout_action has to arrive as the last event, reported through onAdClick.
        view.findViewById(R.id.layout_action).performClick();
        assertEquals("click", events.get(events.size() - 1));
    }

    @Test
    public void ttDrawAdBindsItsHolder() {
        // Only tt is set to fill, so the TT loader called directly below has an ad to return.
        Switchboard.set("tt").fill(800);
        final List<TTDrawFeedAd> loaded = new ArrayList<>();
        TTAdSdk.getAdManager().createAdNative(host).loadDrawFeedAd(
                new AdSlot.Builder().setCodeId("tt-draw-unit").setAdCount(1).build(),
                new TTAdNative.DrawFeedAdListener() {
                    @Override
                    public void onError(int code, String message) {
                    }

                    @Override
                    public void onDrawFeedAdLoad(List<TTDrawFeedAd> ads) {
                        loaded.addAll(ads);
                    }
                });
        SdkTestSupport.idle();
        // A single idle is enough for this direct TT load to deliver its one ad.
        assertEquals(1, loaded.size());
        TTDrawFeedAd tt = loaded.get(0);
        UnionAdSlot slot = new UnionAdSlot.Builder().setSlotId(3001L).build();
        // The slot sets no scene, which the card treats as scene 0 (the plain layout checked
        // below).
        DrawVideoAdImpl ad = new DrawVideoAdImpl(tt, info("tt", "tt-draw-unit"), slot);

        // The events list is thrown away here; only the rendering and the bound views are checked.
        View view = renderedView(ad, new ArrayList<String>());

        // Scene 0 is the plain draw card (DrawVideoAdViewHolder).
        assertNotNull(view.findViewById(R.id.ll_ad_detail));
        // The nick name and the app name both show the TT title.
        assertEquals(tt.getTitle(), ((TextView) view.findViewById(R.id.user_nick_name)).getText().toString());
        assertEquals(tt.getTitle(), ((TextView) view.findViewById(R.id.tv_app_name)).getText().toString());
        // tv_desc only has to start with the description, so more text may follow it.
        assertTrue(((TextView) view.findViewById(R.id.tv_desc)).getText().toString().startsWith(tt.getDescription()));
        // The bound ad adds exactly one child to the video area.
        assertEquals(1, ((android.view.ViewGroup) view.findViewById(R.id.video_layout)).getChildCount());

        // A release while the card's animation and its delayed tasks are pending leaves none of
        // them to touch the cleared views.
        ad.render();
        ad.release();
        // Advancing the main looper six seconds runs tasks delayed by up to that much after the
        // release. The test passes as long as none of them throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }
}
