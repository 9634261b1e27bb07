package com.lannevel.adx.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.List;

/**
 * An own-ADX draw (full-screen feed) video ad as the ADX server answered it. A payload other than
 * "" and "ownflow" is a placeholder for another network (see UnionAdLoader). A real ad's view
 * shows the creative and the title; render reports it rendered at screen size, startVideo marks
 * it shown, and a click opens the ad's link.
 */
public class LiquidDrawVideoAd {

    private final String id;
    private final String uuid;
    private final String payload;
    private final String extraInfo;
    private final boolean app;
    private final String title;
    private final double duration;
    private final String creative;
    private final String link;
    private InteractionListener listener;
    private View view;
    private boolean started;

    LiquidDrawVideoAd(JSONObject ad) {
        id = ad.optString("id");
        uuid = LiquidFeedAd.uuidOf(ad);
        payload = ad.optString("payload");
        extraInfo = ad.optString("extra_info");
        app = ad.optBoolean("is_app");
        title = ad.optString("title");
        duration = ad.optDouble("duration", 0);
        creative = ad.optString("creative");
        link = ad.optString("link");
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

    public String getTitle() {
        return title;
    }

    /** The video's length in seconds. */
    public double getDuration() {
        return duration;
    }

    public void setInteractionListener(InteractionListener listener) {
        this.listener = listener;
    }

    /** The ad's view, made on first call; must be called on the main thread. */
    public View getView() {
        if (view == null) {
            Context context = AdTool.getAdTool().getContext();
            view = LiquidFeedAd.creativeView(context, title, creative);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked(v, actionType());
                    }
                    LiquidFeedAd.open(v.getContext(), link);
                }
            });
        }
        return view;
    }

    /** Tells the listener the view is ready, at screen size in dp; an ad without a creative fails. */
    public void render() {
        View v = getView();
        if (listener == null) {
            return;
        }
        if (TextUtils.isEmpty(creative)) {
            listener.onRenderFail(v, "no creative", -1);
            return;
        }
        DisplayMetrics metrics = v.getResources().getDisplayMetrics();
        listener.onRenderSuccess(v, metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density);
    }

    /** Starts the video: the first start counts as the ad's show. */
    public void startVideo() {
        if (started) {
            return;
        }
        started = true;
        if (listener != null) {
            listener.onAdShow(getView(), actionType());
        }
    }

    public void destroy() {
        listener = null;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }

    private int actionType() {
        return app ? LiquidFeedAd.ACTION_DOWNLOAD : LiquidFeedAd.ACTION_LANDING;
    }

    public interface DrawVideoAdListener {
        void onError(int code, String message);

        void onLoad(List<LiquidDrawVideoAd> ads);
    }

    public interface InteractionListener {
        void onAdShow(View view, int adType);

        void onAdClicked(View view, int adType);

        void onRenderSuccess(View view, float width, float height);

        void onRenderFail(View view, String msg, int code);
    }
}
