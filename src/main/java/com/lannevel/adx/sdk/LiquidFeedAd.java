package com.lannevel.adx.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

/**
 * An own-ADX feed ad as the ADX server answered it. A non-empty payload is no ad but a
 * placeholder ("__sdk__<source>") that sends the slot to another network, with getExtraInfo as
 * that network's placement; otherwise getView shows the creative image (through Glide) and the
 * title, its first time on screen is the show, and a click opens the ad's link.
 */
public class LiquidFeedAd {

    /** Click action types: the ad opens a landing page, or downloads an app. */
    static final int ACTION_LANDING = 1;
    static final int ACTION_DOWNLOAD = 2;

    private final String id;
    private final String uuid;
    private final String payload;
    private final String extraInfo;
    private final String title;
    private final String creative;
    private final String link;
    private final boolean app;
    private InteractionListener listener;
    private View view;
    private boolean shown;

    LiquidFeedAd(JSONObject ad) {
        id = ad.optString("id");
        uuid = uuidOf(ad);
        payload = ad.optString("payload");
        extraInfo = ad.optString("extra_info");
        title = ad.optString("title");
        creative = ad.optString("creative");
        link = ad.optString("link");
        app = ad.optBoolean("is_app");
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

    public boolean isApp() {
        return app;
    }

    public void setInteractionListener(InteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The ad's view, made on first call; must be called on the main thread. Its first time on
     * screen is the ad's show.
     */
    public View getView() {
        if (view == null) {
            final Context context = AdTool.getAdTool().getContext();
            view = creativeView(context, title, creative);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClick(v);
                    }
                    open(v.getContext(), link);
                }
            });
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (shown) {
                        return;
                    }
                    shown = true;
                    if (listener != null) {
                        listener.onAdShow(v);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
        return view;
    }

    /** Makes the view; it shows itself once on screen. */
    public void render() {
        getView();
    }

    public void destroy() {
        listener = null;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }

    /** The server's uuid of the ad, or a new one when it gave none. */
    static String uuidOf(JSONObject ad) {
        String uuid = ad.optString("uuid");
        return TextUtils.isEmpty(uuid) ? UUID.randomUUID().toString().replace("-", "") : uuid;
    }

    /** The creative image filling a frame, with the title along its bottom. */
    static FrameLayout creativeView(Context context, String title, String creative) {
        FrameLayout frame = new FrameLayout(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        if (!TextUtils.isEmpty(creative)) {
            Glide.with(context.getApplicationContext()).load(creative).into(image);
        }
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(0x80000000);
        int pad = dp(context, 8);
        titleView.setPadding(pad, pad, pad, pad);
        frame.addView(titleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return frame;
    }

    /** A small text button in a corner of a creative view. */
    static TextView cornerButton(FrameLayout frame, int gravity) {
        Context context = frame.getContext();
        TextView button = new TextView(context);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(0x80000000);
        int pad = dp(context, 6);
        button.setPadding(pad * 2, pad, pad * 2, pad);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
        params.setMargins(pad * 2, pad * 2, pad * 2, pad * 2);
        frame.addView(button, params);
        return button;
    }

    /** Opens url (a landing page or an app's download) outside the SDK. */
    static void open(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            BLogger.e("UAD_LOG", "Liquid ad link not opened: %s", url);
        }
    }

    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public interface InteractionListener {
        void onAdShow(View view);

        void onAdClick(View view);
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onLoad(List<LiquidFeedAd> ads);
    }
}
