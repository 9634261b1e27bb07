/*
 * Places tagged TextView tips on the decor view of the activity that UnionActivityUtils reports on
 * top, and takes them down again. Every add and remove is posted to a main-looper Handler, so
 * views are touched only on the main thread. The tips map keeps one weak reference per tag, so
 * adding a tag first removes its earlier tip. The countdown re-posts itself every second and stops
 * when its token is replaced, when its view is gone or when the time is up.
 */
package com.lannevel.union.sdk.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.union.sdk.feed.UnionAdInfo;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small text tips laid over the ad screen (the activity on top at impression): what to do for the
 * reward, where to click, and, for a full-screen ad shown in place of a reward video, how long
 * until the reward is earned.
 */
public class ViewUtils {

    private static final String TAG_REWARD = "union_tip_reward";
    private static final String TAG_CLICK = "union_tip_click";
    private static final String TAG_COUNTDOWN = "union_tip_countdown";

    /** Play time a full-screen ad needs for the reward when it has no video duration. */
    private static final long DEFAULT_FULL_REWARD_MS = 5000;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Weak references let a tip's view, and the activity it holds, be collected even if the tip is
     * never removed.
     */
    private static final Map<String, WeakReference<TextView>> tips = new ConcurrentHashMap<>();

    /** Identifies the latest full-screen countdown; older countdowns stop when it changes. */
    private static volatile Object countdownToken;

    public static void addRewardViewTips() {
        addTip(TAG_REWARD, "观看完整视频即可获得奖励", Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    public static void addClickViewTips(UnionAdInfo adInfo) {
        String appName = adInfo == null ? null : adInfo.getAppName();
        // A null ad or an empty app name falls back to the generic click text.
        String text = TextUtils.isEmpty(appName) ? "点击广告查看详情" : "点击广告了解" + appName;
        addTip(TAG_CLICK, text, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Counts down the play time after which a full-screen ad shown as a reward (a mixed show)
     * grants it: the configured full-screen reward time, capped at the video length.
     */
    public static void addFullCountdownViewTips(UnionAdInfo adInfo) {
        // Ads that are null or not clickable get no countdown and no tip.
        if (adInfo == null || !adInfo.isClickable()) {
            return;
        }
        long threshold = AdTool.getAdTool().getAdxManager().getFullAdRewardTime();
        // With a threshold of 15000, a 30000 ms video needs 15000 ms and an 8000 ms video needs
        // 8000 ms; a duration of 0 or less uses the 5000 default.
        long needMs = adInfo.getVideoDuration() > 0
                ? (long) Math.min(adInfo.getVideoDuration(), threshold) : DEFAULT_FULL_REWARD_MS;
        final long endAt = System.currentTimeMillis() + needMs;
        // A fresh token per call makes an earlier countdown's runnable return on its next tick.
        // addTip below replaces that countdown's tip because the tag is the same.
        final Object token = new Object();
        countdownToken = token;
        addTip(TAG_COUNTDOWN, countdownText(needMs), Gravity.TOP | Gravity.END);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (countdownToken != token) {
                    return;
                }
                // The view is missing when the tip was removed, was never added because no
                // activity was on top, or was collected; the loop then ends without re-posting.
                WeakReference<TextView> ref = tips.get(TAG_COUNTDOWN);
                TextView view = ref == null ? null : ref.get();
                if (view == null) {
                    return;
                }
                long left = endAt - System.currentTimeMillis();
                // Time left is measured against endAt rather than counted in ticks, so late ticks
                // do not stretch the wait.
                if (left <= 0) {
                    removeTip(TAG_COUNTDOWN);
                    return;
                }
                view.setText(countdownText(left));
                mainHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    public static void removeClickViewTips() {
        removeTip(TAG_CLICK);
    }

    public static void removeFullCountdownViewTips() {
        removeTip(TAG_COUNTDOWN);
    }

    private static String countdownText(long leftMs) {
        // Rounds up to whole seconds: 4001 ms shows 5, 4000 ms shows 4 and 1 ms shows 1.
        return ((leftMs + 999) / 1000) + "秒后可获得奖励";
    }

    private static void addTip(final String tag, final String text, final int gravity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the same tag first keeps a repeated add from stacking two tips.
                removeNow(tag);
                Activity activity = UnionActivityUtils.getInstance().getCurrentActivity();
                // Without a top activity whose decor view is a FrameLayout, nothing is shown and
                // the tag stays cleared.
                if (activity == null || activity.getWindow() == null
                        || !(activity.getWindow().getDecorView() instanceof FrameLayout)) {
                    return;
                }
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                TextView tip = new TextView(activity);
                tip.setTag(tag);
                tip.setText(text);
                tip.setTextColor(Color.WHITE);
                tip.setTextSize(12);
                tip.setBackgroundColor(0x99000000);
                // Padding is 6 dp vertically and 12 dp horizontally; the 48 dp margin applies at
                // the top or bottom edge that the gravity picks.
                int pad = PxUtils.dpToPx(activity, 6);
                tip.setPadding(pad * 2, pad, pad * 2, pad);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
                int margin = PxUtils.dpToPx(activity, 48);
                lp.setMargins(pad, margin, pad, margin);
                decor.addView(tip, lp);
                // A tip is stored only after it has been attached, so removeNow finds only tips
                // that were attached.
                tips.put(tag, new WeakReference<>(tip));
            }
        });
    }

    private static void removeTip(final String tag) {
        // Posted rather than run at once, so a removal queued from the same thread after an add
        // runs after that add's view exists.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeNow(tag);
            }
        });
    }

    private static void removeNow(String tag) {
        // Because the map entry is removed first, a second removal of the same tag does nothing.
        WeakReference<TextView> ref = tips.remove(tag);
        TextView view = ref == null ? null : ref.get();
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
