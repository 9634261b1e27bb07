// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api;

import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import standin.Switchboard;

/** A self-rendered ad; it shows when the container it was registered with is attached to a window. */
public class KsNativeAd extends StandInAd {
    KsNativeAd(KsScene scene, Switchboard.Net net) {
        super(scene, net);
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, KsNativeAd ad);

        void onAdShow(KsNativeAd ad);
    }

    public String getAdDescription() {
        return text();
    }

    public String getAppIconUrl() {
        return url("icon.png");
    }

    public List<KsImage> getImageList() {
        return Collections.singletonList(new KsImage(url("image.png")));
    }

    /** No download ad, so no app. */
    public String getAppName() {
        return null;
    }

    public String getAppPackageName() {
        return null;
    }

    public void registerViewForInteraction(final ViewGroup container, List<View> clickViews, final AdInteractionListener listener) {
        for (View view : clickViews) {
            view.setOnClickListener(v -> listener.onAdClicked(v, this));
        }
        final Runnable show = () -> {
            listener.onAdShow(this);
            if (net.click) {
                listener.onAdClicked(container, this);
            }
        };
        if (container.isAttachedToWindow()) {
            showOnce(show);
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    showOnce(show);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }
}
