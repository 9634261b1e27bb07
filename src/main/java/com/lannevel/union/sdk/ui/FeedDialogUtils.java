package com.lannevel.union.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.DailyCounter;
import com.lannevel.union.sdk.utils.UnionActivityUtils;

/**
 * The "watch again" dialog offered when a reward video closes. Every reward close goes through
 * {@link #showAgainDialog}, which ends in exactly one listener call: {@code onWatchAgain()} when
 * the user takes the offer, {@code onAdClose()} in every other case (offer declined or dismissed,
 * not wanted by the slot, today's quota used, or no host activity to show it on).
 */
public class FeedDialogUtils {

    private static final String TAG = "UAD_LOG";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The dialog on screen, if any; only touched on the main thread. */
    private static Dialog currentDialog;

    private FeedDialogUtils() {
    }

    public static void showAgainDialog(final UnionRewardVideoAd.UnionRewardAdInteractionListener listener, final UnionAdInfo adInfo) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showOnMainThread(listener, adInfo);
            }
        });
    }

    private static void showOnMainThread(final UnionRewardVideoAd.UnionRewardAdInteractionListener listener, UnionAdInfo adInfo) {
        if (adInfo == null || !adInfo.isWatchAgain() || DailyCounter.getInstance().getCanShowAd() != 1) {
            listener.onAdClose();
            return;
        }
        // The ad's own activity is closing; the dialog goes on the host's activity.
        Activity activity = UnionActivityUtils.getInstance().getCurrentNotAdActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            AdEventReporter.reportShowAgainDialogError("no activity");
            listener.onAdClose();
            return;
        }
        final boolean[] answered = new boolean[1];
        try {
            dismissCurrent();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("再看一个视频")
                    .setMessage("再看一个视频，可以再领一次奖励")
                    .setPositiveButton("再看一个", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            if (!answered[0]) {
                                answered[0] = true;
                                AdEventReporter.reportWatchAgain("0");
                                listener.onWatchAgain();
                            }
                        }
                    })
                    .setNegativeButton("不了，谢谢", null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (currentDialog == d) {
                        currentDialog = null;
                    }
                    if (!answered[0]) {
                        answered[0] = true;
                        listener.onAdClose();
                    }
                }
            });
            dialog.show();
            currentDialog = dialog;
            DailyCounter.getInstance().increase();
            Activity current = UnionActivityUtils.getInstance().getCurrentActivity();
            AdEventReporter.reportShowAgainDialog(current == null ? "" : current.getClass().getName(),
                    activity.getClass().getName());
            AdEventReporter.reportShowAgainFeedDefault();
        } catch (Throwable t) {
            BLogger.e(TAG, "showAgainDialog error: %s", t.getMessage());
            AdEventReporter.reportShowAgainDialogError(String.valueOf(t.getMessage()));
            if (!answered[0]) {
                answered[0] = true;
                listener.onAdClose();
            }
        }
    }

    /**
     * Closes the dialog on screen, e.g. when the ad shown in it was closed; the pending listener
     * then gets onAdClose().
     */
    public static void dismissFeedDialog() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currentDialog != null) {
                    AdEventReporter.reportFeedDialogDelete();
                    dismissCurrent();
                }
            }
        });
    }

    private static void dismissCurrent() {
        Dialog dialog = currentDialog;
        currentDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
            }
        }
    }
}
