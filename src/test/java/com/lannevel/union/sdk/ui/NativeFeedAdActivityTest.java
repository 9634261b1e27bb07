package com.lannevel.union.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.UnionAdWrapper;
import com.qq.e.ads.nativ.NativeUnifiedADData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.AdxServer;

/** A native ad shown full screen opens NativeFeedAdActivity, renders there and counts down. */
@RunWith(RobolectricTestRunner.class)
public class NativeFeedAdActivityTest {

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

    @Test
    public void nativeAdRendersOnThePageAndCountsDown() {
        NativeUnifiedADData data = SdkTestSupport.loadGdtNativeAds(host, "gdt-native-unit", 1, 2000).get(0);
        UnionAdInfo info = new UnionAdInfo(2001L, "gdt-native-unit");
        info.setSource("gdt");
        info.setBidPrice("20");
        UnionAdWrapper ad = new UnionAdWrapper(data, info);
        final List<String> events = new ArrayList<>();
        ad.setUnionFullScreenAdInteractionListener(new RecordingListener(events));

        ad.showFullScreenVideoAd(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull("a native ad is shown on the SDK's page", started);
        assertEquals(NativeFeedAdActivity.class.getName(), started.getComponent().getClassName());
        NativeFeedAdActivity page = Robolectric.buildActivity(NativeFeedAdActivity.class, started).setup().get();
        SdkTestSupport.idle();
        assertFalse(page.isFinishing());

        FrameLayout container = page.findViewById(R.id.native_ad_container);
        assertEquals("the ad's card is in the page", 1, container.getChildCount());
        TextView title = container.findViewById(R.id.title);
        assertEquals(data.getTitle(), title.getText().toString());
        assertTrue("shown: " + events, events.contains("show"));

        TextView skip = page.findViewById(R.id.tv_countdown_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertTrue("countdown: " + skip.getText(), skip.getText().toString().matches("\\d+s \\| 跳过"));
    }

    private static final class RecordingListener implements UnionFullScreenVideoAd.UnionFullScreenAdInteractionListener {
        private final List<String> events;

        RecordingListener(List<String> events) {
            this.events = events;
        }

        @Override
        public void onAdShow() {
            events.add("show");
        }

        @Override
        public void onAdVideoBarClick() {
            events.add("click");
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
        public void onVideoError() {
            events.add("error");
        }

        @Override
        public void onWatchAgain() {
            events.add("again");
        }

        @Override
        public void onSkippedVideo() {
            events.add("skip");
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
            events.add("reward");
        }
    }
}
