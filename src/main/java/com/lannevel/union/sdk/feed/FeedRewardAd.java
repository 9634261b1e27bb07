/*
 * Wraps a batch of feed ads as one reward-video ad, so callers can drive the feed through the
 * ordinary reward-video interface. Ad metadata comes from the first feed item that carries an ad
 * info object and can be replaced later through setAdInfo. Most interface getters read that info
 * and fall back to a fixed default when it is absent. Separately prepared reward-video and
 * full-screen ads, each with a backup, are stored here for other code to read back. Showing the ad
 * passes this object itself to FeedListAdActivity.
 */
package com.lannevel.union.sdk.feed;

import android.app.Activity;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ui.FeedListAdActivity;

import java.util.List;

/**
 * Feed 激励视频广告实现
 *
 * 核心功能：
 * 1. 持有多条 Feed 广告数据
 * 2. 持有 RewardVideoAd 缓存
 * 3. 持有 FullScreenVideoAd 缓存
 * 4. 实现 UnionRewardVideoAd 接口，通过 FeedListAdActivity 展示
 */
public class FeedRewardAd implements UnionRewardVideoAd {

    /** 广告位配置 */
    private final UnionAdSlot slot;

    /** Feed 广告数据列表 */
    private final List<UnionFeedAd> adList;

    /** 备用广告数据列表 */
    private final List<UnionFeedAd> fallbackList;

    /** 当前顺位 */
    private final int position;

    /** 总条数 */
    private final int total;

    /** 来源标识 */
    private final String sourceTag;

    /** 广告创建时间戳 */
    private final long createdAt;

    /** 广告信息（CPM、requestId 等） */
    private UnionAdInfo adInfo;

    /** 预估 ecpm */
    private double ecpm;

    /** 价格下限 */
    private final double floorPrice;

    /** 价格上限 */
    private final double ceilingPrice;

    // ---------- 广告缓存 ----------

    /** 全屏视频广告 */
    private UnionFullScreenVideoAd fullScreenAd;

    /** 全屏视频备用广告 */
    private UnionFullScreenVideoAd backupFullScreenAd;

    /** 全屏视频广告时间戳 */
    private long fullScreenTimestamp;

    /** 激励视频广告 */
    private UnionRewardVideoAd rewardAd;

    /** 激励视频备用广告 */
    private UnionRewardVideoAd backupRewardAd;

    /** 激励视频广告交互监听器 */
    private UnionRewardVideoAd.UnionRewardAdInteractionListener interactionListener;


    /**
     * The creation time is captured here, so getCacheTime measures from construction. ecpm is not
     * set and stays 0.0 until setEcpm is called.
     */
    public FeedRewardAd(UnionAdSlot slot, List<UnionFeedAd> adList, List<UnionFeedAd> fallbackList, int position, int total, String sourceTag, double floorPrice, double ceilingPrice) {
        this.slot = slot;
        this.adList = adList;
        this.fallbackList = fallbackList;
        this.position = position;
        this.total = total;
        this.sourceTag = sourceTag;
        this.createdAt = System.currentTimeMillis();
        this.adInfo = findAdInfo(adList);
        this.floorPrice = floorPrice;
        this.ceilingPrice = ceilingPrice;
    }

    /**
     * 从广告列表中获取第一个非空的 adInfo
     */
    private static UnionAdInfo findAdInfo(List<UnionFeedAd> adList) {
        // A null list, an empty list, or a list whose entries all lack info yields null, and every
        // getter below then returns its fallback value.
        if (adList == null) return null;
        // The scan stops at the first match, so when several entries carry info, later ones are
        // ignored.
        for (UnionFeedAd ad : adList) {
            if (ad != null && ad.getAdInfo() != null) {
                return ad.getAdInfo();
            }
        }
        return null;
    }

    // ---------- 访问器 ----------

    public UnionAdSlot getSlot() {
        return slot;
    }

    public List<UnionFeedAd> getAdList() {
        return adList;
    }

    public List<UnionFeedAd> getFallbackList() {
        return fallbackList;
    }

    public int getPosition() {
        return position;
    }

    public int getTotal() {
        return total;
    }

    public boolean isWithinLimit() {
        // For example, position 3 with total 3 is within the limit, position 4 with total 3 is
        // not, and total 0 is never within the limit.
        return total > 0 && position <= total;
    }

    public double getFloorPrice() {
        return floorPrice;
    }

    public double getCeilingPrice() {
        return ceilingPrice;
    }

    public double getEcpm() {
        return ecpm;
    }

    public void setEcpm(double ecpm) {
        this.ecpm = ecpm;
    }

    // ---------- RewardVideoAd 缓存访问器 ----------

    /** 获取激励视频广告 */
    public UnionRewardVideoAd getRewardAd() {
        return rewardAd;
    }

    /** 获取备用激励视频广告 */
    public UnionRewardVideoAd getBackupRewardAd() {
        return backupRewardAd;
    }

    /** 设置激励视频广告 */
    public void setRewardAds(UnionRewardVideoAd reward, UnionRewardVideoAd backup) {
        // The reward ad and its backup are always replaced together, so passing null for one
        // clears it.
        this.rewardAd = reward;
        this.backupRewardAd = backup;
    }

    // ---------- FullScreenVideoAd 缓存访问器 ----------

    /** 获取全屏视频广告 */
    public UnionFullScreenVideoAd getFullScreenAd() {
        return fullScreenAd;
    }

    /** 获取备用全屏视频广告 */
    public UnionFullScreenVideoAd getBackupFullScreenAd() {
        return backupFullScreenAd;
    }

    /** 获取全屏视频广告时间戳 */
    public long getFullScreenTimestamp() {
        return fullScreenTimestamp;
    }

    /** 设置全屏视频广告 */
    public void setFullScreenAds(UnionFullScreenVideoAd fullScreen, UnionFullScreenVideoAd backup, long timestamp) {
        // The timestamp is supplied by the caller rather than taken here, so its time base is
        // whatever the caller used.
        this.fullScreenAd = fullScreen;
        this.backupFullScreenAd = backup;
        this.fullScreenTimestamp = timestamp;
    }

    // ==================== UnionRewardVideoAd 接口实现 ====================

    @Override
    public UnionAdInfo getAdInfo() {
        return adInfo;
    }

    @Override
    public void setAdInfo(UnionAdInfo info) {
        this.adInfo = info;
    }

    @Override
    public String getId() {
        // With no info, this returns an empty string rather than null.
        return adInfo != null ? adInfo.getUnitId() : "";
    }

    @Override
    public boolean isApp() {
        return adInfo != null && adInfo.isAppInstall();
    }

    @Override
    public String getCacheTime() {
        // This is the age in milliseconds since construction. Integer division truncates it to
        // whole seconds, so 2500 ms becomes "2".
        long time = System.currentTimeMillis() - createdAt;
        return time / 1000 + "";
    }

    @Override
    public String getWfSort() {
        return adInfo == null ? "" : adInfo.getWfSort();
    }

    @Override
    public boolean isValid() {
        // Feed 模式下简单判断是否有数据即可
        return adList != null && !adList.isEmpty();
    }

    @Override
    public int getProType() {
        // -1 marks an ad with no info.
        return adInfo == null ? -1 : adInfo.getLinkType();
    }

    @Override
    public String getCpm() {
        // Returns the string "0" when there is no info, so callers parsing the price still get a
        // number.
        return adInfo == null ? "0" : adInfo.getBidPrice();
    }

    @Override
    public String getPkgName() {
        return adInfo == null ? null : adInfo.getPackageName();
    }

    @Override
    public String getAppName() {
        return adInfo == null ? null : adInfo.getAppName();
    }

    @Override
    public String getAct() {
        return adInfo == null ? null : adInfo.getActUrl();
    }

    @Override
    public void setUnionRewardAdInteractionListener(UnionRewardVideoAd.UnionRewardAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    @Override
    public UnionRewardVideoAd.UnionRewardAdInteractionListener getAdInteractionListener() {
        return interactionListener;
    }

    @Override
    public void showRewardVideoAd(Activity act) {
        // A null activity still produces an onAdClose callback, so a listener waiting for the ad
        // to finish is not left hanging.
        if (act == null) {
            BLogger.e("UAD_FEED_LOG", "FeedList showRewardVideoAd 失败：activity 为空");
            // 通知调用者回调：广告关闭
            if (interactionListener != null) {
                interactionListener.onAdClose();
            }
            return;
        }

        // 交由 FeedListAdActivity 展示
        FeedListAdActivity.start(act, this);
    }

    @Override
    public boolean isClose() {
        return false;
    }

    @Override
    public String source() {
        // Returns a constant source label, whatever the ad content.
        return "nfp";
    }

    @Override
    public int getAdIndex() {
        // 固定返回 1
        return 1;
    }

}
