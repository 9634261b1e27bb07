// Stand-in for the Sigmob ad SDK (only what the project calls); answers from standin.Switchboard ("smb").
package com.sigmob.windad.natives;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import standin.Switchboard;

/** One loaded native ad's material. */
public class WindNativeAdData {

    public interface NativeADEventListener {
        void onADExposed();

        void onADClicked();
    }

    private final int ecpm;
    private String title;
    private String desc;
    private String iconUrl;
    private String ctaText;
    private int interactionType;
    private AdAppInfo adAppInfo;

    WindNativeAdData(int ecpm) {
        this.ecpm = ecpm;
    }

    public String getEcpm() {
        return String.valueOf(ecpm);
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCTAText() {
        return ctaText;
    }

    public int getInteractionType() {
        return interactionType;
    }

    public AdAppInfo getAdAppInfo() {
        return adAppInfo;
    }

    public String getDesc() {
        return desc;
    }

    /** The stand-in's ads carry no images. */
    public List<String> getImageUrlList() {
        return new ArrayList<>();
    }

    /** Each click view clicks the ad; the ad shows once the container is on screen. */
    public void bindViewForInteraction(Context context, ViewGroup container, List<View> clickViews,
                                       List<View> creativeViews, View dislikeView,
                                       final NativeADEventListener listener) {
        for (View view : clickViews) {
            view.setOnClickListener(v -> listener.onADClicked());
        }
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                Switchboard.post(listener::onADExposed);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
