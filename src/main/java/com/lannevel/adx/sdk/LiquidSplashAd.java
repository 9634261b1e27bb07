package com.lannevel.adx.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * An own-ADX splash ad as the ADX server answered it. Its view shows the creative, the title and
 * a skip button with the seconds left; once on screen it counts down getDuration seconds and then
 * times over. A click opens the ad's link.
 */
public class LiquidSplashAd {

    private final String title;
    private final double duration;
    private final String creative;
    private final String link;
    private InteractionListener listener;
    private FrameLayout view;

    LiquidSplashAd(JSONObject ad) {
        title = ad.optString("title");
        duration = ad.optDouble("duration", 0);
        creative = ad.optString("creative");
        link = ad.optString("link");
    }

    public void setInteractionListener(InteractionListener listener) {
        this.listener = listener;
    }

    /** The ad's view, made on first call; must be called on the main thread. */
    public View getView() {
        if (view != null) {
            return view;
        }
        view = LiquidFeedAd.creativeView(AdTool.getAdTool().getContext(), title, creative);
        final TextView skip = LiquidFeedAd.cornerButton(view, Gravity.TOP | Gravity.END);
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable countdown = new Runnable() {
            private long left = Math.round(duration * 1000);

            @Override
            public void run() {
                if (left <= 0) {
                    if (listener != null) {
                        listener.onAdTimeOver();
                    }
                    return;
                }
                skip.setText("跳过 " + (left + 999) / 1000);
                long step = Math.min(1000, left);
                left -= step;
                handler.postDelayed(this, step);
            }
        };
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClick(v);
                }
                LiquidFeedAd.open(v.getContext(), link);
            }
        });
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(countdown);
                if (listener != null) {
                    listener.onAdSkip();
                }
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private boolean shown;

            @Override
            public void onViewAttachedToWindow(View v) {
                if (shown) {
                    return;
                }
                shown = true;
                if (listener != null) {
                    listener.onAdShow(v);
                }
                handler.post(countdown);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacks(countdown);
            }
        });
        return view;
    }

    public interface InteractionListener {
        void onAdShow(View view);

        void onAdClick(View view);

        void onAdSkip();

        void onAdTimeOver();
    }
}
