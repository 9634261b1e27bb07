/*
 * Holds the metadata of one loaded ad, such as title, app package and name, links, image and video
 * URLs, duration, request id and price strings. Static from* factories build it from the ad
 * objects of many ad SDKs. Each factory creates an instance with a fresh UUID and sets source and
 * adMode. It then reads the SDK object through public getters or walks private fields by
 * reflection down to a JSON object, map or holder, which a shared fill* helper copies into the
 * instance. Most failures are caught and logged, so a factory usually returns a partly filled
 * instance instead of throwing. Several factories then call AdFallbackHelper while
 * needsFallbackParse still holds, and most log the result through toString, which writes a subset
 * of the fields as JSON.
 */
package com.lannevel.union.sdk.feed;

import android.text.TextUtils;
import android.util.SparseArray;

import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.baidu.mobads.sdk.api.ExpressResponse;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.baidu.mobads.sdk.api.SplashAd;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.ComplianceInfo;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.kwad.sdk.api.KsDrawAd;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsNativeAd;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.kwad.sdk.core.response.model.AdInfo;
import com.kwad.sdk.core.response.model.AdTemplate;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.noah.api.NativeAd;
import com.noah.api.RewardedVideoAd;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.splash.SplashAD;
import com.sigmob.windad.Splash.WindSplashAD;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAd;
import com.sigmob.windad.rewardVideo.WindRewardVideoAd;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 信息流内容类
 */

public class UnionAdInfo {

    /**
     * Set by the two-argument constructor and setSlotId. It is read back through getSlotIdLong and written
     * to toString as "slotId".
     */
    private long slotId;
    /**
     * Unit id passed to the two-argument constructor; toString writes it as unitId.
     */
    private String unitId;
    /**
     * 图片地址，多个以;分割
     */
    private String img = "";
    /**
     * Video URL. It is written by setVideoUrl, not setVideo, which sets the isVideo flag. It
     * starts as the empty string, so toString writes an empty value instead of leaving the key
     * out.
     */
    private String video = "";
    /**
     * Short tag of the SDK that produced the ad, set by every factory and by
     * applyGdtNativeExpress: tt, gdt, ssp, ks, vv, op, noah, smb or tpo.
     */
    private String source;
    /**
     * Random UUID assigned only in the two-argument constructor. The no-argument constructor
     * leaves it null, and there is no setter.
     */
    private String uuid;
    private int height;


    private int type = 0;
    /**
     * Defaults to 1 until setSlotType changes it.
     */
    private int slotType = 1;
    private int sortOrder;

    /**
     * Duration as the factories store it. Most multiply the SDK value by 1000, so 15 becomes
     * 15000.0. fromBaiduNative stores getDuration without scaling.
     */
    private double videoDuration;
    private String appId;

    private boolean interactive;
    private String label;
    private boolean clickable;
    /**
     * Numeric price defaulting to 0.0. It is separate from the string bidPrice, which toString
     * writes under the cpm key.
     */
    private double price = 0.0;
    private double reservedPrice = 0.0;


    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }


    /**
     * Leaves slotId at 0 and unitId and uuid null. The field initialisers still run, so title,
     * img, packageName and the other initialised strings start with their defaults.
     */
    public UnionAdInfo() {

    }

    /**
     * Used by every factory. Each call draws a new UUID, so two instances built from the same SDK
     * ad differ in uuid.
     */
    public UnionAdInfo(long slotId, String unitId) {
        this.slotId = slotId;
        this.unitId = unitId;
        uuid = UUID.randomUUID().toString();
    }

    public int getAdLevel() {
        return adLevel;
    }

    public void setAdLevel(int value) {
        adLevel = value;
    }

    public int getDrawMode() {
        return drawMode;
    }

    public void setDrawMode(int value) {
        drawMode = value;
    }

    /** True when the slot's ad_online_staus, copied into drawMode, is 1. */
    public boolean isDrawMode() {
        return drawMode == 1;
    }

    public boolean isNewBidding() {
        return newBidding;
    }

    public void setNewBidding(boolean newBidding) {
        this.newBidding = newBidding;
    }

    public boolean isWatchAgain() {
        return watchAgain;
    }

    public void setWatchAgain(boolean watchAgain) {
        this.watchAgain = watchAgain;
    }

    public void setHeight(int value) {
        height = value;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    public void setPlayable(boolean playable) {
        this.playable = playable;
    }

    public String getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(String imageUrls) {
        this.imageUrls = imageUrls;
    }

    public String getEcpmLevel() {
        return ecpmLevel;
    }

    public void setEcpmLevel(String ecpmLevel) {
        this.ecpmLevel = ecpmLevel;
    }

    public void setLinkValid(boolean linkValid) {
        this.linkValid = linkValid;
    }

    public int getLinkType() {
        return linkType;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public String getGdtAdType() {
        return gdtAdType;
    }

    public void setGdtAdType(String gdtAdType) {
        this.gdtAdType = gdtAdType;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getWebLink() {
        return webLink;
    }

    public void setWebLink(String webLink) {
        this.webLink = webLink;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getBxInfo() {
        return bxInfo;
    }

    public void setBxInfo(String bxInfo) {
        this.bxInfo = bxInfo;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        // Sets only the isVideo flag; the video URL field is written through setVideoUrl.
        isVideo = video;
    }

    public String getDspId() {
        return dspId;
    }

    /**
     * Writes the same value to both dspId and dsp, so getDspId and getDsp agree after this call.
     * The TT factories pass the tag_id media extra here.
     */
    public void setDsp(String dspId) {
        this.dspId = dspId;
        this.dsp = dspId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getSlotType() {
        return slotType;
    }

    public void setSlotType(int slotType) {
        this.slotType = slotType;
    }

    public boolean isApp() {
        return isApp;
    }

    public void setApp(boolean app) {
        isApp = app;
    }

    public int getOriginType() {
        return originType;
    }

    public void setOriginType(int originType) {
        this.originType = originType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDemoUrl() {
        return demoUrl;
    }

    public void setDemoUrl(String demoUrl) {
        this.demoUrl = demoUrl;
    }

    public String getEcpm() {
        return ecpm;
    }

    public void setEcpm(String ecpm) {
        this.ecpm = ecpm;
    }

    public String getLandingPage() {
        return landingPage;
    }

    public void setLandingPage(String landingPage) {
        this.landingPage = landingPage;
    }

    public long getValidTime() {
        return validTime;
    }

    public void setValidTime(long validTime) {
        this.validTime = validTime;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getWfSort() {
        return wfSort;
    }

    public void setWfSort(String wfSort) {
        this.wfSort = wfSort;
    }

    public String getPlayUrlAlt() {
        return playUrlAlt;
    }

    public void setPlayUrlAlt(String playUrlAlt) {
        this.playUrlAlt = playUrlAlt;
    }

    public String getBidPrice() {
        return bidPrice;
    }

    public void setBidPrice(String bidPrice) {
        this.bidPrice = bidPrice;
    }

    public long getSlotIdLong() {
        return slotId;
    }

    public void setSlotId(long slotId) {
        this.slotId = slotId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public int getAdMode() {
        return adMode;
    }

    /**
     * Factories pass a fixed 0, 2 or 3, or forward a value from their caller such as adMode or
     * exposureMode.
     */
    public void setAdModeValue(int mode) {
        adMode = mode;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        // Maps null to the empty string. Together with the "" initialiser, getDetailUrl never
        // returns null.
        this.detailUrl = detailUrl == null ? "" : detailUrl;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public void setDeveloperName(String developerName) {
        // Maps null to the empty string; with the "" initialiser, getDeveloperName never returns
        // null.
        this.developerName = developerName == null ? "" : developerName;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public String getWebInfo() {
        return webInfo;
    }

    public void setWebInfo(String webInfo) {
        this.webInfo = webInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getIsWechatApp() {
        return isWechatApp;
    }

    public void setIsWechatApp(int isWechatApp) {
        this.isWechatApp = isWechatApp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(double videoDuration) {
        this.videoDuration = videoDuration;
    }

    public String getVideo() {
        return video;
    }

    /**
     * The only writer of the video field; the TT feed fallback tests getVideo with
     * TextUtils.isEmpty before calling it.
     */
    public void setVideoUrl(String video) {
        this.video = video;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getDsp() {
        return dsp;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public int getInteractionType() {
        return interactionType;
    }

    public void setInteractionType(int interactionType) {
        this.interactionType = interactionType;
    }

    public boolean isAppInstall() {
        return isAppInstall;
    }

    public void setAppInstall(boolean appInstall) {
        isAppInstall = appInstall;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getLandingPageCode() {
        return landingPageCode;
    }

    public void setLandingPageCode(int landingPageCode) {
        this.landingPageCode = landingPageCode;
    }

    public String getActUrl() {
        return actUrl;
    }

    public void setActUrl(String actUrl) {
        this.actUrl = actUrl;
    }

    @Override
    public String toString() {
        // Builds a new JSONObject on each call. JSONObject.put removes the key for a null value,
        // so any null field such as title, requestId or gdtAdType is left out of the output
        // instead of being written as null.
        JSONObject json = new JSONObject();
        try {
            json.put("slotId", slotId);
            json.put("source", source);
            json.put("appId", appId);
            json.put("unitId", unitId);
            json.put("uuid", uuid);
            json.put("origin", origin);
            json.put("appInfo", appInfo);
            json.put("webInfo", webInfo);
            json.put("title", title);
            json.put("link", link);
            json.put("packageName", packageName);
            json.put("appName", appName);
            // The isApp key carries isAppInstall, not the isApp field.
            json.put("isApp", isAppInstall);
            json.put("img", img);
            json.put("video", video);
            json.put("videoDuration", videoDuration);
            // The cpm key carries bidPrice, whose default is the string "0".
            json.put("cpm", bidPrice);
            json.put("request_id", requestId);
            json.put("dsp", dsp);
            json.put("valid_time", validTime);
            json.put("wf_sort", wfSort);
            json.put("bx_info", bxInfo);
            json.put("demo_url", demoUrl);
            json.put("gdt_ad_type", gdtAdType);
            json.put("is_wechat_app", isWechatApp);
        } catch (Exception e) {
            // put throws JSONException for a NaN or infinite double such as videoDuration. The
            // keys added before that point are still returned.
            e.printStackTrace();
        }
        return json.toString();
    }


    /**
     * Builds an info for a TT template ad, with adMode taken from the caller. Interaction type 4
     * marks an app install. The holder is reached by one of two field paths, h then bj, or mk then
     * u two superclasses up, and fillFromReflectedObject copies it. AdFallbackHelper is consulted
     * only when this reflection block throws.
     */
    public static UnionAdInfo fromTtNativeExpress(long slotId, String unitId, int adMode, TTNativeExpressAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("tt");
        info.setAdModeValue(adMode);
        if (ad != null) {
            int interactionType = ad.getInteractionType();
            info.setInteractionType(interactionType);
            info.setAppInstall(interactionType == 4);

            // obj may be null, or may hold pro_type as something other than an Integer. Either
            // case makes the unboxing cast throw, and the empty catch leaves linkType at its
            // default of -1.
            Map obj = ad.getMediaExtraInfo();
            try {
                info.setLinkType((int) obj.get("pro_type"));
            } catch (Exception e) {
            }
            try {
                // request_id and tag_id are cast to String. A null extras map or a non-String
                // value throws here, which skips all the reflection below and goes to the outer
                // catch.
                info.setRequestId((String) ad.getMediaExtraInfo().get("request_id"));
                info.setDsp((String) ad.getMediaExtraInfo().get("tag_id"));
                Object objHolder;
                try {
                    Field cFiled = ad.getClass().getDeclaredField("h");
                    cFiled.setAccessible(true);
                    Object holder = cFiled.get(ad);
                    Field objC = holder.getClass().getDeclaredField("bj");
                    objC.setAccessible(true);
                    objHolder = objC.get(holder);
                } catch (Exception e) {
                    // The first path failed. Exceptions from this second path are not caught here
                    // and fall through to the outer catch, which runs the fallback.
                    BLogger.e("UAD_LOG", "catch e: %s", e.getMessage());
                    Field cFiled = ad.getClass().getDeclaredField("mk");
                    cFiled.setAccessible(true);
                    Object holder = cFiled.get(ad);
                    Field objC = holder.getClass().getSuperclass().getSuperclass().getDeclaredField("u");
                    objC.setAccessible(true);
                    objHolder = objC.get(holder);
                }
                // Runs for whichever path succeeded. Its kn lookup can throw to the outer catch;
                // the fields filled before that point stay set.
                fillFromReflectedObject(objHolder, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取头条模版广告信息错误:%s ", e.getMessage());
                // The fallback runs only in this catch. A holder that is found but yields little
                // data is not parsed again here, unlike in the reward and full-screen factories.
                if (AdFallbackHelper.needsFallbackParse(info)) {
                    AdFallbackHelper.fallbackTtNativeExpress(ad, info);
                }
                e.printStackTrace();
            }
        }
        BLogger.d("UAD_LOG", "反射获取头条模版广告信息: %s", info.toString());
        return info;
    }

    /**
     * Builds an info for a TT reward video with adMode fixed at 3. It tries three field paths in
     * turn: c then m; a, a, bj; and u then nr on the superclass. Unlike the template factory, it
     * checks needsFallbackParse after the reflection whether or not that threw.
     */
    public static UnionAdInfo fromTtRewardVideo(long slotId, String unitId, TTRewardVideoAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("tt");
        info.setAdModeValue(3);
        if (ad != null) {
            int interactionType = ad.getInteractionType();
            info.setInteractionType(interactionType);
            info.setAppInstall(interactionType == 4);
            Map obj = ad.getMediaExtraInfo();
            try {
                info.setLinkType((int) obj.get("pro_type"));
            } catch (Exception e) {
            }
            try {
                info.setRequestId((String) ad.getMediaExtraInfo().get("request_id"));
                info.setDsp((String) ad.getMediaExtraInfo().get("tag_id"));
                Object objHolder;
                try {
                    Field cFiled = ad.getClass().getDeclaredField("c");
                    cFiled.setAccessible(true);
                    Object holder = cFiled.get(ad);
                    Field objC = holder.getClass().getDeclaredField("m");
                    objC.setAccessible(true);
                    objHolder = objC.get(holder);
                } catch (Exception e) {
                    try {
                        Field cFiled = ad.getClass().getDeclaredField("a");
                        cFiled.setAccessible(true);
                        Object holder = cFiled.get(ad);
                        Field objC = holder.getClass().getDeclaredField("a");
                        objC.setAccessible(true);
                        holder = objC.get(holder);
                        Field bf = holder.getClass().getDeclaredField("bj");
                        bf.setAccessible(true);
                        objHolder = bf.get(holder);
                    } catch (Exception ex) {
                        // Last path. Its failure escapes both inner catches and is logged by the
                        // outer one, and fillFromReflectedObject is then skipped.
                        Field cFiled = ad.getClass().getDeclaredField("u");
                        cFiled.setAccessible(true);
                        Object holder = cFiled.get(ad);
                        Field objC = holder.getClass().getSuperclass().getDeclaredField("nr");
                        objC.setAccessible(true);
                        objHolder = objC.get(holder);
                    }
                }
                fillFromReflectedObject(objHolder, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取头条激励视频广告信息错误: %s", e.getMessage());
                e.printStackTrace();
            }
        }
        BLogger.d("UAD_LOG", "反射获取头条激励视频广告信息: %s", info.toString());
        // Checked after logging, so the logged string shows the state before any fallback fills
        // fields.
        if (AdFallbackHelper.needsFallbackParse(info)) {
            AdFallbackHelper.fallbackTtReward(ad, info);
        }
        return info;
    }

    /**
     * Builds an info for a TT full-screen video using the single path c then m. The fallback is
     * checked after the reflection whether or not it threw.
     */
    public static UnionAdInfo fromTtFullScreenVideo(long slotId, String unitId, int adMode, TTFullScreenVideoAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("tt");
        info.setAdModeValue(adMode);
        if (ad != null) {
            int interactionType = ad.getInteractionType();
            info.setInteractionType(interactionType);
            info.setAppInstall(interactionType == 4);

            Map obj = ad.getMediaExtraInfo();
            try {
                info.setLinkType((int) obj.get("pro_type"));
            } catch (Exception e) {
            }
            try {
                info.setRequestId((String) ad.getMediaExtraInfo().get("request_id"));
                info.setDsp((String) ad.getMediaExtraInfo().get("tag_id"));
                Field cFiled = ad.getClass().getDeclaredField("c");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field objC = objHolder.getClass().getDeclaredField("m");
                objC.setAccessible(true);
                objHolder = objC.get(objHolder);
                fillFromReflectedObject(objHolder, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取头条全屏视频广告信息错误: %s", e.getMessage());
                e.printStackTrace();
            }
        }

        // adMode changes only the log text here. adMode 0 gets the interstitial message and any
        // other value the full-screen one; the info already carries the value from setAdModeValue.
        if (adMode == 0) {
            BLogger.d("UAD_LOG", "反射获取头条插屏视频广告信息:%s ", info.toString());
        } else {
            BLogger.d("UAD_LOG", "反射获取头条全屏视频广告信息: %s", info.toString());
        }
        if (AdFallbackHelper.needsFallbackParse(info)) {
            AdFallbackHelper.fallbackTtFullScreen(ad, info);
        }
        return info;
    }


    /**
     * Builds an info for a TT self-rendered feed ad with adMode 0. After the reflection attempts,
     * it fills any field still empty from the public TTFeedAd getters. Values found by reflection
     * therefore win, and the getters only fill gaps.
     */
    public static UnionAdInfo fromTtFeed(long slotId, String unitId, TTFeedAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("tt");
        info.setAdModeValue(0);
        if (ad != null) {
            int interactionType = ad.getInteractionType();
            info.setInteractionType(interactionType);
            info.setAppInstall(interactionType == 4);
            Map obj = ad.getMediaExtraInfo();
            try {
                info.setLinkType((int) obj.get("pro_type"));
            } catch (Exception e) {
            }
            try {
                info.setRequestId((String) ad.getMediaExtraInfo().get("request_id"));
                info.setDsp((String) ad.getMediaExtraInfo().get("tag_id"));
                Field cFiled = null;
                Object objHolder = null;
                Field objC = null;
                try {
                    // Three attempts in order: c then m on the class; a then jp one superclass up;
                    // a then jp two superclasses up. Each failure is logged and the next attempt
                    // begins.
                    cFiled = ad.getClass().getDeclaredField("c");
                    cFiled.setAccessible(true);
                    objHolder = cFiled.get(ad);
                    objC = objHolder.getClass().getDeclaredField("m");
                    objC.setAccessible(true);
                    objHolder = objC.get(objHolder);
                } catch (Exception e) {
                    BLogger.e("UAD_LOG", "catch e: %s", e.getMessage());
                    try {
                        cFiled = ad.getClass().getDeclaredField("a");
                        cFiled.setAccessible(true);
                        objHolder = cFiled.get(ad);
                        objC = objHolder.getClass().getSuperclass().getDeclaredField("jp");
                        objC.setAccessible(true);
                        objHolder = objC.get(objHolder);
                    } catch (Exception ee) {
                        BLogger.e("UAD_LOG", "catch ee: %s", e.getMessage());
                        try {
                            cFiled = ad.getClass().getDeclaredField("a");
                            cFiled.setAccessible(true);
                            objHolder = cFiled.get(ad);
                            cFiled = objHolder.getClass().getSuperclass().getSuperclass().getDeclaredField("jp");
                            cFiled.setAccessible(true);
                            objHolder = cFiled.get(objHolder);
                        } catch (Exception eee) {
                            BLogger.e("UAD_LOG", "catch eee: ");
                        }
                    }
                }
                fillFromReflectedObject(objHolder, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取头条自渲染信息流广告信息错误: ");
                e.printStackTrace();
            }
        }

        // 兜底
        try {
            // The gap filling runs even when ad is null. Each block's NullPointerException is then
            // swallowed, so a null ad yields an info holding only the constructor and source
            // values.
            if (TextUtils.isEmpty(info.getTitle())) {
                info.setTitle(ad.getTitle());
            }
        } catch (Exception e) {
        }
        try {
            if (TextUtils.isEmpty(info.getButtonText())) {
                info.setButtonText(ad.getButtonText());
            }
        } catch (Exception e) {
        }
        try {
            if (TextUtils.isEmpty(info.getIconUrl())) {
                // The icon is filled only when reflection left it empty and the TT image has a
                // non-empty URL.
                TTImage ttImage = ad.getIcon();
                if (ttImage != null && !TextUtils.isEmpty(ttImage.getImageUrl())) {
                    info.setIconUrl(ttImage.getImageUrl());
                }
            }
        } catch (Exception e) {
        }
        try {
            // img starts as "", so this runs unless reflection stored a non-empty value. Non-empty
            // URLs are joined with ";" and null entries are skipped, so [a, null, b] gives "a;b".
            // If none remain, img is left unchanged.
            if (TextUtils.isEmpty(info.getImg())) {
                List<TTImage> ttImageList = ad.getImageList();
                if (ttImageList != null && !ttImageList.isEmpty()) {
                    StringBuilder imgList = new StringBuilder();
                    for (int i = 0; i < ttImageList.size(); i++) {
                        String coverImage = ttImageList.get(i) != null ? ttImageList.get(i).getImageUrl() : null;
                        if (!TextUtils.isEmpty(coverImage)) {
                            if (imgList.length() > 0) {
                                imgList.append(";");
                            }
                            imgList.append(coverImage);
                        }
                    }
                    if (imgList.length() > 0) {
                        info.setImg(imgList.toString());
                    }
                }
            }
        } catch (Exception e) {
        }

        try {
            // Filled only when reflection left 0 or less. The getter value is scaled by 1000 like
            // the other durations, so 12.5 becomes 12500.0.
            if (info.getVideoDuration() <= 0) {
                info.setVideoDuration(ad.getVideoDuration() * 1000d);
            }
        } catch (Exception e) {
        }
        try {
            if (TextUtils.isEmpty(info.getVideo())) {
                TTFeedAd.CustomizeVideo cVideo = ad.getCustomVideo();
                if (cVideo != null && !TextUtils.isEmpty(cVideo.getVideoUrl())) {
                    info.setVideoUrl(cVideo.getVideoUrl());
                }
            }
        } catch (Exception e) {
        }

        try {
            // Compliance data goes into the slots fillFromReflectedObject also uses. The app
            // version is stored in webLink and the developer name in deepLink, each only while
            // still empty.
            ComplianceInfo complianceInfo = ad.getComplianceInfo();
            if (complianceInfo != null) {
                if (TextUtils.isEmpty(info.getAppName())) {
                    info.setAppName(complianceInfo.getAppName());
                }
                if (TextUtils.isEmpty(info.getWebLink())) {
                    info.setWebLink(complianceInfo.getAppVersion());
                }
                if (TextUtils.isEmpty(info.getDeepLink())) {
                    info.setDeepLink(complianceInfo.getDeveloperName());
                }
            }
        } catch (Exception e) {
        }

        BLogger.d("UAD_LOG", "反射获取头条自渲染信息流广告信息: %s", info.toString());
        return info;
    }

    /**
     * Builds an info from a TT splash ad by reading c, then m on the holder's superclass. The
     * fallback can be checked twice, in the catch and again after logging. The second check
     * applies only if needsFallbackParse still holds.
     */
    public static UnionAdInfo fromTtSplash(long slotId, String unitId, CSJSplashAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("tt");
        info.setAdModeValue(2);
        if (ad != null) {
            int interactionType = ad.getInteractionType();
            info.setInteractionType(interactionType);
            info.setAppInstall(interactionType == 4);
            Map obj = ad.getMediaExtraInfo();
            try {
                info.setLinkType((int) obj.get("pro_type"));
            } catch (Exception e) {
            }
            try {
                info.setRequestId((String) ad.getMediaExtraInfo().get("request_id"));
                info.setDsp((String) ad.getMediaExtraInfo().get("tag_id"));
                Field cFiled = ad.getClass().getDeclaredField("c");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field objC = objHolder.getClass().getSuperclass().getDeclaredField("m");
                objC.setAccessible(true);
                objHolder = objC.get(objHolder);
                fillFromReflectedObject(objHolder, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取头条开屏广告信息错误: %s", e.getMessage());
                e.printStackTrace();
                if (AdFallbackHelper.needsFallbackParse(info)) {
                    AdFallbackHelper.fallbackTtSplash(ad, info);
                }
            }
        }
        BLogger.d("UAD_LOG", "反射获取头条开屏广告信息:%s ", info.toString());
        if (AdFallbackHelper.needsFallbackParse(info)) {
            AdFallbackHelper.fallbackTtSplash(ad, info);
        }
        return info;
    }

    /**
     * Parses the asset map used by the noah factories. Key 1021 must hold a JSON string containing
     * an ad_content object, and key 102 gives the button text. A missing 1021 entry or a
     * non-String value throws before any field is set, and the outer catch ends the method
     * silently.
     */
    private static void fillFromAdContentMap(HashMap<Integer, Object> dataMap, UnionAdInfo info) {
        if (dataMap == null) {
            return;
        }
        try {
            // The keys are boxed, and HashMap matches by equals, so any Integer key with the same
            // value is found.
            String adContent = (String) dataMap.get(new Integer(1021));
            JSONObject jsonObject = new JSONObject(adContent);
            JSONObject jsonContent = jsonObject.optJSONObject("ad_content");
            // Set before the ad_content check, so the button text is kept even when ad_content is
            // absent.
            String buttonText = (String) dataMap.get(new Integer(102));
            info.setButtonText(buttonText);
            if (jsonContent != null) {
                info.setTitle(jsonContent.optString("title"));
                // The icon is set twice. The logo_url value at the later line replaces app_logo,
                // and an absent logo_url leaves "" because optString returns empty for a missing
                // key.
                info.setIconUrl(jsonContent.optString("app_logo"));
                // The developer name is stored in deepLink, and version_name in webLink below.
                info.setDeepLink(jsonContent.optString("developer"));
                info.setAppName(jsonContent.optString("app_name"));
                info.setPackageName(jsonContent.optString("package_name"));
                // A non-empty package marks an install. An empty package leaves isAppInstall as it
                // was rather than clearing it.
                if (!TextUtils.isEmpty(info.getPackageName())) {
                    info.setAppInstall(true);
                }
                info.setImg(jsonContent.optString("img_1"));
                info.setIconUrl(jsonContent.optString("logo_url"));
                info.setWebLink(jsonContent.optString("version_name"));
                // optString returns "" for a missing key, and new JSONObject("") throws. A missing
                // video block therefore skips the video URL and duration, while the other fields
                // stay set.
                try {
                    String jsonVideo = jsonContent.optString("1_video_aliyun");
                    JSONObject jsonObjectVideo = new JSONObject(jsonVideo);
                    info.setVideoUrl(jsonObjectVideo.optString("LD"));
                    // The duration string is scaled by 1000, e.g. "15" becomes 15000.0. A
                    // non-numeric value throws and leaves the duration unset.
                    info.setVideoDuration(Double.parseDouble(jsonContent.optString("1_video_duration")) * 1000);
                } catch (Exception e) {
                }
                // Set after the inner try, so a failed video block does not skip the link.
                info.setLink(jsonContent.optString("site_url"));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies a TT holder's fields into info; a null holder returns at once. Each group of fields
     * sits in its own try, so one missing field does not stop the others. The kn, rg, endcard and
     * video_duration reads are outside any try, so their failures reach the caller after the
     * earlier fields are stored.
     */
    private static void fillFromReflectedObject(Object objHolder, UnionAdInfo info) throws NoSuchFieldException, IllegalAccessException {
        if (objHolder != null) {
            try {
                // 广告的标题
                Field objTitle = objHolder.getClass().getDeclaredField("bl");
                objTitle.setAccessible(true);
                String title = (String) objTitle.get(objHolder);
                info.setTitle(title);
                // Shares a try with the bl read, so a missing bl also skips the button text.
                Field f = objHolder.getClass().getDeclaredField("a");
                f.setAccessible(true);
                String buttonText = (String) f.get(objHolder);
                info.setButtonText(buttonText);
            } catch (Exception e) {
            }
            try {
                Field objImg1 = objHolder.getClass().getDeclaredField("r");
                objImg1.setAccessible(true);
                Object objImg1Holder = objImg1.get(objHolder);
                // Package, app name and download link come from the r sub-object. isAppInstall
                // then follows whether the package is non-empty, which replaces the
                // interaction-type value the factory set earlier.
                if (objImg1Holder != null) {
                    Field objPackageName = objImg1Holder.getClass().getDeclaredField("ds");
                    objPackageName.setAccessible(true);
                    String packageName = (String) objPackageName.get(objImg1Holder);
                    info.setPackageName(packageName);
                    Field objAppName = objImg1Holder.getClass().getDeclaredField("m");
                    objAppName.setAccessible(true);
                    String appName = (String) objAppName.get(objImg1Holder);
                    info.setAppName(appName);
                    Field objAppDownLoadUrl = objImg1Holder.getClass().getDeclaredField("rg");
                    objAppDownLoadUrl.setAccessible(true);
                    String downloadUrl = (String) objAppDownLoadUrl.get(objImg1Holder);
                    info.setLink(downloadUrl);

                    info.setAppInstall(!TextUtils.isEmpty(info.getPackageName()));
                }
            } catch (Exception e) {
            }
            try {
                // lh is read only when r gave no link, for example when r is null or its rg is
                // empty.
                if (TextUtils.isEmpty(info.getLink())) {
                    Field objDeepLink = objHolder.getClass().getDeclaredField("lh");
                    objDeepLink.setAccessible(true);
                    String deepLink = (String) objDeepLink.get(objHolder);
                    info.setLink(deepLink);
                }
            } catch (Exception e) {
            }
            try {
                // Stores the tj sub-object's rg in webLink and its ds in deepLink, replacing what
                // earlier steps stored there.
                Field objImg1 = objHolder.getClass().getDeclaredField("tj");
                objImg1.setAccessible(true);
                Object objImg1Holder = objImg1.get(objHolder);
                if (objImg1Holder != null) {
                    Field objAppDownLoadUrl = objImg1Holder.getClass().getDeclaredField("rg");
                    objAppDownLoadUrl.setAccessible(true);
                    String downloadUrl = (String) objAppDownLoadUrl.get(objImg1Holder);
                    info.setWebLink(downloadUrl);
                    Field objDeveloper = objImg1Holder.getClass().getDeclaredField("ds");
                    objDeveloper.setAccessible(true);
                    String developer = (String) objDeveloper.get(objImg1Holder);
                    info.setDeepLink(developer);
                }
            } catch (Exception e) {
            }
            try {
                Field objImgList = objHolder.getClass().getDeclaredField("wl");
                objImgList.setAccessible(true);
                // Separators go between entries but not after the last, so three URLs give
                // "u1;u2;u3". An empty list sets img to "". An exception on any element abandons
                // the list and leaves img unchanged.
                ArrayList<Object> imgList = (ArrayList<Object>) objImgList.get(objHolder);
                if (imgList != null) {
                    StringBuilder imgStringBuild = new StringBuilder();
                    for (int i = 0; i < imgList.size(); i++) {
                        Object o = imgList.get(i);
                        Field objImgUrl = o.getClass().getDeclaredField("rg");
                        objImgUrl.setAccessible(true);
                        String imgUrl = (String) objImgUrl.get(o);
                        imgStringBuild.append(imgUrl);
                        if (imgList.size() == 1) {
                        } else if (i == imgList.size() - 1) {
                        } else {
                            imgStringBuild.append(";");
                        }
                    }
                    info.setImg(imgStringBuild.toString());
                }
            } catch (Exception e) {
            }
            try {
                Field objImgLogo = objHolder.getClass().getDeclaredField("us");
                objImgLogo.setAccessible(true);
                Object objLogo = objImgLogo.get(objHolder);
                if (objLogo != null) {
                    Field objImgUrl = objLogo.getClass().getDeclaredField("rg");
                    objImgUrl.setAccessible(true);
                    String logoUrl = (String) objImgUrl.get(objLogo);
                    info.setIconUrl(logoUrl);
                }
            } catch (Exception e) {
            }
            Field objVideoInfo = objHolder.getClass().getDeclaredField("kn");
            objVideoInfo.setAccessible(true);
            Object objVideoInfoHolder = objVideoInfo.get(objHolder);
            Field objMediaInfo = objVideoInfoHolder.getClass().getDeclaredField("rg");
            objMediaInfo.setAccessible(true);
            Object objMediaInfoHolder = objMediaInfo.get(objVideoInfoHolder);

            if (objMediaInfoHolder != null) {
                try {
                    Field objVideoUrl = objMediaInfoHolder.getClass().getDeclaredField("video_url");
                    objVideoUrl.setAccessible(true);
                    String videoUrl = (String) objVideoUrl.get(objMediaInfoHolder);
                    info.setVideoUrl(videoUrl);
                } catch (Exception e) {
                }
                // endcard and video_duration are outside the inner try. A missing field, or a
                // duration that is not a Double, throws to the caller after the video URL is
                // stored.
                Field objDemoUrl = objMediaInfoHolder.getClass().getDeclaredField("endcard");
                objDemoUrl.setAccessible(true);
                String demo = (String) objDemoUrl.get(objMediaInfoHolder);
                info.setDemoUrl(demo);
                Field objDuration = objMediaInfoHolder.getClass().getDeclaredField("video_duration");
                objDuration.setAccessible(true);
                double videoDuration = (double) objDuration.get(objMediaInfoHolder);
                // Scaled by 1000, so 30.0 becomes 30000.0.
                info.setVideoDuration(videoDuration * 1000);
            }
        }
    }

    /**
     * Builds an info for a GDT reward video. It walks field a two superclasses up, then that
     * holder's a, then m on the class or its superclass. It then reads a JSON object from M, or
     * from L when M is null, on the holder's superclass and passes it to fillFromGdtJson. The
     * public getECPM and getECPMLevel values are stored afterwards in requestCount and extraInfo.
     */
    public static UnionAdInfo fromGdtRewardVideo(long slotId, String unitId, RewardVideoAD ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("gdt");
        info.setAdModeValue(3);
        if (ad != null) {
            try {
                if (ad.getExtraInfo() != null) {
                    info.setRequestId((String) ad.getExtraInfo().get("request_id"));
                }
                Field cFiled = ad.getClass().getSuperclass().getSuperclass().getDeclaredField("a");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                cFiled = objHolder.getClass().getDeclaredField("a");
                cFiled.setAccessible(true);
                objHolder = cFiled.get(objHolder);
                Field objC = null;
                try {
                    objC = objHolder.getClass().getDeclaredField("m");
                    objC.setAccessible(true);
                } catch (Exception e) {
                    objC = objHolder.getClass().getSuperclass().getDeclaredField("m");
                    objC.setAccessible(true);
                }
                // If the f1 or V0 read fails after m was read, objHolder already points at the m
                // value, and the M lookup below uses it. If objC.get itself fails, objHolder keeps
                // the earlier object.
                try {
                    objHolder = objC.get(objHolder);
                    Field adTypeField = objHolder.getClass().getDeclaredField("f1");
                    adTypeField.setAccessible(true);
                    // The field is cast to Enum and only its name() text is kept in gdtAdType.
                    Enum objInt1 = (Enum) adTypeField.get(objHolder);
                    info.setGdtAdType(objInt1.name());

                    Field dataGdtAdMode = objHolder.getClass().getDeclaredField("V0");
                    dataGdtAdMode.setAccessible(true);
                    String gdtAdMode = (String) dataGdtAdMode.get(objHolder);
                    info.setDemoUrl(gdtAdMode);
                } catch (Exception e) {
                }
                cFiled = objHolder.getClass().getSuperclass().getDeclaredField("M");
                cFiled.setAccessible(true);
                JSONObject data = (JSONObject) cFiled.get(objHolder);
                if (data == null) {
                    cFiled = objHolder.getClass().getSuperclass().getDeclaredField("L");
                    cFiled.setAccessible(true);
                    data = (JSONObject) cFiled.get(objHolder);
                }
                fillFromGdtJson(data, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取广点通激励视频广告信息错误: %s", e.getMessage());
                e.printStackTrace();
            }
            // Runs whether or not the reflection threw; needsFallbackParse decides whether
            // anything happens.
            if (AdFallbackHelper.needsFallbackParse(info)) {
                AdFallbackHelper.fallbackGdtReward(ad, info);
            }
            // Outside the try, so an exception from these getters reaches the caller.
            info.setRequestCount(ad.getECPM());
            info.setExtraInfo(ad.getECPMLevel());
        }
        BLogger.d("UAD_LOG", "反射获取广点通激励视频广告信息: %s", info.toString());
        return info;
    }

    /**
     * Builds an info for a GDT banner through a fixed chain of nine field reads ending at M on the
     * last holder's superclass. Any missing link aborts the chain and leaves only the ECPM values;
     * there is no fallback.
     */
    public static UnionAdInfo fromGdtBanner(long slotId, String unitId, UnifiedBannerView ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("gdt");
        info.setAdModeValue(0);
        if (ad != null) {
            try {
                Field cFiled = ad.getClass().getDeclaredField("a");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field objA = objHolder.getClass().getSuperclass().getSuperclass().getDeclaredField("a");
                objA.setAccessible(true);
                objHolder = objA.get(objHolder);
                Field objC = objHolder.getClass().getDeclaredField("c");
                objC.setAccessible(true);
                objHolder = objC.get(objHolder);

                Field objD = objHolder.getClass().getDeclaredField("d");
                objD.setAccessible(true);
                objHolder = objD.get(objHolder);
                Field objE = objHolder.getClass().getDeclaredField("e");
                objE.setAccessible(true);
                objHolder = objE.get(objHolder);
                Field objB = objHolder.getClass().getDeclaredField("b");
                objB.setAccessible(true);
                objHolder = objB.get(objHolder);
                Field objActionA = objHolder.getClass().getDeclaredField("a");
                objActionA.setAccessible(true);
                objHolder = objActionA.get(objHolder);
                Field objJ = objHolder.getClass().getDeclaredField("j");
                objJ.setAccessible(true);
                objHolder = objJ.get(objHolder);
                Field objM = objHolder.getClass().getSuperclass().getDeclaredField("M");
                objM.setAccessible(true);
                JSONObject data = (JSONObject) objM.get(objHolder);

                fillFromGdtJson(data, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取广点通banner广告信息错误: %s", e.getMessage());
                e.printStackTrace();
            }
            info.setRequestCount(ad.getECPM());
            info.setExtraInfo(ad.getECPMLevel());
        }
        BLogger.d("UAD_LOG", "反射获取广点通banner广告信息:%s ", info.toString());
        return info;
    }


    /**
     * Builds an info for a GDT self-rendered feed ad. It follows a then d, then takes M from the
     * holder or, when the holder lacks it, from its superclass. fillFromGdtJson stores real_adtype
     * as the interaction type, and getAdPatternType later replaces that value.
     */
    public static UnionAdInfo fromGdtNativeUnified(long slotId, String unitId, NativeUnifiedADData ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("gdt");
        info.setAdModeValue(0);
        if (ad != null) {
            try {
                if (ad.getExtraInfo() != null) {
                    info.setRequestId((String) ad.getExtraInfo().get("request_id"));
                }
                BLogger.e("UAD_FEED_LOG", "反射获取广点通信息流广告信息request_id" + info.getRequestId());
                Field cFiled = ad.getClass().getDeclaredField("a");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field objC = objHolder.getClass().getDeclaredField("d");
                objC.setAccessible(true);
                objHolder = objC.get(objHolder);
                Field objM = null;
                try {
                    objM = objHolder.getClass().getDeclaredField("M");
                    objM.setAccessible(true);
                } catch (Exception e) {
                    BLogger.e("UAD_LOG", "反射获取广点通信息流广告信息error: %s", e.getMessage());
                    objM = objHolder.getClass().getSuperclass().getDeclaredField("M");
                    objM.setAccessible(true);
                }
                JSONObject data = (JSONObject) objM.get(objHolder);
                // When the first lookup already used the superclass M, this repeats the same read
                // and data stays null, and fillFromGdtJson then does nothing.
                if (data == null) {
                    objM = objHolder.getClass().getSuperclass().getDeclaredField("M");
                    objM.setAccessible(true);
                    data = (JSONObject) objM.get(objHolder);
                }
                fillFromGdtJson(data, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取广点通信息流广告信息错误: %s", e.getMessage());
                e.printStackTrace();
            }
            // Replaces the real_adtype value that fillFromGdtJson stored as the interaction type.
            info.setInteractionType(ad.getAdPatternType());
            info.setRequestCount(ad.getECPM());
            info.setExtraInfo(ad.getECPMLevel());
        }
        BLogger.d("UAD_LOG", "反射获取广点通信息流广告信息: %s", info.toString());
        return info;
    }

    /**
     * Builds an info for a GDT draw feed ad with adMode 0. It follows a then e, then reads L on
     * the superclass; the ECPM values and the pattern type then come from the public getters.
     */
    public static UnionAdInfo fromGdtNativeDraw(long slotId, String unitId, boolean mode, NativeUnifiedADData ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("gdt");
        info.setAdModeValue(0);
        if (ad != null) {
            try {
                Field cFiled = ad.getClass().getDeclaredField("a");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field objE = objHolder.getClass().getDeclaredField("e");
                objE.setAccessible(true);
                objHolder = objE.get(objHolder);

                Field objL = objHolder.getClass().getSuperclass().getDeclaredField("L");
                objL.setAccessible(true);
                JSONObject data = (JSONObject) objL.get(objHolder);
                fillFromGdtJson(data, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取广点通draw信息流广告信息错误: ");
                e.printStackTrace();
            }
            info.setInteractionType(ad.getAdPatternType());
            info.setRequestCount(ad.getECPM());
            info.setExtraInfo(ad.getECPMLevel());
        }
        BLogger.d("UAD_LOG", "反射获取广点通draw信息流广告信息: %s", info.toString());
        return info;
    }

    /**
     * Builds an info for a GDT template view, with adMode 3 for video and 0 otherwise. It follows
     * e, then c, then d on the superclass, then reads L on the superclass. The fallback runs only
     * when that path throws. The pattern type and ECPM values come from getBoundData outside the
     * try.
     */
    public static UnionAdInfo fromGdtNativeExpress(long slotId, String unitId, NativeExpressADView ad, boolean isVideo) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("gdt");
        info.setAdModeValue(isVideo ? 3 : 0);
        try {
            // Runs before the null check. With a null ad this throws NullPointerException, which
            // is printed, and the info is returned without further data.
            info.setRequestId((String) ad.getExtraInfo().get("request_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ad != null) {
            try {
                Field cFiled = ad.getClass().getDeclaredField("e");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field objC = objHolder.getClass().getDeclaredField("c");
                objC.setAccessible(true);
                objHolder = objC.get(objHolder);
                Field objD = null;
                objD = objHolder.getClass().getSuperclass().getDeclaredField("d");
                objD.setAccessible(true);
                objHolder = objD.get(objHolder);
                Field objL = objHolder.getClass().getSuperclass().getDeclaredField("L");
                objL.setAccessible(true);
                JSONObject data = (JSONObject) objL.get(objHolder);
                fillFromGdtJson(data, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取广点通模板信息流广告信息错误:%s ", e.getMessage());
                if (AdFallbackHelper.needsFallbackParse(info)) {
                    AdFallbackHelper.fallbackGdtNativeExpress(ad, info);
                }
                e.printStackTrace();
            }
            // Outside the try, so a null getBoundData result throws to the caller.
            info.setInteractionType(ad.getBoundData().getAdPatternType());
            info.setRequestCount(ad.getBoundData().getECPM());
            info.setExtraInfo(ad.getBoundData().getECPMLevel());
        }
        BLogger.d("UAD_LOG", "反射获取广点通模板信息流广告信息:%s ", info.toString());
        return info;
    }


    /**
     * Fills an existing info instead of creating one, so its slotId, unitId and uuid are kept
     * while source and adMode are reset to gdt and 0. The inner hop uses K then a instead of d.
     * The outer try catches everything, including the getBoundData calls. A null info makes the
     * first setter throw into that catch, and null is returned.
     */
    public static UnionAdInfo applyGdtNativeExpress(UnionAdInfo info, NativeExpressADView ad) {
        try {
            info.setSource("gdt");
            info.setAdModeValue(0);
            if (ad != null) {
                try {
                    Field cFiled = ad.getClass().getDeclaredField("e");
                    cFiled.setAccessible(true);
                    Object objHolder = cFiled.get(ad);
                    Field objC = objHolder.getClass().getDeclaredField("c");
                    objC.setAccessible(true);
                    objHolder = objC.get(objHolder);
                    Field objD = null;
                    objD = objHolder.getClass().getSuperclass().getDeclaredField("K");
                    objD.setAccessible(true);
                    objHolder = objD.get(objHolder);

                    Field objJ = objHolder.getClass().getDeclaredField("a");
                    objJ.setAccessible(true);
                    objHolder = objJ.get(objHolder);

                    Field objM = objHolder.getClass().getSuperclass().getDeclaredField("M");
                    objM.setAccessible(true);
                    JSONObject data = (JSONObject) objM.get(objHolder);
                    fillFromGdtJson(data, info);
                } catch (Exception e) {
                    BLogger.e("UAD_LOG", "反射获取广点通的模板信息流广告信息错误: %s", e.getMessage());
                    if (AdFallbackHelper.needsFallbackParse(info)) {
                        AdFallbackHelper.fallbackGdtNativeExpress(ad, info);
                    }
                    e.printStackTrace();
                }
                info.setInteractionType(ad.getBoundData().getAdPatternType());
                info.setRequestCount(ad.getBoundData().getECPM());
                info.setExtraInfo(ad.getBoundData().getECPMLevel());
            }
            BLogger.d("UAD_LOG", "反射获取广点通的模板信息流广告信息:%s ", info.toString());
        } catch (Exception e) {
            BLogger.e("UAD_LOG", "反射获取广点通的模板信息流广告信息异常: %s", e.getMessage());
        }
        return info;
    }


    /**
     * Builds an info for a GDT splash. It follows a two superclasses up, then a, a and t, then
     * reads M on the superclass; the fallback runs only when this throws.
     */
    public static UnionAdInfo fromGdtSplash(long slotId, String unitId, SplashAD ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("gdt");
        info.setAdModeValue(2);
        if (ad != null) {
            try {
                Field cFiled = ad.getClass().getSuperclass().getSuperclass().getDeclaredField("a");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field objA = objHolder.getClass().getDeclaredField("a");
                objA.setAccessible(true);
                objHolder = objA.get(objHolder);
                Field objA2 = objHolder.getClass().getDeclaredField("a");
                objA2.setAccessible(true);
                objHolder = objA2.get(objHolder);
                Field objT = objHolder.getClass().getDeclaredField("t");
                objT.setAccessible(true);
                objHolder = objT.get(objHolder);
                Field objM = objHolder.getClass().getSuperclass().getDeclaredField("M");
                objM.setAccessible(true);
                JSONObject data = (JSONObject) objM.get(objHolder);
                fillFromGdtJson(data, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取广点通开屏广告信息错误: %s", e.getMessage());
                if (AdFallbackHelper.needsFallbackParse(info)) {
                    AdFallbackHelper.fallbackGdtSplash(ad, info);
                }
                e.printStackTrace();
            }
        }
        BLogger.d("UAD_LOG", "反射获取广点通开屏广告信息:%s ", info.toString());
        return info;
    }


    /**
     * Maps a GDT-style JSON object onto info; the op factory also uses it. desc becomes the title
     * and button_txt the button text. ext supplies the package, app name and pkgurl link,
     * corporation_name goes to deepLink and appcategoryname to landingPage. Most fields are
     * written even when their key is absent, usually with "", so earlier values are replaced.
     */
    private static void fillFromGdtJson(JSONObject data, UnionAdInfo info) {
        if (data != null) {
            JSONObject appInfo = data.optJSONObject("ext");
            try {
                info.setTitle(data.optString("desc", ""));
                info.setButtonText(data.optString("button_txt", ""));
            } catch (Exception e) {

            }
            if (appInfo != null) {
                String packName = appInfo.optString("pkg_name", "");
                info.setPackageName(packName);
                info.setAppInstall(!TextUtils.isEmpty(packName));
                info.setAppName(appInfo.optString("appname", ""));
                info.setLink(appInfo.optString("pkgurl", ""));
            } else {
                // Without ext, isAppInstall is cleared, but the package name, app name and link
                // keep their earlier values.
                info.setAppInstall(false);
            }
            // is_wechat_app_scheme
            try {
                info.setIsWechatApp(data.optInt("is_wechat_app_scheme", 0));
                // Replaces the pkgurl link taken from ext when customized_invoke_url is present.
                String invokeUrl = data.optString("customized_invoke_url", "");
                if (!TextUtils.isEmpty(invokeUrl)) {
                    info.setLink(invokeUrl);
                }
            } catch (Exception e) {
            }
            try {
                info.setDeepLink(data.optString("corporation_name"));
            } catch (Exception e) {
            }
            // real_adtype decides how images are read. Type 3 joins img_list with ";". Type 11
            // joins each material's img with ";" too and collects its txt as a title fallback. Any
            // other type takes the single img.
            int type = data.optInt("real_adtype", 0);
            // real_adtype is stored as the interaction type; several GDT factories then replace it
            // with getAdPatternType.
            info.setInteractionType(type);
            StringBuilder coverStringBuild = new StringBuilder();
            if (type == 3) {
                JSONArray array = data.optJSONArray("img_list");
                // ["a","b","c"] gives "a;b;c", and a single entry gives "a" with no separator.
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        coverStringBuild.append(array.optString(i));
                        if (array.length() == 1) {
                        } else if (i == array.length() - 1) {
                        } else {
                            coverStringBuild.append(";");
                        }
                    }
                }
            } else if (type == 11) {
                JSONArray array = data.optJSONArray("materials");
                StringBuilder descriptionStringBuild = new StringBuilder();
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            // txt values are concatenated with no separator, so "x" and "y" give
                            // "xy". The result becomes the title only if desc left it empty.
                            descriptionStringBuild.append(item.optString("txt"));
                            // A separator is added whenever the builder already has text. An empty
                            // first img therefore lets the next start without ";", while a later
                            // empty img leaves a trailing ";". For example, "", "b", "" gives
                            // "b;".
                            if (coverStringBuild.length() > 0) {
                                coverStringBuild.append(";");
                            }
                            coverStringBuild.append(item.optString("img"));
                        }
                    }
                }
                if (TextUtils.isEmpty(info.getTitle())) {
                    info.setTitle(descriptionStringBuild.toString());
                }
            } else {
                coverStringBuild.append(data.optString("img", ""));
            }
            info.setImg(coverStringBuild.toString());
            info.setVideoUrl(data.optString("video", ""));
            // Scaled by 1000, so 15 gives 15000.0; an absent key gives 0.0.
            info.setVideoDuration(data.optDouble("video_duration", 0) * 1000);
            info.setLandingPage(data.optString("appcategoryname"));
        }
    }

    /**
     * Builds an info for an ssp splash. It reads mAdProd, then T, and hands the result to
     * fillFromBaiduSplashObject.
     */
    public static UnionAdInfo fromBaiduSplash(long slotId, String unitId, SplashAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("ssp");
        info.setAdModeValue(2);
        if (ad != null) {
            try {
                Field cFiled = ad.getClass().getDeclaredField("mAdProd");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field mAdInfo = objHolder.getClass().getDeclaredField("T");
                mAdInfo.setAccessible(true);
                objHolder = mAdInfo.get(objHolder);
                fillFromBaiduSplashObject(objHolder, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取百度开屏视频广告信息错误: %s", e.getMessage());
                e.printStackTrace();
            }
        }
        BLogger.d("UAD_LOG", "反射获取百度开屏视频广告信息: %s", info.toString());
        return info;
    }


    /**
     * Builds an info for an ssp express interstitial. D is read first from the superclass of the
     * mNativeInterstitialAdProd object, then from that object's own class. error keeps the
     * exception that ended the work, so a failure is logged once.
     */
    public static UnionAdInfo fromBaiduExpressInterstitial(long slotId, String unitId, ExpressInterstitialAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("ssp");
        info.setAdModeValue(3);
        if (ad != null) {
            Object objHolder = null;
            Exception error = null;
            try {
                Field cFiled = ad.getClass().getDeclaredField("mNativeInterstitialAdProd");
                cFiled.setAccessible(true);
                Object adProd = cFiled.get(ad);
                Field mAdInfo = adProd.getClass().getSuperclass().getDeclaredField("D");
                mAdInfo.setAccessible(true);
                objHolder = mAdInfo.get(adProd);
            } catch (Exception e) {
                try {
                    BLogger.e("UAD_LOG", "反射获取百度全屏视频catch e:%s ", e.getMessage());
                    // The retry reads the same product object again before looking for D on its
                    // own class.
                    Field cFiled = ad.getClass().getDeclaredField("mNativeInterstitialAdProd");
                    cFiled.setAccessible(true);
                    Object adProd = cFiled.get(ad);
                    Field mAdInfo = adProd.getClass().getDeclaredField("D");
                    mAdInfo.setAccessible(true);
                    objHolder = mAdInfo.get(adProd);
                } catch (Exception ee) {
                    error = ee;
                }
            }
            // the ad info is only parsed when one of the lookups above succeeded
            if (error == null) {
                try {
                    fillFromBaiduInterstitialObject(objHolder, info);
                } catch (Exception e) {
                    error = e;
                }
            }
            if (error != null) {
                BLogger.e("UAD_LOG", "反射获取百度全屏视频广告信息错误: %s", error.getMessage());
                error.printStackTrace();
            }
        }
        BLogger.d("UAD_LOG", "反射获取百度全屏视频广告信息: %s", info.toString());
        return info;
    }


    /**
     * Builds an info for an ssp reward video. act_url and request_id come from getAdDataForKey,
     * each in its own try around the reflection, so each survives a failure of the others. The
     * object at mAdProd then B goes through the splash helper, which reads the duration from O.
     */
    public static UnionAdInfo fromBaiduRewardVideo(long slotId, String unitId, RewardVideoAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("ssp");
        info.setAdModeValue(3);
        if (ad != null) {
            try {
                info.setActUrl((String) ad.getAdDataForKey("act_url"));
            } catch (Exception e) {
            }
            try {
                Field cFiled = ad.getClass().getDeclaredField("mAdProd");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field mAdInfo = objHolder.getClass().getDeclaredField("B");
                mAdInfo.setAccessible(true);
                objHolder = mAdInfo.get(objHolder);
                fillFromBaiduSplashObject(objHolder, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取百度激励视频广告信息错误: %s", e.getMessage());
                e.printStackTrace();
            }
            try {
                // toString on a null result throws, and the empty catch leaves requestId unset.
                info.setRequestId(ad.getAdDataForKey("request_id").toString());
            } catch (Exception e) {
            }
        }
        BLogger.d("UAD_LOG", "反射获取百度激励视频广告信息: %s", info.toString());
        return info;
    }

    public static UnionAdInfo fromGdtInterstitial(long slotId, String unitId, UnifiedInterstitialAD ad, boolean isFullAD) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("gdt");
        info.setAdModeValue(3);

        if (ad != null) {
            try {
                if (ad.getExtraInfo() != null) {
                    info.setRequestId((String) ad.getExtraInfo().get("request_id"));
                }
                Field cFiled = ad.getClass().getSuperclass().getSuperclass().getDeclaredField("a");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field objC = objHolder.getClass().getDeclaredField("a");
                objC.setAccessible(true);
                objHolder = objC.get(objHolder);
                Field objM = null;
                if (isFullAD) {
                    objC = objHolder.getClass().getDeclaredField("a");
                    objC.setAccessible(true);
                    objHolder = objC.get(objHolder);
                    objC = objHolder.getClass().getDeclaredField("c");
                    objC.setAccessible(true);
                    objHolder = objC.get(objHolder);
                    objC = objHolder.getClass().getDeclaredField("a");
                    objC.setAccessible(true);
                    objHolder = objC.get(objHolder);
                    objC = objHolder.getClass().getDeclaredField("c");
                    objC.setAccessible(true);
                    objHolder = objC.get(objHolder);

                    objM = objHolder.getClass().getDeclaredField("B");
                    objM.setAccessible(true);
                    objHolder = objM.get(objHolder);
                    // c and B are read from the B object itself; a failure here loses only
                    // gdtAdType and demoUrl.
                    try {
                        Field adTypeField = objHolder.getClass().getDeclaredField("c");
                        adTypeField.setAccessible(true);
                        Enum objInt1 = (Enum) adTypeField.get(objHolder);
                        info.setGdtAdType(objInt1.name());
                        Field dataGdtAdMode = objHolder.getClass().getDeclaredField("B");
                        dataGdtAdMode.setAccessible(true);
                        String gdtAdMode = (String) dataGdtAdMode.get(objHolder);
                        info.setDemoUrl(gdtAdMode);
                    } catch (Exception e) {
                    }

                    try {
                        objM = objHolder.getClass().getSuperclass().getDeclaredField("M");
                        objM.setAccessible(true);
                    } catch (Exception ee) {
                        BLogger.e("UAD_LOG", "反射获取广点通全屏视频广告信息错误 ee");
                        objM = objHolder.getClass().getDeclaredField("I");
                        objM.setAccessible(true);
                    }
                } else {
                    objC = objHolder.getClass().getDeclaredField("d");
                    objC.setAccessible(true);
                    objHolder = objC.get(objHolder);
                    objM = objHolder.getClass().getDeclaredField("y");
                    objM.setAccessible(true);
                    objHolder = objM.get(objHolder);
                    objM = objHolder.getClass().getSuperclass().getDeclaredField("L");
                    objM.setAccessible(true);
                }
                // objM is the Field picked by the branch above; reading it on the final holder
                // yields the JSON.
                fillFromGdtJson((JSONObject) objM.get(objHolder), info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取广点通全屏视频广告信息错误: ");
                if (AdFallbackHelper.needsFallbackParse(info)) {
                    AdFallbackHelper.fallbackGdtInterstitial(ad, info, isFullAD);
                }
                e.printStackTrace();
            }
        }
        BLogger.d("UAD_LOG", "反射获取广点通全屏视频广告信息: %s", info.toString());
        return info;
    }


    /**
     * Builds an info for an ssp express response. It reads JSON from h then ah and maps it with
     * fillFromBaiduNativeJson.
     */
    public static UnionAdInfo fromBaiduExpress(long slotId, String unitId, ExpressResponse ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("ssp");
        info.setAdModeValue(3);
        if (ad != null) {
            try {
                Field cFiled = ad.getClass().getDeclaredField("h");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                cFiled = objHolder.getClass().getDeclaredField("ah");
                cFiled.setAccessible(true);
                JSONObject data = (JSONObject) cFiled.get(objHolder);
                fillFromBaiduNativeJson(data, info);
                if (ad.getAdData() != null) {
                    // The public package name is used only when the JSON gave none, and it then
                    // also decides isAppInstall.
                    if (TextUtils.isEmpty(info.getPackageName())) {
                        info.setPackageName(ad.getAdData().getAppPackage());
                        info.setAppInstall(!TextUtils.isEmpty(info.getPackageName()));
                    }

                }
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取百度信息流广告信息错误: ");
                e.printStackTrace();
            }
        }
        BLogger.d("UAD_LOG", "反射获取百度信息流广告信息: %s", info.toString());
        return info;
    }

    /**
     * Uses only public NativeResponse getters, each in its own try that catches Throwable. A
     * getter missing at run time, which raises an Error rather than an Exception, then costs only
     * that one field.
     */
    public static UnionAdInfo fromBaiduNative(long slotId, String unitId, NativeResponse ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("ssp");
        info.setAdModeValue(3);
        if (ad != null) {
            try {
                Object actUrl = ad.getAdDataForKey("act_url");
                if (actUrl != null) {
                    info.setActUrl(String.valueOf(actUrl));
                }
            } catch (Throwable t) {
            }
            try {
                String title = ad.getTitle();
                String desc = ad.getDesc();
                // The title falls back to desc and then to "", so a null title with desc "d" gives
                // "d".
                if (TextUtils.isEmpty(title)) {
                    if (!TextUtils.isEmpty(desc)) {
                        title = desc;
                    } else {
                        title = "";
                    }
                }
                info.setTitle(title);
            } catch (Throwable t) {
                BLogger.e("UAD_LOG", "百度NativeResponse getDesc/getTitle error: %s", t.getMessage());
            }
            try {
                info.setPackageName(ad.getAppPackage());
                info.setAppInstall(!TextUtils.isEmpty(ad.getAppPackage()));
            } catch (Throwable t) {
            }
            try {
                info.setAppName(ad.getBrandName());
            } catch (Throwable t) {
            }
            try {
                info.setImg(ad.getImageUrl());
            } catch (Throwable t) {
            }
            try {
                info.setIconUrl(ad.getIconUrl());
            } catch (Throwable t) {
            }
            try {
                String video = ad.getVideoUrl();
                if (!TextUtils.isEmpty(video)) {
                    info.setVideoUrl(video);
                    // Stored as getDuration returns it, without the scaling by 1000 used
                    // elsewhere, and only when a video URL exists.
                    info.setVideoDuration((double) ad.getDuration());
                }
            } catch (Throwable t) {
            }
            try {
                info.setInteractionType(ad.getAdActionType());
            } catch (Throwable t) {
            }
        }
        BLogger.d("UAD_LOG", "百度信息流广告信息(公开API): %s", info.toString());
        return info;
    }


    /**
     * Reads l as the title. y, q and F become package, app name and link; n and m become cover
     * image and icon; z and O become video URL and duration. Fields that share a try stop
     * together, so a missing y also skips the app name and link.
     */
    private static void fillFromBaiduSplashObject(Object objHolder, UnionAdInfo info) {
        if (objHolder != null) {
            try {
                Field objImg1 = objHolder.getClass().getDeclaredField("l");
                objImg1.setAccessible(true);
                String title = (String) objImg1.get(objHolder);
                info.setTitle(title);
            } catch (Exception e) {
            }
            try {
                Field objImg1 = objHolder.getClass().getDeclaredField("y");
                objImg1.setAccessible(true);
                String packageName = (String) objImg1.get(objHolder);
                info.setPackageName(packageName);
                // Set before q and F are read, so isAppInstall reflects y even if those reads
                // fail.
                info.setAppInstall(!TextUtils.isEmpty(info.getPackageName()));
                Field objAppName = objHolder.getClass().getDeclaredField("q");
                objAppName.setAccessible(true);
                String appName = (String) objAppName.get(objHolder);
                info.setAppName(appName);
                Field objAppDownLoadUrl = objHolder.getClass().getDeclaredField("F");
                objAppDownLoadUrl.setAccessible(true);
                String downloadUrl = (String) objAppDownLoadUrl.get(objHolder);
                info.setLink(downloadUrl);
            } catch (Exception e) {
            }
            try {
                Field objCover = objHolder.getClass().getDeclaredField("n");
                objCover.setAccessible(true);
                String coverUrl = (String) objCover.get(objHolder);
                info.setImg(coverUrl);

                Field objIcon = objHolder.getClass().getDeclaredField("m");
                objIcon.setAccessible(true);
                String iconUrl = (String) objIcon.get(objHolder);
                info.setIconUrl(iconUrl);
            } catch (Exception e) {
            }
            try {
                Field objResource = objHolder.getClass().getDeclaredField("z");
                objResource.setAccessible(true);
                String resourceUrl = (String) objResource.get(objHolder);
                info.setVideoUrl(resourceUrl);

                Field objDuration = objHolder.getClass().getDeclaredField("O");
                objDuration.setAccessible(true);
                int duration = (int) objDuration.get(objHolder);
                // O must box to Integer. The product is computed in int before widening, so 15
                // gives 15000.0, and values above 2147483 wrap.
                info.setVideoDuration(duration * 1000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same layout as fillFromBaiduSplashObject, except that the title is read from k and the
     * duration from J.
     */
    private static void fillFromBaiduInterstitialObject(Object objHolder, UnionAdInfo info) {
        if (objHolder != null) {
            try {
                Field objImg1 = objHolder.getClass().getDeclaredField("k");
                objImg1.setAccessible(true);
                String title = (String) objImg1.get(objHolder);
                info.setTitle(title);
            } catch (Exception e) {
            }

            try {
                Field objImg1 = objHolder.getClass().getDeclaredField("y");
                objImg1.setAccessible(true);
                String packageName = (String) objImg1.get(objHolder);
                info.setPackageName(packageName);
                info.setAppInstall(!TextUtils.isEmpty(info.getPackageName()));
                Field objAppName = objHolder.getClass().getDeclaredField("q");
                objAppName.setAccessible(true);
                String appName = (String) objAppName.get(objHolder);
                info.setAppName(appName);
                Field objAppDownLoadUrl = objHolder.getClass().getDeclaredField("F");
                objAppDownLoadUrl.setAccessible(true);
                String downloadUrl = (String) objAppDownLoadUrl.get(objHolder);
                info.setLink(downloadUrl);
            } catch (Exception e) {
            }
            try {
                Field objCover = objHolder.getClass().getDeclaredField("n");
                objCover.setAccessible(true);
                String coverUrl = (String) objCover.get(objHolder);
                info.setImg(coverUrl);

                Field objIcon = objHolder.getClass().getDeclaredField("m");
                objIcon.setAccessible(true);
                String iconUrl = (String) objIcon.get(objHolder);
                info.setIconUrl(iconUrl);
            } catch (Exception e) {
            }
            try {
                Field objResource = objHolder.getClass().getDeclaredField("z");
                objResource.setAccessible(true);
                String resourceUrl = (String) objResource.get(objHolder);
                info.setVideoUrl(resourceUrl);

                Field objDuration = objHolder.getClass().getDeclaredField("J");
                objDuration.setAccessible(true);
                int duration = (int) objDuration.get(objHolder);
                info.setVideoDuration(duration * 1000);
            } catch (Exception e) {
            }
        }
    }


    /**
     * All fields are written, defaulting to "" or 0.0 when absent. The duration is scaled by 1000,
     * and isAppInstall follows whether apk_name is non-empty.
     */
    private static void fillFromBaiduNativeJson(JSONObject data, UnionAdInfo info) {
        if (data != null) {
            // Joins tit and desc with a colon, so "A" and "B" give "A:B" and two absent keys give
            // ":".
            info.setTitle(data.optString("tit", "") + ":" + data.optString("desc", ""));
            String packName = data.optString("apk_name", "");
            info.setPackageName(packName);
            info.setAppName(data.optString("appname", ""));
            info.setLink(data.optString("curl", ""));
            info.setAppInstall(!TextUtils.isEmpty(packName));
            info.setImg(data.optString("w_picurl", ""));
            info.setVideoUrl(data.optString("vurl", ""));
            info.setVideoDuration(data.optDouble("duration", 0) * 1000);
        }
    }

    /**
     * Builds an info for a ks splash. It reads mAdTemplate and, when that is an AdTemplate, uses
     * public fields of the first adInfoList entry. The interaction type from getInteractionType is
     * replaced by adOperationType when base info exists. requestId comes from the llsid media
     * extra in a separate try.
     */
    public static UnionAdInfo fromKsSplash(long slotId, String unitId, KsSplashScreenAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("ks");
        info.setAdModeValue(2);
        if (ad != null) {
            try {
                info.setInteractionType(ad.getInteractionType());
                Field cFiled = ad.getClass().getDeclaredField("mAdTemplate");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                if (objHolder instanceof AdTemplate) {
                    // An empty adInfoList throws IndexOutOfBoundsException and a null list throws
                    // NullPointerException; either skips all the template fields.
                    AdInfo adInfo = ((AdTemplate) objHolder).adInfoList.get(0);
                    if (adInfo != null && adInfo.adBaseInfo != null) {
                        info.setTitle(adInfo.adBaseInfo.adDescription);
                        info.setPackageName(adInfo.adBaseInfo.appPackageName);
                        info.setAppName(adInfo.adBaseInfo.appName);
                        info.setAppInstall(!TextUtils.isEmpty(adInfo.adBaseInfo.appPackageName));
                        info.setInteractionType(adInfo.adBaseInfo.adOperationType);
                        info.setLandingPage(adInfo.adBaseInfo.appCategory);
                        info.setWebLink(adInfo.adBaseInfo.appVersion);
                        info.setDeepLink(adInfo.adBaseInfo.corporationName);
                        info.setIconUrl(adInfo.adBaseInfo.appIconUrl);
                    }
                    if (adInfo != null && adInfo.adConversionInfo != null) {
                        info.setLink(adInfo.adConversionInfo.appDownloadUrl);
                    }
                    if (adInfo != null && adInfo.adMaterialInfo != null) {
                        if (adInfo.adMaterialInfo.materialFeatureList != null && adInfo.adMaterialInfo.materialFeatureList.size() > 0) {
                            info.setImg(adInfo.adMaterialInfo.materialFeatureList.get(0).coverUrl);
                            info.setVideoUrl(adInfo.adMaterialInfo.materialFeatureList.get(0).materialUrl);
                            info.setVideoDuration((double) (adInfo.adMaterialInfo.materialFeatureList.get(0).videoDuration * 1000));
                        }
                    }
                }
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取快手开屏广告信息错误: ");
                e.printStackTrace();
            }
            try {
                // llsid may be of any type; toString keeps it as text, so a Long 123 becomes
                // "123".
                Object logId = ad.getMediaExtraInfo().get("llsid");
                if (logId != null) {
                    info.setRequestId(logId.toString());
                }
            } catch (Exception e) {
            }
        }
        BLogger.d("UAD_LOG", "反射获取快手开屏广告信息:%s ", info.toString());
        return info;
    }

    /**
     * Builds an info for a ks native ad from public getters only. An exception in the first block
     * skips the getters after it, but the llsid request id is still read.
     */
    public static UnionAdInfo fromKsNative(long slotId, String unitId, KsNativeAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("ks");
        info.setAdModeValue(0);
        if (ad != null) {
            try {
                info.setInteractionType(ad.getInteractionType());
                info.setTitle(ad.getAdDescription());
                info.setPackageName(ad.getAppPackageName());
                info.setAppInstall(!TextUtils.isEmpty(ad.getAppPackageName()));
                info.setAppName(ad.getAppName());
                info.setIconUrl(ad.getAppIconUrl());
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "获取快手原生广告信息错误: %s", e.getMessage());
            }
            try {
                Object logId = ad.getMediaExtraInfo().get("llsid");
                if (logId != null) {
                    info.setRequestId(logId.toString());
                }
            } catch (Exception e) {
            }
        }
        BLogger.d("UAD_LOG", "获取快手原生广告信息: %s", info.toString());
        return info;
    }

    /**
     * Builds an info for a ks feed ad. mAdInfo is read through getFieldValue, which also tries the
     * direct superclass.
     */
    public static UnionAdInfo fromKsFeed(long slotId, String unitId, KsFeedAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("ks");
        info.setAdModeValue(0);
        if (ad != null) {
            try {
                info.setInteractionType(ad.getInteractionType());
                Object objItem = getFieldValue(ad, "mAdInfo");
                // Matches the exact class name, so a subclass instance is not parsed. A null value
                // throws NullPointerException into the catch.
                if (objItem.getClass().getName().equals("com.kwad.sdk.core.response.model.AdInfo")) {
                    fillFromKsAdInfo(objItem, info);
                }
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取快手图文广告信息错误: ");
                e.printStackTrace();
            }
            try {
                Object logId = ad.getMediaExtraInfo().get("llsid");
                if (logId != null) {
                    info.setRequestId(logId.toString());
                }
            } catch (Exception e) {
            }
        }
        BLogger.d("UAD_LOG", "反射获取快手图文广告信息: %s", info.toString());
        return info;
    }

    /**
     * Returns the named field's value from the object's class or its direct superclass. It returns
     * null when the object is null, neither class declares the field, or the read fails. Unlike
     * getFieldOfType, it never looks past the direct superclass.
     */
    private static Object getFieldValue(Object object, String fieldName) {
        Object values = null;
        if (object != null) {
            Field field = null;
            try {
                field = object.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
            } catch (Exception e) {
                BLogger.d("UAD_LOG", "反射获取快手错误noField：%s", e.getMessage());
                try {
                    // Only the direct superclass is tried, one level up.
                    field = object.getClass().getSuperclass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                } catch (Exception e1) {
                    BLogger.d("UAD_LOG", "反射获取快手错误noSupField：%s", e1.getMessage());
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
            try {
                if (field != null) {
                    values = field.get(object);
                }
            } catch (Exception e) {
                BLogger.d("UAD_LOG", "反射获取快手错误：%s", e.getMessage());
            }
        }
        return values;
    }

    /**
     * Copies adBaseInfo, adConversionInfo, advertiserInfo and the first materialFeatureList entry
     * into info. It also gathers creative, corporation, advertiser and photo details into a JSON
     * string stored as bxInfo. Values pass through String.valueOf, so a null from getFieldValue is
     * stored as the four-letter text null.
     */
    private static void fillFromKsAdInfo(Object objItem, UnionAdInfo info) {
        try {
            JSONObject jsonExt = new JSONObject();
            Object objBaseInfo = getFieldValue(objItem, "adBaseInfo");
            if (objBaseInfo != null) {
                info.setTitle(String.valueOf(getFieldValue(objBaseInfo, "adDescription")));
                info.setPackageName(String.valueOf(getFieldValue(objBaseInfo, "appPackageName")));
                // Because String.valueOf turns a null into the text null, which TextUtils.isEmpty
                // treats as non-empty, isAppInstall becomes true when the package field is absent.
                info.setAppInstall(!TextUtils.isEmpty(String.valueOf(getFieldValue(objBaseInfo, "appPackageName"))));
                info.setAppName(String.valueOf(getFieldValue(objBaseInfo, "appName")));
                // The cast unboxes to int. A null or non-Integer adOperationType throws, which
                // ends the method before bxInfo is stored.
                info.setInteractionType((int) getFieldValue(objBaseInfo, "adOperationType"));
                info.setLandingPage(String.valueOf(getFieldValue(objBaseInfo, "appCategory")));
                jsonExt.put("creativeId", String.valueOf(getFieldValue(objBaseInfo, "creativeId")));
                jsonExt.put("corporationName", String.valueOf(getFieldValue(objBaseInfo, "corporationName")));
                info.setWebLink(String.valueOf(getFieldValue(objBaseInfo, "appVersion")));
                info.setDeepLink(String.valueOf(getFieldValue(objBaseInfo, "corporationName")));

                info.setIconUrl(String.valueOf(getFieldValue(objBaseInfo, "appIconUrl")));
            }

            Object objConversionInfo = getFieldValue(objItem, "adConversionInfo");
            if (objConversionInfo != null) {
                info.setLink(String.valueOf(getFieldValue(objConversionInfo, "appDownloadUrl")));
            }

            Object objAdvertiserInfo = getFieldValue(objItem, "advertiserInfo");
            if (objAdvertiserInfo != null) {
                jsonExt.put("rawUserName", String.valueOf(getFieldValue(objAdvertiserInfo, "rawUserName")));
                jsonExt.put("bx_userId", String.valueOf(getFieldValue(objAdvertiserInfo, "userId")));
            }

            Object objMaterialInfo = getFieldValue(objItem, "adMaterialInfo");
            if (objMaterialInfo != null) {
                List objMaterialList = (List) getFieldValue(objMaterialInfo, "materialFeatureList");
                if (objMaterialList != null && !objMaterialList.isEmpty()) {
                    Object objMaterialFeature = objMaterialList.get(0);
                    info.setImg(String.valueOf(getFieldValue(objMaterialFeature, "coverUrl")));
                    info.setVideoUrl(String.valueOf(getFieldValue(objMaterialFeature, "materialUrl")));
                    // videoDuration must be an Integer. It is multiplied in int arithmetic and
                    // then widened, so 15 gives 15000.0.
                    info.setVideoDuration((double) ((int) getFieldValue(objMaterialFeature, "videoDuration") * 1000));
                    jsonExt.put("photoId", String.valueOf(getFieldValue(objMaterialFeature, "photoId")));
                    jsonExt.put("webpCoverUrl", String.valueOf(getFieldValue(objMaterialFeature, "webpCoverUrl")));
                }
            }
            // Stored only when every step above completed; an exception anywhere leaves bxInfo as
            // it was.
            info.setBxInfo(jsonExt.toString());

        } catch (Exception e) {
            BLogger.e("UAD_LOG", "反射获取快手信息parseKsInfo：%s", e.getMessage());
        }
    }

    /**
     * Builds an info for a ks reward video. Interaction type 1 marks an app install here, whereas
     * the TT factories use 4. fillFromKsAdInfo later resets isAppInstall from the package name
     * when it gets that far.
     */
    public static UnionAdInfo fromKsRewardVideo(long slotId, String unitId, KsRewardVideoAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("ks");
        info.setAdModeValue(3);
        if (ad != null) {
            try {
                info.setInteractionType(ad.getInteractionType());
                info.setAppInstall(ad.getInteractionType() == 1);
                Object objItem = getFieldValue(ad, "mAdInfo");
                if (objItem.getClass().getName().equals("com.kwad.sdk.core.response.model.AdInfo")) {
                    fillFromKsAdInfo(objItem, info);
                }
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取快手激励视频广告信息错误: %s", e.getMessage());
                e.printStackTrace();
            }
            try {
                Object logId = ad.getMediaExtraInfo().get("llsid");
                if (logId != null) {
                    info.setRequestId(logId.toString());
                }
            } catch (Exception e) {
            }
        }
        BLogger.d("UAD_LOG", "反射获取快手激励视频广告信息:%s ", info.toString());
        return info;
    }

    /**
     * Builds an info for a ks interstitial with adMode 0. Interaction type 1 marks an install
     * until fillFromKsAdInfo resets it.
     */
    public static UnionAdInfo fromKsInterstitial(long slotId, String unitId, KsInterstitialAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("ks");
        info.setAdModeValue(0);
        if (ad != null) {
            try {
                info.setInteractionType(ad.getInteractionType());
                info.setAppInstall(ad.getInteractionType() == 1);
                Object objTemplate = getFieldValue(ad, "mAdTemplate");
                if (objTemplate.getClass().getName().equals("com.kwad.sdk.core.response.model.AdTemplate")) {
                    Field cFiled = objTemplate.getClass().getDeclaredField("adInfoList");
                    cFiled.setAccessible(true);
                    ArrayList list = (ArrayList) cFiled.get(objTemplate);
                    if (list != null && !list.isEmpty()) {
                        // Every entry is parsed in order into the same info, so with several
                        // entries the last entry's values remain. A failing entry is caught inside
                        // fillFromKsAdInfo, and the loop continues.
                        for (Object item : list) {
                            if (item != null) {
                                fillFromKsAdInfo(item, info);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取快手全屏视频广告信息错误: %s", e.getMessage());
                e.printStackTrace();
            }
            try {
                Object logId = ad.getMediaExtraInfo().get("llsid");
                if (logId != null) {
                    info.setRequestId(logId.toString());
                }
            } catch (Exception e) {
            }
        }
        BLogger.d("UAD_LOG", "反射获取快手插屏视频广告信息:%s ", info.toString());
        return info;
    }

    /**
     * Same template parsing as fromKsSplash, with adMode taken from the caller and no llsid
     * request id.
     */
    public static UnionAdInfo fromKsDraw(long slotId, String unitId, int adMode, KsDrawAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("ks");
        info.setAdModeValue(adMode);
        if (ad != null) {
            try {
                info.setInteractionType(ad.getInteractionType());
                Field cFiled = ad.getClass().getDeclaredField("mAdTemplate");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                if (objHolder instanceof AdTemplate) {
                    AdInfo adInfo = ((AdTemplate) objHolder).adInfoList.get(0);
                    if (adInfo != null && adInfo.adBaseInfo != null) {
                        info.setTitle(adInfo.adBaseInfo.adDescription);
                        info.setPackageName(adInfo.adBaseInfo.appPackageName);
                        info.setAppInstall(!TextUtils.isEmpty(adInfo.adBaseInfo.appPackageName));
                        info.setAppName(adInfo.adBaseInfo.appName);
                        info.setInteractionType(adInfo.adBaseInfo.adOperationType);
                        info.setLandingPage(adInfo.adBaseInfo.appCategory);
                        info.setWebLink(adInfo.adBaseInfo.appVersion);
                        info.setDeepLink(adInfo.adBaseInfo.corporationName);
                        info.setIconUrl(adInfo.adBaseInfo.appIconUrl);
                    }
                    if (adInfo != null && adInfo.adConversionInfo != null) {
                        info.setLink(adInfo.adConversionInfo.appDownloadUrl);
                    }
                    if (adInfo != null && adInfo.adMaterialInfo != null) {
                        if (adInfo.adMaterialInfo.materialFeatureList != null && adInfo.adMaterialInfo.materialFeatureList.size() > 0) {
                            info.setImg(adInfo.adMaterialInfo.materialFeatureList.get(0).coverUrl);
                            info.setVideoUrl(adInfo.adMaterialInfo.materialFeatureList.get(0).materialUrl);
                            info.setVideoDuration((double) (adInfo.adMaterialInfo.materialFeatureList.get(0).videoDuration * 1000));
                        }
                    }
                }
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取快手draw视频广告信息错误: ");
                e.printStackTrace();
            }
        }
        BLogger.d("UAD_LOG", "反射获取快手draw模版广告信息:%s ", info.toString());
        return info;
    }


    /**
     * Shares fillFromVivoAd with the interstitial factory; the two differ only in the log tag and
     * the type name.
     */
    public static UnionAdInfo fromVivoRewardVideo(long slotId, String unitId, UnifiedVivoRewardVideoAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("vv");
        info.setAdModeValue(3);
        fillFromVivoAd(ad, info, "UAD_LOG", "激励");
        return info;
    }

    public static UnionAdInfo fromVivoInterstitial(long slotId, String unitId, UnifiedVivoInterstitialAd ad, boolean abandon) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("vv");
        info.setAdModeValue(3);
        fillFromVivoAd(ad, info, "UAD_FULL_LOG", "插屏");
        return info;
    }

    /**
     * Searches the SDK object graph for the ad item and fills info from it. requestId may already
     * be set as a side effect of the search. Any exception from the search or the fill is logged
     * under the given tag.
     */
    private static void fillFromVivoAd(Object container, UnionAdInfo info, String logTag, String adTypeName) {
        if (container == null) {
            return;
        }
        try {
            Object adMaterial = findVivoAdItem(container, info);
            if (adMaterial == null) {
                BLogger.e(logTag, "反射未找到vivo%s广告物料 adObj=%s", adTypeName, container.getClass().getName());
            }
            // Called even when nothing was found; fillFromVivoUnit returns at once on null.
            fillFromVivoUnit(adMaterial, info);
        } catch (Exception e) {
            BLogger.e(logTag, "反射获取vivo%s视频广告信息错误:%s", adTypeName, e.getMessage());
        }
        BLogger.d(logTag, "反射获取vivo%s视频广告信息:%s ", adTypeName, info.toString());
    }

    /**
     * Breadth-first search (at most 80 objects) through the vivo ad object graph for the ad item.
     */
    private static Object findVivoAdItem(Object object, UnionAdInfo info) {
        if (object == null) {
            return null;
        }
        Object firstItem = null;
        ArrayList<Object> queue = new ArrayList<>();
        IdentityHashMap<Object, Object> visited = new IdentityHashMap<>();
        queue.add(object);
        visited.put(object, object);
        // The queue is a list scanned by index, so the limit of 80 counts the objects inspected.
        // Children added beyond that point are queued but never inspected.
        for (int i = 0; i < queue.size() && i < 80; i++) {
            Object current = queue.get(i);
            // Every inspected object is tried for reqId until one is found. fillReqId stops once
            // requestId is non-empty.
            fillReqId(current, info);
            if (isVivoAdItem(current)) {
                // An item with content is returned at once. One without content is kept as the
                // first candidate, and its children are not queued.
                if (hasVivoAdContent(current)) {
                    return current;
                }
                if (firstItem == null) {
                    firstItem = current;
                }
                continue;
            }
            // A holder's adItemData is checked directly before the holder's own children are
            // queued.
            Object itemData = getVivoObjectField(current, "adItemData");
            if (itemData != null && hasVivoAdContent(itemData)) {
                return itemData;
            }
            if (itemData != null && firstItem == null) {
                firstItem = itemData;
            }
            collectChildren(current, queue, visited);
        }
        // Null when no candidate appeared among the inspected objects.
        return firstItem;
    }

    /**
     * Matches by exact class name or by the toString prefix. String.valueOf calls the object's own
     * toString, so every check runs SDK code.
     */
    private static boolean isVivoAdItem(Object object) {
        if (object == null) {
            return false;
        }
        return "com.vivo.ad.g.b".equals(object.getClass().getName())
                || String.valueOf(object).startsWith("ADItemData{");
    }

    /**
     * True when either u or p holds a non-scalar object; these are the two fields fillFromVivoUnit
     * reads first.
     */
    private static boolean hasVivoAdContent(Object adItem) {
        return getVivoObjectField(adItem, "u") != null || getVivoObjectField(adItem, "p") != null;
    }

    /**
     * Treats strings, numbers and booleans as absent, so only nested objects count. A missing
     * field also yields null.
     */
    private static Object getVivoObjectField(Object object, String fieldName) {
        Object value = getFieldOfType(object, fieldName, Object.class);
        if (value == null
                || value instanceof String
                || value instanceof Number
                || value instanceof Boolean) {
            return null;
        }
        return value;
    }

    /**
     * Fills requestId from a String field named reqId anywhere in the class chain, and only while
     * requestId is still empty. An empty or non-String value is ignored.
     */
    private static void fillReqId(Object object, UnionAdInfo info) {
        if (info == null || !TextUtils.isEmpty(info.getRequestId())) {
            return;
        }
        String reqId = (String) getFieldOfType(object, "reqId", String.class);
        if (!TextUtils.isEmpty(reqId)) {
            info.setRequestId(reqId);
        }
    }

    /**
     * Expands one object. Values of a SparseArray, Map or Iterable are queued. Any other object is
     * expanded only when its class name starts with com.vivo, by queuing each non-static,
     * non-primitive field from its class up to, but not including, Object.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void collectChildren(Object object,
                                        List<Object> queue,
                                        IdentityHashMap<Object, Object> visited) {
        if (object instanceof SparseArray) {
            SparseArray array = (SparseArray) object;
            for (int j = 0; j < array.size(); j++) {
                enqueueObject(array.valueAt(j), queue, visited);
            }
            return;
        }
        if (object instanceof Map) {
            Map map = (Map) object;
            for (Object value : map.values()) {
                enqueueObject(value, queue, visited);
            }
            return;
        }
        // An exception while iterating is not caught here; it ends the search in fillFromVivoAd's
        // catch.
        if (object instanceof Iterable) {
            for (Object value : (Iterable) object) {
                enqueueObject(value, queue, visited);
            }
            return;
        }
        // Objects of other packages are not opened, which keeps the search inside the SDK's own
        // types.
        if (!object.getClass().getName().startsWith("com.vivo")) {
            return;
        }
        for (Class<?> clazz = object.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            Field[] fields = clazz.getDeclaredFields();
            for (int j = 0; j < fields.length; j++) {
                Field field = fields[j];
                // Static and primitive fields are skipped; boxed values, strings and Class objects
                // are filtered again in enqueueObject.
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    enqueueObject(field.get(object), queue, visited);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Queues each object once by identity, so two equal but distinct objects are both visited and
     * a cycle in the graph stops here.
     */
    private static void enqueueObject(Object object,
                                      List<Object> queue,
                                      IdentityHashMap<Object, Object> visited) {
        if (object == null
                || object instanceof Class
                || object instanceof String
                || object instanceof Number
                || object instanceof Boolean) {
            return;
        }
        // put returns the previous mapping, so a non-null result means the object was already
        // seen.
        if (visited.put(object, object) != null) {
            return;
        }
        queue.add(object);
    }

    /**
     * Reads the first field with the given name found in the class hierarchy; returns the value
     * only if it is an instance of {@code valueClass}, otherwise null.
     */
    private static Object getFieldOfType(Object object, String name, Class<?> valueClass) {
        if (object == null) {
            return null;
        }
        for (Class<?> clazz = object.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                // NoSuchFieldException or a failed read moves on to the superclass; Object itself
                // is never searched.
                Field f = clazz.getDeclaredField(name);
                f.setAccessible(true);
                Object value = f.get(object);
                return valueClass.isInstance(value) ? value : null;
            } catch (Exception ignored) {
                // keep walking up the hierarchy
            }
        }
        return null;
    }

    /**
     * Copies fields from the item's u object: c to package, b or else y to app name, h to link, x
     * to deep link and d to icon. From its p object it copies b to video URL, h or else g to
     * title, i to image and c to duration. n and D on the item are fallbacks for link and icon,
     * and C becomes the button text.
     */
    private static void fillFromVivoUnit(Object object, UnionAdInfo info) {
        if (object == null) {
            return;
        }
        try {
            Object dl = getVivoObjectField(object, "u");
            if (dl != null) {
                String appPkg = (String) getFieldOfType(dl, "c", String.class);
                info.setPackageName(appPkg);
                info.setAppInstall(!TextUtils.isEmpty(appPkg));
                String appName = (String) getFieldOfType(dl, "b", String.class);
                // An empty b falls back to y, so b "" and y "app" give "app".
                info.setAppName(TextUtils.isEmpty(appName) ? (String) getFieldOfType(dl, "y", String.class) : appName);
                info.setLink((String) getFieldOfType(dl, "h", String.class));
                info.setDeepLink((String) getFieldOfType(dl, "x", String.class));
                info.setIconUrl((String) getFieldOfType(dl, "d", String.class));
            }
            Object detail = getVivoObjectField(object, "p");
            if (detail != null) {
                info.setVideoUrl((String) getFieldOfType(detail, "b", String.class));
                String title = (String) getFieldOfType(detail, "h", String.class);
                info.setTitle(TextUtils.isEmpty(title) ? (String) getFieldOfType(detail, "g", String.class) : title);
                info.setImg((String) getFieldOfType(detail, "i", String.class));
                Integer duration = (Integer) getFieldOfType(detail, "c", Integer.class);
                if (duration != null) {
                    // Multiplied in int before widening, so 30 gives 30000.0.
                    info.setVideoDuration((double) (duration * 1000));
                }
            }
            if (TextUtils.isEmpty(info.getLink())) {
                info.setLink((String) getFieldOfType(object, "n", String.class));
            }
            if (TextUtils.isEmpty(info.getIconUrl())) {
                info.setIconUrl((String) getFieldOfType(object, "D", String.class));
            }
            // Set every time, so the button text becomes null when C is absent or not a String.
            info.setButtonText((String) getFieldOfType(object, "C", String.class));
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds an info for an op reward video, following the same shape as fromGdtRewardVideo with
     * other field names. It follows mRewardVideoAdImpl, b, then o on the class or its superclass.
     * It then takes JSON from L, or from K when L is null, on the superclass and maps it with
     * fillFromGdtJson. There is no fallback.
     */
    public static UnionAdInfo fromOppoRewardVideo(long slotId, String unitId, com.heytap.msp.mobad.api.ad.RewardVideoAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("op");
        info.setAdModeValue(3);
        if (ad != null) {
            try {
                Field cFiled = ad.getClass().getDeclaredField("mRewardVideoAdImpl");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field objB = objHolder.getClass().getDeclaredField("b");
                objB.setAccessible(true);
                objHolder = objB.get(objHolder);

                Field objC = null;
                try {
                    objC = objHolder.getClass().getDeclaredField("o");
                    objC.setAccessible(true);
                } catch (Exception e) {
                    objC = objHolder.getClass().getSuperclass().getDeclaredField("o");
                    objC.setAccessible(true);
                }
                try {
                    objHolder = objC.get(objHolder);
                    Field adTypeField = objHolder.getClass().getDeclaredField("a1");
                    adTypeField.setAccessible(true);
                    Enum objInt1 = (Enum) adTypeField.get(objHolder);
                    info.setGdtAdType(objInt1.name());

                    Field dataGdtAdMode = objHolder.getClass().getDeclaredField("V0");
                    dataGdtAdMode.setAccessible(true);
                    String gdtAdMode = (String) dataGdtAdMode.get(objHolder);
                    info.setDemoUrl(gdtAdMode);
                } catch (Exception e) {
                }
                // As in the GDT reward factory, objHolder points at the o value only if the a1 and
                // V0 reads did not fail before it was replaced.
                cFiled = objHolder.getClass().getSuperclass().getDeclaredField("L");
                cFiled.setAccessible(true);
                JSONObject data = (JSONObject) cFiled.get(objHolder);
                if (data == null) {
                    cFiled = objHolder.getClass().getSuperclass().getDeclaredField("K");
                    cFiled.setAccessible(true);
                    data = (JSONObject) cFiled.get(objHolder);
                }
                fillFromGdtJson(data, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取OPPO激励视频广告信息错误: %s", e.getMessage());
                e.printStackTrace();
            }
        }
        BLogger.d("UAD_LOG", "反射获取OPPO激励视频广告信息:%s ", info.toString());
        return info;
    }

    /**
     * Builds an info for a noah reward video. requestId comes from getSessionId. App name, version
     * name, icon and author from getDownloadApkInfo go into appName, webLink, iconUrl and
     * deepLink.
     */
    public static UnionAdInfo fromNoahRewardVideo(long slotId, String unitId, RewardedVideoAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("noah");
        info.setAdModeValue(3);
        if (ad != null) {
            try {
                info.setRequestId(ad.getSessionId());
                if (ad.getDownloadApkInfo() != null) {
                    info.setAppName(ad.getDownloadApkInfo().appName);
                    info.setWebLink(ad.getDownloadApkInfo().versionName);

                    info.setIconUrl(ad.getDownloadApkInfo().iconUrl);
                    info.setDeepLink(ad.getDownloadApkInfo().authorName);
                }
                Field cFiled = ad.getClass().getDeclaredField("mRewardRemote");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field objM = objHolder.getClass().getSuperclass().getSuperclass().getDeclaredField("mSdkAssets");
                objM.setAccessible(true);
                objHolder = objM.get(objHolder);
                Field objM1 = objHolder.getClass().getDeclaredField("a");
                objM1.setAccessible(true);
                objHolder = objM1.get(objHolder);
                Field objM2 = objHolder.getClass().getDeclaredField("a");
                objM2.setAccessible(true);
                objHolder = objM2.get(objHolder);
                Field objM4 = objHolder.getClass().getDeclaredField("a");
                objM4.setAccessible(true);
                HashMap<Integer, Object> dataMap = (HashMap<Integer, Object>) objM4.get(objHolder);
                // fillFromAdContentMap overwrites those same four fields whenever ad_content is
                // present, with "" for any absent key.
                fillFromAdContentMap(dataMap, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取noah激励视频广告信息错误：%s", e.getMessage());
                e.printStackTrace();
            }
            BLogger.d("UAD_LOG", "反射获取noah激励广告信息: %s", info.toString());
        }
        return info;
    }

    /**
     * Same as the noah reward factory except for the path to the map: mSplashAssets, mAssets, a,
     * bX, mMap.
     */
    public static UnionAdInfo fromNoahSplash(long slotId, String unitId, com.noah.api.SplashAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("noah");
        info.setAdModeValue(2);
        if (ad != null) {
            try {
                info.setRequestId(ad.getSessionId());
                if (ad.getDownloadApkInfo() != null) {
                    info.setAppName(ad.getDownloadApkInfo().appName);
                    info.setWebLink(ad.getDownloadApkInfo().versionName);
                    info.setIconUrl(ad.getDownloadApkInfo().iconUrl);
                    info.setDeepLink(ad.getDownloadApkInfo().authorName);
                }
                Field cFiled = ad.getClass().getDeclaredField("mSplashAssets");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field objM = objHolder.getClass().getDeclaredField("mAssets");
                objM.setAccessible(true);
                objHolder = objM.get(objHolder);
                Field objM1 = objHolder.getClass().getDeclaredField("a");
                objM1.setAccessible(true);
                objHolder = objM1.get(objHolder);
                Field objM2 = objHolder.getClass().getDeclaredField("bX");
                objM2.setAccessible(true);
                objHolder = objM2.get(objHolder);
                Field objM4 = objHolder.getClass().getDeclaredField("mMap");
                objM4.setAccessible(true);
                HashMap<Integer, Object> dataMap = (HashMap<Integer, Object>) objM4.get(objHolder);
                fillFromAdContentMap(dataMap, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "反射获取noah开屏广告信息错误：%s", e.getMessage());
                e.printStackTrace();
            }
            BLogger.d("UAD_LOG", "反射获取noah开屏广告信息:%s ", info.toString());
        }
        return info;
    }

    /**
     * Builds an info for a noah native ad, with adMode 2 as in the splash factory. The map is
     * reached through mNativeAssets, mAssets, a, bX and mMap.
     */
    public static UnionAdInfo fromNoahNative(long slotId, String unitId, NativeAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("noah");
        info.setAdModeValue(2);
        if (ad != null) {
            try {
                info.setRequestId(ad.getSessionId());
                if (ad.getDownloadApkInfo() != null) {
                    info.setAppName(ad.getDownloadApkInfo().appName);
                    info.setWebLink(ad.getDownloadApkInfo().versionName);
                    info.setIconUrl(ad.getDownloadApkInfo().iconUrl);
                    info.setDeepLink(ad.getDownloadApkInfo().authorName);
                }
                Field cFiled = ad.getClass().getDeclaredField("mNativeAssets");
                cFiled.setAccessible(true);
                Object objHolder = cFiled.get(ad);
                Field objM = objHolder.getClass().getDeclaredField("mAssets");
                objM.setAccessible(true);
                objHolder = objM.get(objHolder);
                Field objM1 = objHolder.getClass().getDeclaredField("a");
                objM1.setAccessible(true);
                objHolder = objM1.get(objHolder);
                Field objM3 = objHolder.getClass().getDeclaredField("bX");
                objM3.setAccessible(true);
                objHolder = objM3.get(objHolder);
                Field objM4 = objHolder.getClass().getDeclaredField("mMap");
                objM4.setAccessible(true);
                HashMap<Integer, Object> dataMap = (HashMap<Integer, Object>) objM4.get(objHolder);
                fillFromAdContentMap(dataMap, info);
            } catch (Exception e) {
                BLogger.e("UAD_LOG", "noah反射获取信息流广告信息错误：%s", e.getMessage());
                e.printStackTrace();
            }
            BLogger.d("UAD_LOG", "反射获取noah模版广告信息: %s", info.toString());
        }
        return info;
    }

    /**
     * Returns an info carrying only the constructor values, source smb and adMode 3.
     */
    public static UnionAdInfo fromSigmobRewardVideo(long slotId, String unitId, WindRewardVideoAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("smb");
        info.setAdModeValue(3);
        return info;
    }

    /**
     * adMode is the caller's exposureMode.
     */
    public static UnionAdInfo fromSigmobInterstitial(long slotId, String unitId, int exposureMode, WindNewInterstitialAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("smb");
        info.setAdModeValue(exposureMode);
        return info;
    }

    public static UnionAdInfo fromSigmobSplash(long slotId, String unitId, WindSplashAD ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("smb");
        info.setAdModeValue(2);
        return info;
    }

    /**
     * Returns an info carrying only the constructor values, source tpo and adMode 3.
     */
    public static UnionAdInfo fromTopOnRewardVideo(long slotId, String unitId, ATRewardVideoAd ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("tpo");
        info.setAdModeValue(3);
        return info;
    }

    public static UnionAdInfo fromTopOnInterstitial(long slotId, String unitId, ATInterstitial ad) {
        UnionAdInfo info = new UnionAdInfo(slotId, unitId);
        info.setSource("tpo");
        info.setAdModeValue(3);
        return info;
    }

    /**
     * Starts empty, so the TextUtils.isEmpty checks in fromTtFeed and fillFromGdtJson see ""
     * rather than null until a setter stores null.
     */
    private String title = "";
    private String subTitle;
    private String detailUrl = "";
    private String packageName = "";
    private boolean isAppInstall;
    private String appName = "";
    private String developerName = "";
    private String iconUrl;
    /**
     * Defaults to the string "0", as do coverUrl, playUrl, playUrlAlt, ecpm, bidPrice and
     * ecpmLevel. A test for emptiness does not treat these defaults as empty.
     */
    private String imageUrls = "0";
    private String coverUrl = "0";

    private String playUrl = "0";
    private String playUrlAlt = "0";
    private String demoUrl = "";

    private String link = "";
    /**
     * The factories store developer, corporation or author names here; fillFromVivoUnit stores the
     * x field.
     */
    private String deepLink;
    private String webInfo = "";
    private String appInfo = "";
    private String origin = "";

    /**
     * The JSON string built by fillFromKsAdInfo; null until then.
     */
    private String bxInfo;
    /**
     * GDT factories store getECPMLevel here; it starts as the empty string.
     */
    private String extraInfo = "";
    private String ecpm = "0";
    private String bidPrice = "0";
    private String dsp = "";
    private String dspId;
    private String ecpmLevel = "0";
    private int priority;
    private int originType;
    private int adLevel;
    /**
     * String default "-1"; toString writes it as wf_sort.
     */
    private String wfSort = "-1";
    private long validTime;
    /**
     * Defaults to -1 until setExpireTime changes it.
     */
    private long expireTime = -1;
    private long timestamp;
    /**
     * Holds appcategoryname from GDT-style JSON and appCategory from ks data.
     */
    private String landingPage;
    private boolean isValid;
    private int adMode;
    private int drawMode;
    private int sourceType = 0;
    /**
     * GDT factories store the getECPM value here.
     */
    private int requestCount;
    private int pageIndex;
    private boolean isApp;
    private int isWechatApp;
    /**
     * The meaning depends on the source: getInteractionType for TT and ks, real_adtype in
     * fillFromGdtJson, getAdPatternType in several GDT factories, adOperationType for ks templates
     * and getAdActionType for ssp native.
     */
    private int interactionType;
    private boolean isVideo;
    private boolean hasVideo;
    private boolean playable;
    private boolean linkValid;
    /**
     * Stays -1 unless a TT pro_type read succeeds.
     */
    private int linkType = -1;
    //广点通返回的广告类型
    private String gdtAdType;
    private String buttonText;

    private float rating;

    /**
     * Factories store app version strings here (version_name, appVersion, versionName, compliance
     * app version); fillFromReflectedObject stores tj's rg value.
     */
    private String webLink;

    private float score;

    /**
     * Filled from request_id extras, llsid, getSessionId or a reqId found in the vivo graph,
     * depending on source.
     */
    private String requestId;

    private int landingPageCode;
    private String actUrl;
    /**
     * Set on ads cached from the new bidding queue.
     */
    private boolean newBidding;
    /**
     * The slot's adWatchAgain at show time, reported as ad_watch_again_type.
     */
    private boolean watchAgain;


    /** Set where a bidding winner is picked; nothing reads these yet. */
    private boolean bidWin;
    private int screenType;
    private int winFlag;

    public void setBidWin(boolean bidWin) {
        this.bidWin = bidWin;
    }

    public void setScreenType(int screenType) {
        this.screenType = screenType;
    }

    public void setWinFlag(int winFlag) {
        this.winFlag = winFlag;
    }
}
