package com.lannevel.adx.sdk;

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

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An own-ADX reward video ad as the ADX server answered it. A non-empty backup list or a payload
 * other than "" and "ownflow" is a placeholder for other networks (see UnionAdLoader). A real ad
 * is shown by showRewardVideoAd over the activity: the creative plays for getDuration seconds
 * with a countdown, then the listener hears complete and reward; closing it earlier gives no
 * reward.
 */
public class LiquidRewardVideoAd {

    private final String id;
    private final String uuid;
    private final String payload;
    private final String extraInfo;
    private final List<String> adxBackupList = new ArrayList<>();
    private final boolean app;
    private final String title;
    private final double duration;
    private final String creative;
    private final String link;
    private final String downloadUrl;
    private InteractionListener listener;
    private boolean shown;

    LiquidRewardVideoAd(JSONObject ad) {
        id = ad.optString("id");
        uuid = LiquidFeedAd.uuidOf(ad);
        payload = ad.optString("payload");
        extraInfo = ad.optString("extra_info");
        JSONArray backup = ad.optJSONArray("backup");
        for (int i = 0; backup != null && i < backup.length(); i++) {
            adxBackupList.add(backup.optString(i));
        }
        app = ad.optBoolean("is_app");
        title = ad.optString("title");
        duration = ad.optDouble("duration", 0);
        creative = ad.optString("creative");
        link = ad.optString("link");
        downloadUrl = ad.optString("download_url");
    }

    public String getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPayload() {
        return payload;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    /** The networks to try instead, in order; the caller consumes it. */
    public List<String> getAdxBackupList() {
        return adxBackupList;
    }

    /** Whether the ad advertises an app to download. */
    public boolean isApp() {
        return app;
    }

    public void setInteractionListener(InteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the ad over activity, once, on the main thread. apkDownload lets a click on an app ad
     * start the app's download at once; otherwise the click opens the landing page.
     */
    public void showRewardVideoAd(final Activity activity, final boolean apkDownload) {
        if (shown || activity == null || activity.isFinishing()) {
            return;
        }
        shown = true;
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final FrameLayout overlay = LiquidFeedAd.creativeView(activity, title, creative);
        overlay.setBackgroundColor(Color.BLACK);
        final TextView countdown = LiquidFeedAd.cornerButton(overlay, Gravity.TOP | Gravity.START);
        TextView close = LiquidFeedAd.cornerButton(overlay, Gravity.TOP | Gravity.END);
        close.setText("关闭");
        final Handler handler = new Handler(Looper.getMainLooper());

        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean download = app && apkDownload && !TextUtils.isEmpty(downloadUrl);
                if (listener != null) {
                    listener.onAdClick(download ? LiquidFeedAd.ACTION_DOWNLOAD : LiquidFeedAd.ACTION_LANDING);
                }
                LiquidFeedAd.open(activity, download ? downloadUrl : link);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacksAndMessages(null);
                content.removeView(overlay);
                if (listener != null) {
                    listener.onAdClose();
                }
            }
        });
        content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onAdShow();
        }

        handler.post(new Runnable() {
            private long left = Math.round(duration * 1000);

            @Override
            public void run() {
                if (left <= 0) {
                    countdown.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onVideoComplete();
                        listener.onRewardVerify();
                    }
                    return;
                }
                countdown.setText((left + 999) / 1000 + "s");
                long step = Math.min(1000, left);
                left -= step;
                handler.postDelayed(this, step);
            }
        });
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onLoad(LiquidRewardVideoAd ad);
    }

    public interface InteractionListener {
        void onAdShow();

        /** actionType: 1 landing page, 2 app download. */
        void onAdClick(int actionType);

        void onAdClose();

        void onVideoComplete();

        void onRewardVerify();
    }
}
