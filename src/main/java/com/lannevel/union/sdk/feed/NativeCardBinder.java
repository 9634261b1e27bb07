/*
 * Builds one card for a self-render ad from the GDT, TT, KS, Baidu or Sigmob SDK and wires the
 * network's callbacks into the shared Events interface. Each bind method reads the ad's title,
 * description, images and action text and passes them to Card. Card inflates the layout, keeps
 * either the three-image row or the single image and video area, and records the root and action
 * view as click views. The bind method then registers those views with the network SDK, sets a
 * video view where the ad has one, and returns the view to host, the action view and the video
 * flag.
 */
package com.lannevel.union.sdk.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobads.sdk.api.NativeResponse;
import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsNativeAd;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.R;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.sigmob.windad.natives.WindNativeAdData;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a self-render (native) ad of any network into the SDK's card layout
 * ({@code union_feed_card}): title, description, action text, the image(s) or the network's video
 * view, and registers the card with the network so that the network reports show and click. Used
 * by the feed ads of a list and by native ads shown full screen.
 */
final class NativeCardBinder {

    /**
     * Tag for every error logged by the card binders, including image loads and network render
     * errors.
     */
    private static final String TAG = "UAD_FEED_LOG";

    /** GDT ad pattern of a video ad. */
    private static final int GDT_PATTERN_VIDEO = 2;
    /** GDT ad pattern of a three-image ad. */
    private static final int GDT_PATTERN_3IMAGES = 3;

    /** What a bound ad reports back. */
    interface Events {
        /**
         * Forwarded from each network's exposure callback.
         */
        void onShow();

        /**
         * Forwarded from every click callback the network reports, so one user tap may arrive
         * through either of TT's two click methods.
         */
        void onClick();

        /** The ad's video started playing (its first frame is on screen). */
        void onVideoStart();

        /**
         * Forwarded from the network's video-completed callback; only the GDT and TT paths ever
         * call it.
         */
        void onVideoComplete();

        /** The download state of an app ad changed; the action text has been updated. */
        void onStatusChanged();
    }

    /** The card root handed to the host; null when the ad could not be rendered. */
    final View view;
    /** The action (CTA) view, a registered click view; clicking it clicks the ad. */
    final TextView action;
    /** Whether the card plays the ad's video. */
    final boolean video;

    /**
     * Built only by the bind methods, which fill all three fields from the card they just made.
     */
    private NativeCardBinder(View view, TextView action, boolean video) {
        this.view = view;
        this.action = action;
        this.video = video;
    }

    /** The inflated card, filled with the ad's texts and images. */
    private static final class Card {
        /**
         * Inflated without a parent, so the caller places it: the GDT binder wraps it in a
         * container, and the others hand it over directly.
         */
        final ViewGroup root;
        final TextView title;
        final TextView desc;
        final TextView action;
        final FrameLayout videoContainer;
        /**
         * Holds the root and the action view in that order; every bind method passes this same
         * list to its network as the clickable views.
         */
        final List<View> clickViews = new ArrayList<>();

        Card(Context context, String titleText, String descText, String actionText, List<String> images, boolean video) {
            root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.union_feed_card, null);
            title = root.findViewById(R.id.title);
            desc = root.findViewById(R.id.desc);
            action = root.findViewById(R.id.action);
            videoContainer = root.findViewById(R.id.native_video_container);
            // A null title or description becomes empty text, so no text from the layout shows
            // through.
            title.setText(titleText == null ? "" : titleText);
            desc.setText(descText == null ? "" : descText);
            // When actionText is empty, the action view keeps whatever text the layout gives it.
            if (!TextUtils.isEmpty(actionText)) {
                action.setText(actionText);
            }
            LinearLayout cardRoot = root.findViewById(R.id.feed_card_root);
            View single = root.findViewById(R.id.video_root);
            // The second child of the card root holds the three-image row.
            View multi = cardRoot.getChildAt(1);
            // The three-image row is kept only for a non-video ad with at least three images, and
            // only the first three are loaded. Two images, or a video ad, fall through to the
            // single layout.
            if (!video && images != null && images.size() >= 3) {
                cardRoot.removeView(single);
                int[] ids = {R.id.image1, R.id.image2, R.id.image3};
                for (int i = 0; i < ids.length; i++) {
                    load(context, images.get(i), (ImageView) root.findViewById(ids[i]));
                }
            } else {
                // In the single layout the first image is still loaded, even for a video ad, whose
                // video container sits in video_root.
                cardRoot.removeView(multi);
                if (images != null && !images.isEmpty()) {
                    load(context, images.get(0), (ImageView) root.findViewById(R.id.image));
                }
            }
            clickViews.add(root);
            clickViews.add(action);
        }
    }

    /**
     * Skips an empty url or a missing view. A Glide failure is logged, not thrown, so one bad
     * image does not stop the card from binding.
     */
    private static void load(Context context, String url, ImageView target) {
        if (TextUtils.isEmpty(url) || target == null) {
            return;
        }
        try {
            Glide.with(context).load(url).into(target);
        } catch (Throwable t) {
            BLogger.e(TAG, "card image load error: %s", t.getMessage());
        }
    }

    /**
     * Drops empty urls, so an ad with no image url gives an empty list and the card loads no
     * image.
     */
    private static List<String> list(String... urls) {
        List<String> result = new ArrayList<>();
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                result.add(url);
            }
        }
        return result;
    }

    /** Action text of a GDT ad from its app's download state. */
    static String gdtActionText(Context context, NativeUnifiedADData data) {
        // A non-app ad always gets the landing text, whatever its status.
        if (!data.isAppAd()) {
            return context.getString(R.string.feed_ad_action_landing);
        }
        // Only the status values listed get their own text; any other value falls back to the
        // landing text. For example, status 4 with progress 37 gives the text "下载37%".
        switch (data.getAppStatus()) {
            case 0:
            case 32:
                return context.getString(R.string.feed_ad_action_download);
            case 4:
                return "下载" + data.getProgress() + "%";
            case 8:
                return "安装";
            case 16:
                return "下载失败，重新下载";
            case 1:
                return context.getString(R.string.draw_ad_action_open);
            default:
                return context.getString(R.string.feed_ad_action_landing);
        }
    }

    /** GDT self-render: the card sits in GDT's ad container, a video plays in a GDT media view. */
    static NativeCardBinder bindGdt(final Context context, final NativeUnifiedADData data, final boolean muted, final Events events) {
        // Only pattern 2 counts as video; pattern 3 takes the image list and every other pattern
        // takes the single image url.
        final boolean video = data.getAdPatternType() == GDT_PATTERN_VIDEO;
        List<String> images = data.getAdPatternType() == GDT_PATTERN_3IMAGES ? data.getImgList() : list(data.getImgUrl());
        final Card card = new Card(context, data.getTitle(), data.getDesc(), gdtActionText(context, data), images, video);
        // The card is placed inside GDT's container before bindAdToView, and this container, not
        // card.root, is what the host receives.
        NativeAdContainer container = new NativeAdContainer(context);
        container.addView(card.root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Binding happens before the event listener is set.
        data.bindAdToView(context, container, null, card.clickViews, null);
        data.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                events.onShow();
            }

            @Override
            public void onADClicked() {
                events.onClick();
            }

            @Override
            public void onADError(AdError adError) {
                BLogger.e(TAG, "gdt native error %d:%s", adError.getErrorCode(), adError.getErrorMsg());
            }

            @Override
            public void onADStatusChanged() {
                card.action.setText(gdtActionText(context, data));
                events.onStatusChanged();
            }
        });
        if (video) {
            // The media view fills the card's video container; the muted flag comes from the
            // caller.
            MediaView mediaView = new MediaView(context);
            card.videoContainer.addView(mediaView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            VideoOption option = new VideoOption.Builder()
                    .setAutoPlayPolicy(1)
                    .setAutoPlayMuted(muted)
                    .build();
            // Only start and completion are forwarded to the host; errors are logged and the other
            // stages are ignored.
            data.bindMediaView(mediaView, option, new NativeADMediaListener() {
                @Override
                public void onVideoInit() {
                }

                @Override
                public void onVideoLoading() {
                }

                @Override
                public void onVideoReady() {
                }

                @Override
                public void onVideoLoaded(int duration) {
                }

                @Override
                public void onVideoStart() {
                    events.onVideoStart();
                }

                @Override
                public void onVideoPause() {
                }

                @Override
                public void onVideoResume() {
                }

                @Override
                public void onVideoCompleted() {
                    events.onVideoComplete();
                }

                @Override
                public void onVideoError(AdError adError) {
                    BLogger.e(TAG, "gdt native video error %d:%s", adError.getErrorCode(), adError.getErrorMsg());
                }

                @Override
                public void onVideoStop() {
                }

                @Override
                public void onVideoClicked() {
                }
            });
        }
        return new NativeCardBinder(container, card.action, video);
    }

    /** TT self-render: a video ad shows the SDK's video view; the card is registered with TT. */
    static NativeCardBinder bindTt(Context context, TTFeedAd ad, final Events events) {
        // A positive video duration marks the ad as video, which also keeps the card in the single
        // layout.
        final boolean video = ad.getVideoDuration() > 0;
        // Only TT images that report themselves valid are used, so invalid ones never reach Card.
        List<String> images = new ArrayList<>();
        List<TTImage> imageList = ad.getImageList();
        if (imageList != null) {
            for (TTImage image : imageList) {
                if (image != null && image.isValid()) {
                    images.add(image.getImageUrl());
                }
            }
        }
        // The ad's own button text wins; otherwise a download-type interaction gets the download
        // text and anything else gets the landing text.
        String actionText = TextUtils.isEmpty(ad.getButtonText())
                ? context.getString(ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD ? R.string.feed_ad_action_download : R.string.feed_ad_action_landing)
                : ad.getButtonText();
        Card card = new Card(context, ad.getTitle(), ad.getDescription(), actionText, images, video);
        if (video) {
            // A null ad view leaves the video container empty, but the card is still marked as
            // video.
            View videoView = ad.getAdView();
            if (videoView != null) {
                card.videoContainer.addView(videoView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            ad.setVideoAdListener(new TTFeedAd.VideoAdListener() {
                @Override
                public void onVideoLoad(TTFeedAd ad) {
                }

                @Override
                public void onVideoError(int errorCode, int extraCode) {
                    BLogger.e(TAG, "tt feed video error %d/%d", errorCode, extraCode);
                }

                @Override
                public void onVideoAdStartPlay(TTFeedAd ad) {
                    events.onVideoStart();
                }

                @Override
                public void onVideoAdPaused(TTFeedAd ad) {
                }

                @Override
                public void onVideoAdContinuePlay(TTFeedAd ad) {
                }

                @Override
                public void onProgressUpdate(long current, long duration) {
                }

                @Override
                public void onVideoAdComplete(TTFeedAd ad) {
                    events.onVideoComplete();
                }
            });
        }
        // card.root is the container, and an empty list is passed as the creative views. Both the
        // normal click and the creative click report onClick.
        ad.registerViewForInteraction(card.root, card.clickViews, new ArrayList<View>(), new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                events.onClick();
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                events.onClick();
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                events.onShow();
            }
        });
        return new NativeCardBinder(card.root, card.action, video);
    }

    /** KS self-render: the card shows the ad's images and is registered with KS. */
    static NativeCardBinder bindKs(Context context, KsNativeAd ad, final Events events) {
        // KS cards never play video; up to three non-empty image urls pick the layout as usual.
        List<String> images = new ArrayList<>();
        List<KsImage> imageList = ad.getImageList();
        if (imageList != null) {
            for (KsImage image : imageList) {
                if (image != null && !TextUtils.isEmpty(image.getImageUrl())) {
                    images.add(image.getImageUrl());
                }
            }
        }
        // An app package name means a download ad; without one the landing text is used.
        String actionText = context.getString(!TextUtils.isEmpty(ad.getAppPackageName())
                ? R.string.feed_ad_action_download : R.string.feed_ad_action_landing);
        // Falls back to the ad description as the title when there is no app name, so the title
        // and description can show the same text.
        String title = TextUtils.isEmpty(ad.getAppName()) ? ad.getAdDescription() : ad.getAppName();
        Card card = new Card(context, title, ad.getAdDescription(), actionText, images, false);
        ad.registerViewForInteraction(card.root, card.clickViews, new KsNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, KsNativeAd ad) {
                events.onClick();
            }

            @Override
            public void onAdShow(KsNativeAd ad) {
                events.onShow();
            }
        });
        return new NativeCardBinder(card.root, card.action, false);
    }

    /** Baidu self-render: the card shows the ad's image and is registered with Baidu. */
    static NativeCardBinder bindBaidu(Context context, NativeResponse response, final Events events) {
        // As with KS, the presence of an app package picks the download or landing text.
        String actionText = context.getString(!TextUtils.isEmpty(response.getAppPackage())
                ? R.string.feed_ad_action_download : R.string.feed_ad_action_landing);
        // Baidu gives one image url, so the card always uses the single-image layout.
        Card card = new Card(context, response.getTitle(), response.getDesc(), actionText,
                list(response.getImageUrl()), false);
        // The empty list passed after the click views is given to Baidu as an empty list, not
        // null.
        response.registerViewForInteraction(card.root, card.clickViews, new ArrayList<View>(),
                new NativeResponse.AdInteractionListener() {
                    @Override
                    public void onADExposed() {
                        events.onShow();
                    }

                    @Override
                    public void onAdClick() {
                        events.onClick();
                    }
                });
        return new NativeCardBinder(card.root, card.action, false);
    }

    /** Sigmob self-render: the card shows the ad's image and is bound to Sigmob. */
    static NativeCardBinder bindSigmob(Context context, WindNativeAdData data, final Events events) {
        // Sigmob's own CTA text wins; otherwise interaction type 1 gets the download text and any
        // other type gets the landing text.
        String actionText = TextUtils.isEmpty(data.getCTAText())
                ? context.getString(data.getInteractionType() == 1 ? R.string.feed_ad_action_download : R.string.feed_ad_action_landing)
                : data.getCTAText();
        // This list may hold three or more urls, in which case Card shows the three-image row; a
        // null list leaves the images empty.
        List<String> images = data.getImageUrlList();
        Card card = new Card(context, data.getTitle(), data.getDesc(), actionText, images, false);
        // card.root and the click views are bound with an empty list and a null argument; only
        // exposure and click are forwarded.
        data.bindViewForInteraction(context, card.root, card.clickViews, new ArrayList<View>(), null,
                new WindNativeAdData.NativeADEventListener() {
                    @Override
                    public void onADExposed() {
                        events.onShow();
                    }

                    @Override
                    public void onADClicked() {
                        events.onClick();
                    }
                });
        return new NativeCardBinder(card.root, card.action, false);
    }
}
