/*
 * Declares a loaded draw video ad and its callbacks. Cached draw ads sit in per-slot lists kept in
 * ComparatorSort order. When one is served from cache, the head entry's cpm, wfSort and cache time
 * are copied onto the request slot, and its getAdInfo goes to the show report before the
 * listener's onLoad receives the ads.
 */
package com.lannevel.union.sdk;

import android.view.View;

import com.lannevel.union.sdk.feed.UnionAdInfo;

import java.util.List;

/**
 * A loaded draw (full-screen vertical video) ad. The host puts {@link #getDrawView()} into its
 * list item and calls {@link #render()}.
 */
public interface UnionDrawVideoAd {

    /**
     * Copied as a string into the slot's wf_sort when a draw ad is served from cache.
     */
    String getWfSort();

    int getProType();

    UnionAdInfo getAdInfo();

    void setAdInfo(UnionAdInfo adInfo);

    /** Whole seconds since the ad was loaded. */
    String getCacheTime();

    String getCpm();

    String source();

    boolean isValid();

    void resume();

    void destroy();

    String getSource();

    String getId();

    String getTitle();

    View getDrawView();

    double getVideoDuration();

    void render();

    void release();

    void setInteractionListener(InteractionListener listener);

    void setVideoListener(VideoListener listener);

    void setCustomItemClickListener(CustomItemClickListener listener);

    interface InteractionListener {
        void onAdClick(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    interface VideoListener {
        void onVideoLoad();

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay();

        void onVideoAdPaused();

        void onVideoAdContinuePlay();

        void onProgressUpdate(long current, long duration);

        void onVideoAdComplete();
    }

    interface CustomItemClickListener {
        void onDownload();

        void onCancel();

        void onTitleClick(int type);
    }

    /**
     * On the cache path, onLoad receives exactly one ad, because the slot's ad count is set to 1
     * before the list is taken.
     */
    interface UnionDrawVideoAdListener {
        void onError(int code, String message);

        void onLoad(List<UnionDrawVideoAd> ads);
    }
}
