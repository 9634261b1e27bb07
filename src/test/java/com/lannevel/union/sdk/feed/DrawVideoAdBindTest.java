package com.lannevel.union.sdk.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.ui.SdkTestSupport;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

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

/** A draw video ad builds its card from the draw layouts and binds the view holder's views. */
@RunWith(RobolectricTestRunner.class)
public class DrawVideoAdBindTest {

    private AdxServer server;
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

    private static UnionAdInfo info(String source, String unitId) {
        UnionAdInfo info = new UnionAdInfo(3001L, unitId);
        info.setSource(source);
        info.setBidPrice("12");
        return info;
    }

    /** Renders the ad and returns its view, checking the render was reported. */
    private static View renderedView(DrawVideoAdImpl ad) {
        final List<View> rendered = new ArrayList<>();
        ad.setInteractionListener(new UnionDrawVideoAd.InteractionListener() {
            @Override
            public void onAdClick(View view, int type) {
            }

            @Override
            public void onAdShow(View view, int type) {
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
        assertEquals(1, rendered.size());
        assertSame(view, rendered.get(0));
        return view;
    }

    @Test
    public void gdtDrawAdBindsItsHolder() {
        NativeUnifiedADData data = SdkTestSupport.loadGdtNativeAds(host, "gdt-draw-unit", 1, 900).get(0);
        UnionAdSlot slot = new UnionAdSlot.Builder().setSlotId(3001L).setScene(1).build();
        DrawVideoAdImpl ad = new DrawVideoAdImpl(data, info("gdt", "gdt-draw-unit"), 1, slot);

        View view = renderedView(ad);

        assertTrue(view instanceof NativeAdContainer);
        assertTrue(view.findViewById(R.id.video_layout) instanceof MediaView);
        assertEquals(data.getTitle(), ((TextView) view.findViewById(R.id.ad_title)).getText().toString());
        // Scene 1 is the reward draw video: its description is the reward text.
        assertEquals(host.getString(R.string.ad_draw_reward_desc),
                ((TextView) view.findViewById(R.id.tv_ad_desc)).getText().toString());
        assertEquals(host.getString(R.string.feed_ad_action_landing),
                ((TextView) view.findViewById(R.id.ad_action)).getText().toString());
    }

    @Test
    public void ttDrawAdBindsItsHolder() {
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
        assertEquals(1, loaded.size());
        TTDrawFeedAd tt = loaded.get(0);
        UnionAdSlot slot = new UnionAdSlot.Builder().setSlotId(3001L).build();
        DrawVideoAdImpl ad = new DrawVideoAdImpl(tt, info("tt", "tt-draw-unit"), slot);

        View view = renderedView(ad);

        // Scene 0 is the plain draw card (DrawVideoAdViewHolder).
        assertNotNull(view.findViewById(R.id.ll_ad_detail));
        assertEquals(tt.getTitle(), ((TextView) view.findViewById(R.id.user_nick_name)).getText().toString());
        assertEquals(tt.getTitle(), ((TextView) view.findViewById(R.id.tv_app_name)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.tv_desc)).getText().toString().startsWith(tt.getDescription()));
        assertEquals(1, ((android.view.ViewGroup) view.findViewById(R.id.video_layout)).getChildCount());
    }
}
