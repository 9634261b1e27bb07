// Stand-in for the Baidu ad SDK (only what the project calls): one template (express) ad.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;

import standin.Switchboard;

public class ExpressResponse {
    private final Context context;
    private final String unitId;
    private final int ecpm;
    private final NativeResponse adData;
    private ExpressInteractionListener listener;
    private View view;

    public interface ExpressInteractionListener {
        void onAdClick();

        void onAdExposed();

        void onAdRenderFail(View view, String message, int code);

        void onAdRenderSuccess(View view, float width, float height);
    }

    ExpressResponse(Context context, String unitId, int ecpm) {
        this.context = context;
        this.unitId = unitId;
        this.ecpm = ecpm;
        this.adData = new NativeResponse(unitId, ecpm);
    }

    public String getECPMLevel() {
        return String.valueOf(ecpm);
    }

    /** The ad's material; the stand-in reuses NativeResponse for it. */
    public NativeResponse getAdData() {
        return adData;
    }

    public void biddingSuccess(LinkedHashMap<String, Object> info, BiddingListener listener) {
        Bidding.notice("win", unitId, info, listener);
    }

    public void biddingFail(LinkedHashMap<String, Object> info, BiddingListener listener) {
        Bidding.notice("loss", unitId, info, listener);
    }

    public void setInteractionListener(ExpressInteractionListener listener) {
        this.listener = listener;
    }

    /** The template's view; the ad shows once it is on screen, and a click on it clicks the ad. */
    public View getExpressAdView() {
        if (view == null) {
            view = new FrameLayout(context);
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClick();
                }
            });
            NativeResponse.showWhenAttached(view, () -> {
                if (listener != null) {
                    listener.onAdExposed();
                }
            });
        }
        return view;
    }

    /** Renders at once, at no particular size. */
    public void render() {
        final View rendered = getExpressAdView();
        Switchboard.post(() -> {
            if (listener != null) {
                listener.onAdRenderSuccess(rendered, 0, 0);
            }
        });
    }
}
