package com.lannevel.adx.sdk;

import android.view.View;

/**
 * An own-ADX splash ad: the view a splash container shows and the listener for its events.
 * Nothing loads one yet; MultiSourceSplashAd shows it when it has one.
 */
public class LiquidSplashAd {

    private final View view;
    private InteractionListener listener;

    LiquidSplashAd(View view) {
        this.view = view;
    }

    public void setInteractionListener(InteractionListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return view;
    }

    public interface InteractionListener {
        void onAdShow(View view);

        void onAdClick(View view);

        void onAdSkip();

        void onAdTimeOver();
    }
}
