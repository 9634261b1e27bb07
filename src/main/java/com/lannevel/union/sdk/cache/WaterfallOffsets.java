/*
 * Trims and reorders an ad slot's waterfall tiers (wfSoList entries, each carrying a cpm string)
 * based on what is already cached. Depth helpers take a tier position in one of two ways: from the
 * wfSort of the first ad in the static caches of AdCacheManager or BannerPreloader, or by
 * comparing the best cached cpm with the tiers. The filter methods then keep the waterfall from
 * the top down to that depth, sometimes also dropping tiers by retry count, the
 * getLcnCount/getLrqc cap or recorded failing unit ids. A separate path shifts moving sources:
 * getFinalWfSoList reads the per-slot index that updateFinalWfOffsets writes into
 * AdCacheManager.slotIndexMap, and updateFinalWfOffsets in turn reads finalScore from
 * updateFinalScore. All state is static, and most methods catch exceptions and fall back to a
 * default.
 */
package com.lannevel.union.sdk.cache;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.preload.BannerPreloader;
import com.lannevel.union.sdk.utils.ComparatorSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaterfallOffsets {

    /**
     * Written by updateFinalScore and read by updateFinalWfOffsets, which subtracts it from each
     * slot's moving offset. It stays 0 until updateFinalScore has enough data, so offsets are
     * unshifted until then, and it is never negative after an update.
     */
    public static int finalScore;

    /**
     * 获取 04以外的瀑布流位置
     * @param slotId
     * @return
     */
    public static int getWfEndSort(long slotId) {
        // Stays -1 when no reward, full-screen or interaction cache holds ads for the slot, or
        // when a lookup or parse throws; filterWfByOffset treats -1 as keep the whole waterfall.
        // The caches are tried in that order and only the first non-empty one counts.
        int wfEndSort = -1;
        try {
            int wfReqCount = AdTool.getAdTool().getAdxManager().getWfReqCount(slotId);
            if (AdCacheManager.rewardVideoAdCache.size() > 0
                    && AdCacheManager.rewardVideoAdCache.containsKey(slotId)
                    && AdCacheManager.rewardVideoAdCache.get(slotId) != null
                    && AdCacheManager.rewardVideoAdCache.get(slotId).size() > 0) {
                // With bidding JD on, reward slots take their depth from a cpm comparison instead
                // of the cached ad's wfSort.
                if (AdTool.getAdTool().getAdxManager().isBiddingJD()) {
                    wfEndSort = getBiddingWfOffset(slotId);
                } else {
                    // The wfSort of the first cached ad is read as its tier position; a
                    // non-numeric value throws and leaves -1.
                    wfEndSort = Integer.parseInt(AdCacheManager.rewardVideoAdCache.get(slotId).get(0).getWfSort());
                    // When more ads are cached than getWfReqCount asks for, the depth moves up one
                    // tier. Example: first ad wfSort 3, 2 ads cached and wfReqCount 1 give 2.
                    if (AdCacheManager.rewardVideoAdCache.get(slotId).size() > wfReqCount) {
                        wfEndSort = wfEndSort - 1;
                    }
                }
            } else if (AdCacheManager.fullScreenVideoAdCache.size() > 0
                    && AdCacheManager.fullScreenVideoAdCache.containsKey(slotId)
                    && AdCacheManager.fullScreenVideoAdCache.get(slotId) != null
                    && AdCacheManager.fullScreenVideoAdCache.get(slotId).size() > 0) {
                // Same rule as the reward branch, without the bidding alternative.
                wfEndSort = Integer.parseInt(AdCacheManager.fullScreenVideoAdCache.get(slotId).get(0).getWfSort());
                if (AdCacheManager.fullScreenVideoAdCache.get(slotId).size() > wfReqCount) {
                    wfEndSort = wfEndSort - 1;
                }
            } else if (AdCacheManager.interactionAdCache.size() > 0
                    && AdCacheManager.interactionAdCache.containsKey(slotId)
                    && AdCacheManager.interactionAdCache.get(slotId) != null
                    && AdCacheManager.interactionAdCache.get(slotId).size() > 0) {
                wfEndSort = Integer.parseInt(AdCacheManager.interactionAdCache.get(slotId).get(0).getWfSort());
                if (AdCacheManager.interactionAdCache.get(slotId).size() > wfReqCount) {
                    wfEndSort = wfEndSort - 1;
                }
            }
        } catch (Exception e) {
        }
        BLogger.d("UAD_LOG", "wfEndSort -->%d", wfEndSort);
        return wfEndSort;
    }

    /**
     * 04以外的重试瀑布流位置
     * @param slotId
     * @return
     */
    public static int getRetryWfEndSort(long slotId) {
        // Same lookup as getWfEndSort under its own log tag; filterRetryWfList turns the result
        // into a count, where -1 ends up meaning the full list.
        int wfEndSort = -1;
        try {
            int wfReqCount = AdTool.getAdTool().getAdxManager().getWfReqCount(slotId);
            if (AdCacheManager.rewardVideoAdCache.size() > 0
                    && AdCacheManager.rewardVideoAdCache.containsKey(slotId)
                    && AdCacheManager.rewardVideoAdCache.get(slotId) != null
                    && AdCacheManager.rewardVideoAdCache.get(slotId).size() > 0) {
                if (AdTool.getAdTool().getAdxManager().isBiddingJD()) {
                    wfEndSort = getBiddingWfOffset(slotId);
                } else {
                    wfEndSort = Integer.parseInt(AdCacheManager.rewardVideoAdCache.get(slotId).get(0).getWfSort());
                    if (AdCacheManager.rewardVideoAdCache.get(slotId).size() > wfReqCount) {
                        wfEndSort = wfEndSort - 1;
                    }
                }
            } else if (AdCacheManager.fullScreenVideoAdCache.size() > 0
                    && AdCacheManager.fullScreenVideoAdCache.containsKey(slotId)
                    && AdCacheManager.fullScreenVideoAdCache.get(slotId) != null
                    && AdCacheManager.fullScreenVideoAdCache.get(slotId).size() > 0) {
                wfEndSort = Integer.parseInt(AdCacheManager.fullScreenVideoAdCache.get(slotId).get(0).getWfSort());
                if (AdCacheManager.fullScreenVideoAdCache.get(slotId).size() > wfReqCount) {
                    wfEndSort = wfEndSort - 1;
                }
            } else if (AdCacheManager.interactionAdCache.size() > 0
                    && AdCacheManager.interactionAdCache.containsKey(slotId)
                    && AdCacheManager.interactionAdCache.get(slotId) != null
                    && AdCacheManager.interactionAdCache.get(slotId).size() > 0) {
                wfEndSort = Integer.parseInt(AdCacheManager.interactionAdCache.get(slotId).get(0).getWfSort());
                if (AdCacheManager.interactionAdCache.get(slotId).size() > wfReqCount) {
                    wfEndSort = wfEndSort - 1;
                }
            }
        } catch (Exception e) {
        }
        BLogger.d("UAD_RETRY_LOG", "wfEndSort -->%d", wfEndSort);
        return wfEndSort;
    }

    /**
     * 获取其他AD缓存的可展示位置
     * @param slotId
     * @return
     */
    public static int getOtherAdEndSort(long slotId) {
        // Unlike getWfEndSort, no tier is subtracted and the interaction cache is not consulted;
        // -1 means nothing is cached or the parse failed.
        int wfEndSort = -1;
        try {
            AdTool.getAdTool().getAdxManager().getCacheSize(slotId);
            if (AdCacheManager.rewardVideoAdCache.size() > 0
                    && AdCacheManager.rewardVideoAdCache.containsKey(slotId)
                    && AdCacheManager.rewardVideoAdCache.get(slotId) != null
                    && AdCacheManager.rewardVideoAdCache.get(slotId).size() >= 1) {
                wfEndSort = Integer.parseInt(AdCacheManager.rewardVideoAdCache.get(slotId).get(0).getWfSort());
            } else if (AdCacheManager.fullScreenVideoAdCache.size() > 0
                    && AdCacheManager.fullScreenVideoAdCache.containsKey(slotId)
                    && AdCacheManager.fullScreenVideoAdCache.get(slotId) != null
                    && AdCacheManager.fullScreenVideoAdCache.get(slotId).size() >= 1) {
                wfEndSort = Integer.parseInt(AdCacheManager.fullScreenVideoAdCache.get(slotId).get(0).getWfSort());
            }
        } catch (Exception e) {
        }
        BLogger.d("UAD_THIRD", "OtherAD EndSort -->%d", wfEndSort);
        return wfEndSort;
    }

    /**
     * 根据竞价缓存的最高CPM获取瀑布流位置
     * @param slotId
     * @return
     */
    private static int getBiddingWfOffset(long slotId) {
        // Returns the index of the first tier whose cpm is at or below the best cached cpm for
        // this slot, or -1 when no tier qualifies or no candidate exists.
        int bid = -1;
        try {
            List<AdSetting.Data.As.Wf.So> wfSlotIdList = com.lannevel.adx.sdk.AdTool.getAdTool().getAdxManager().getWfSoList(slotId);
            //计算转化offsetCpm
            try {
                // Candidates are the slot's first cached reward ad and, when a bidding cache
                // exists, the first ad from biddingRewardVideoCache or, if that is empty, from
                // biddingRewardVideoAdsBySlot.
                List<UnionRewardVideoAd> bidAdList = new ArrayList<>();
                //1.判断广告填充
                if (AdCacheHelper.hasCachedSlotBuff(slotId)) {
                    bidAdList.add(AdCacheManager.rewardVideoAdCache.get(slotId).get(0));
                }
                if (AdCacheHelper.hasBiddingCache(slotId)) {
                    if (AdCacheManager.biddingRewardVideoCache.containsKey(slotId)
                            && AdCacheManager.biddingRewardVideoCache.get(slotId).size() > 0) {
                        bidAdList.add(AdCacheManager.biddingRewardVideoCache.get(slotId).get(0));
                    } else if (AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(slotId)
                            && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size() > 0) {
                        bidAdList.add(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(0));
                    }

                }
                //2.排序找出最大的CPM
                Collections.sort(bidAdList, new ComparatorSort());
                //枚举查找位置
                for (int i = 0; i < wfSlotIdList.size(); i++) {
                    // After ComparatorSort, bidAdList.get(0) is taken as the top candidate. With
                    // no candidates it throws, the error is logged and -1 is returned. Example:
                    // tiers 12, 9, 6, 3 and a top cpm of 8 give index 2.
                    if (Double.parseDouble(wfSlotIdList.get(i).getCpm()) <= Double.parseDouble(bidAdList.get(0).getCpm())) {
                        //断层比最大的CPM 还小
                        bid = i;
                        break;
                    }
                }

            } catch (Exception e) {
                BLogger.e("UAD_LOG", "getOffset error:%s", e.getMessage());
            }
        } catch (Exception e) {
        }
        return bid;
    }

    /**
     * Works like getBiddingWfOffset but pools candidates from the bidding slot and from every slot
     * in getSlotIdBuff. It defaults to the last index instead of -1, so no match or an empty pool
     * keeps the full waterfall, while an empty wfSoList gives -1.
     */
    private static int getBiddingCpmOffset(List<AdSetting.Data.As.Wf.So> wfSoList) {
        int biddingOffset = wfSoList.size() - 1;
        try {
            List<UnionRewardVideoAd> bidAdList = new ArrayList<>();
            //1.判断广告填充
            if (AdCacheHelper.hasBiddingRewardBuff()) {
                // The bidding slot's own first cached reward ad joins the pool before the per-slot
                // scan.
                bidAdList.add(AdCacheManager.rewardVideoAdCache.get(AdTool.getAdTool().getAdxManager().getBiddingSlotId()).get(0));
            }
            List<Long> slotIdBuff = AdTool.getAdTool().getAdxManager().getSlotIdBuff();
            boolean bidingJD = AdTool.getAdTool().getAdxManager().isBiddingJD();
            //遍历所有广告位当前可展示广告
            for (int i = 0; i < slotIdBuff.size(); i++) {
                if (AdCacheHelper.hasCachedSlotBuff(slotIdBuff.get(i))) {
                    bidAdList.add(AdCacheManager.rewardVideoAdCache.get(slotIdBuff.get(i)).get(0));
                }
                //判断是否竞价缓存
                if (bidingJD && AdCacheHelper.hasBiddingCache(slotIdBuff.get(i))) {
                    if (AdCacheManager.biddingRewardVideoCache.containsKey(slotIdBuff.get(i))
                            && AdCacheManager.biddingRewardVideoCache.get(slotIdBuff.get(i)).size() > 0) {
                        bidAdList.add(AdCacheManager.biddingRewardVideoCache.get(slotIdBuff.get(i)).get(0));
                    } else if (AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(slotIdBuff.get(i))
                            && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotIdBuff.get(i)).size() > 0) {
                        bidAdList.add(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotIdBuff.get(i)).get(0));
                    }
                }
            }
            //2.排序找出填充集合中最大的CPM
            Collections.sort(bidAdList, new ComparatorSort());

            //枚举查找位置
            for (int i = 0; i < wfSoList.size(); i++) {
                // Picks the first tier priced at or below the top candidate. Example: tiers 12, 9,
                // 6, 3 with a top cpm of 8 set biddingOffset to 2, so tiers 0 to 2 are requested.
                if (Double.parseDouble(wfSoList.get(i).getCpm()) <= Double.parseDouble(bidAdList.get(0).getCpm())) {
                    //断层比最大的CPM 还小
                    biddingOffset = i;
                    break;
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_LOG", "getBiddingOffset error:%s", e.getMessage());
        }
        BLogger.d("UAD_LOG", "04场景请求偏移biddingOffset -->%d", biddingOffset);
        return biddingOffset;
    }

    /**
     * 过滤后 返回可请求的重新请求的瀑布流
     *
     * @param slotId
     * @param wfSoList
     * @return
     */
    public static CopyOnWriteArrayList<AdSetting.Data.As.Wf.So> filterOtherAdByOffset(long slotId, List<AdSetting.Data.As.Wf.So> wfSoList) {
        CopyOnWriteArrayList<AdSetting.Data.As.Wf.So> retryWfSoList = new CopyOnWriteArrayList<>();
        try {
            // getOtherAdEndSort gives a zero-based position, so one is added to make it a count,
            // capped at the waterfall length. Example: end sort 2 on a 5-tier list keeps tiers 0
            // to 2.
            int offset = WaterfallOffsets.getOtherAdEndSort(slotId);
            if (offset >= 0) {
                offset = offset + 1;
                if (offset > wfSoList.size()) {
                    offset = wfSoList.size();
                }
                for (int j = 0; j < offset; j++) {
                    // Once AdCacheManager.slotCounter reaches a positive getLcnCount, only tiers
                    // with cpm at or below getLrqc are kept; otherwise every tier in range is
                    // kept. A getLcnCount of 0 or less turns the cap off.
                    if (AdCacheManager.slotCounter >= AdTool.getAdTool().getAdxManager().getLcnCount() && AdTool.getAdTool().getAdxManager().getLcnCount() > 0) {
                        if (Double.parseDouble(wfSoList.get(j).getCpm()) <= AdTool.getAdTool().getAdxManager().getLrqc()) {
                            BLogger.d("UAD_RETRY_CPM_LOG", "%d  wfSoList.get(j).getCpm: %s", slotId, wfSoList.get(j).getCpm());
                            retryWfSoList.add(wfSoList.get(j));
                        }
                    } else {
                        retryWfSoList.add(wfSoList.get(j));
                    }
                }
            } else {
                // With no cached ad, the whole waterfall is scanned under the same
                // getLcnCount/getLrqc cap.
                for (int j = 0; j < wfSoList.size(); j++) {
                    if (AdCacheManager.slotCounter >= AdTool.getAdTool().getAdxManager().getLcnCount() && AdTool.getAdTool().getAdxManager().getLcnCount() > 0) {
                        if (Double.parseDouble(wfSoList.get(j).getCpm()) <= AdTool.getAdTool().getAdxManager().getLrqc()) {
                            BLogger.d("UAD_RETRY_CPM_LOG", "%d  wfSoList.get(j).getCpm: %s", slotId, wfSoList.get(j).getCpm());
                            retryWfSoList.add(wfSoList.get(j));
                        }
                    } else {
                        retryWfSoList.add(wfSoList.get(j));
                    }
                }
            }
            // The logged offset is the count after the +1, not the raw end sort.
            BLogger.d("UAD_THIRD", "otherAdOffset=%d 重试06瀑布流长度：%d", offset, retryWfSoList.size());
        } catch (Exception e) {
            BLogger.d("UAD_LOG", "handlerOtherADMap error:%s", e.getMessage());
        }
        return retryWfSoList;
    }

    /**
     * 动态裁剪-内存瀑布流
     *
     * @param slotId
     * @param wfSoList
     * @return
     */
    public static CopyOnWriteArrayList<AdSetting.Data.As.Wf.So> filterWfByOffset(long slotId, List<AdSetting.Data.As.Wf.So> wfSoList) {
        CopyOnWriteArrayList<AdSetting.Data.As.Wf.So> newWfSoList = new CopyOnWriteArrayList<>();
        try {
            // Example: end sort 2 gives count 3, so tiers 0 to 2 are kept. -1 means no usable
            // cached ad, and the whole list is filtered.
            int offset = WaterfallOffsets.getWfEndSort(slotId);
            BLogger.d("UAD_WF_LOG", "wfOffset= %d", offset);
            if (offset >= 0) {
                int count = offset + 1;
                if (count >= wfSoList.size()) {
                    count = wfSoList.size();
                }
                for (int j = 0; j < count; j++) {
                    // Same slotCounter versus getLcnCount cap as filterOtherAdByOffset.
                    if (AdCacheManager.slotCounter >= AdTool.getAdTool().getAdxManager().getLcnCount() && AdTool.getAdTool().getAdxManager().getLcnCount() > 0) {
                        if (Double.parseDouble(wfSoList.get(j).getCpm()) <= AdTool.getAdTool().getAdxManager().getLrqc()) {
                            BLogger.d("UAD_RETRY_CPM_LOG", "%d handleWfMap wfSoList.get(j).getCpm:%s ", slotId, wfSoList.get(j).getCpm());
                            newWfSoList.add(wfSoList.get(j));
                        }
                    } else {
                        newWfSoList.add(wfSoList.get(j));
                    }
                }
            } else {
                for (int j = 0; j < wfSoList.size(); j++) {
                    if (AdCacheManager.slotCounter >= AdTool.getAdTool().getAdxManager().getLcnCount() && AdTool.getAdTool().getAdxManager().getLcnCount() > 0) {
                        if (Double.parseDouble(wfSoList.get(j).getCpm()) <= AdTool.getAdTool().getAdxManager().getLrqc()) {
                            BLogger.d("UAD_RETRY_CPM_LOG", "%d handleWfMap wfSoList.get(j).getCpm:%s ", slotId, wfSoList.get(j).getCpm());
                            newWfSoList.add(wfSoList.get(j));
                        }
                    } else {
                        newWfSoList.add(wfSoList.get(j));
                    }
                }
            }
            BLogger.d("UAD_WF_LOG", "slotId=%d 瀑布流缓存size=%d ", slotId, newWfSoList.size());
        } catch (Exception e) {
            BLogger.d("UAD_WF_LOG", "handleWfMap error:%s", e.getMessage());
        }
        return newWfSoList;
    }

    /**
     * 动态裁剪-重试瀑布流
     *
     * @param slotId
     * @param wfSoList
     * @return
     */
    public static CopyOnWriteArrayList<AdSetting.Data.As.Wf.So> filterRetryWfList(long slotId, List<AdSetting.Data.As.Wf.So> wfSoList) {
        CopyOnWriteArrayList<AdSetting.Data.As.Wf.So> filterWfList = new CopyOnWriteArrayList<>();
        try {
            // Converts the end sort to a count capped at the list size, and -1 becomes 0, which is
            // then widened to the whole list. Example: on 5 tiers, end sort 2 gives 3, and end
            // sort 4 or more gives 5.
            int tempOffset = WaterfallOffsets.getRetryWfEndSort(slotId);
            int offset = tempOffset + 1 >= wfSoList.size() ? wfSoList.size() : tempOffset + 1;
            if (0 == offset) {
                offset = wfSoList.size();
            }
            // Retry-count filtering is applied only within the top offset tiers.
            List<AdSetting.Data.As.Wf.So> filterList = filterMovingRetryList(slotId, wfSoList, offset);
            filterWfList.addAll(filterList);
            BLogger.d("UAD_WF_RETRY_LOG", "从顶部到第%d层重试", offset);
        } catch (Exception e) {
            BLogger.d("UAD_WF_RETRY_LOG", "%d handleWfRetryMap error:%s", slotId, e.getMessage());
        }
        BLogger.d("UAD_WF_RETRY_LOG", "%d handleWfRetryMap：%s", slotId, filterWfList.toString());
        return filterWfList;
    }

    /**
     * 动态裁剪-重试瀑布流（含信号源粒度动态下发配置重试次数）
     *
     * @param slotId
     * @param wfSoList
     * @param offset
     * @return
     */
    public static List<AdSetting.Data.As.Wf.So> filterMovingRetryList(long slotId, List<AdSetting.Data.As.Wf.So> wfSoList, int offset) {
        // Returns the top offset tiers, minus any tier whose source id matches a moving entry that
        // this slot has retried more times than that entry's getRty allows.
        List<AdSetting.Data.As.Wf.So> retryWfSoList = new ArrayList<>();
        try {
            List<AdSetting.Data.As.MovingList> movingList = AdTool.getAdTool().getAdxManager().getMovingList();
            BLogger.d("UAD_WF_RETRY_LOG", "%d handleMovingWfRetryMap offset:%d wfSize:%d", slotId, offset, wfSoList.size());
            // subList is a view clamped to the list length; a null wfSoList throws here, and the
            // catch returns an empty list.
            List<AdSetting.Data.As.Wf.So> subList = wfSoList.subList(0, Math.min(offset, wfSoList.size()));
            if (null != wfSoList && wfSoList.size() != 0) {
                if (null != movingList && !movingList.isEmpty()) {
                    BLogger.d("UAD_WF_RETRY_LOG", "%d handleMovingWfRetryMap retryRqCn:%s", slotId, AdCacheManager.retryCounts.toString());
                    // All window tiers are added first and then removed per moving source, so
                    // removals never reach tiers outside the window.
                    retryWfSoList.addAll(subList);
                    for (AdSetting.Data.As.MovingList moving : movingList) {
                        BLogger.d("UAD_WF_RETRY_LOG", "%d source:%s retryCount:%d", slotId, moving.getId(), moving.getRty());
                        // Removal needs the slot's count in retryCounts to be strictly greater
                        // than getRty. Example: count 3 with getRty 2 drops every tier with that
                        // id (compared ignoring case), while count 2 keeps them.
                        if (AdCacheManager.retryCounts.containsKey(slotId) && null != AdCacheManager.retryCounts.get(slotId)
                                && AdCacheManager.retryCounts.get(slotId) > moving.getRty()) {
                            for (AdSetting.Data.As.Wf.So so : subList) {
                                if (so.getId().equalsIgnoreCase(moving.getId())) {
                                    retryWfSoList.remove(so);
                                }
                            }
                        }
                    }
                } else {
                    // Without moving config, the window is returned unchanged.
                    retryWfSoList.addAll(subList);
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_WF_RETRY_LOG", "%d handleMovingWfRetryMap error:%s", slotId, e.getMessage());
        }
        return retryWfSoList;
    }

    /**
     * 动态裁剪-Bidding瀑布流
     *
     * @param wfSoList
     * @return
     */
    public static CopyOnWriteArrayList<AdSetting.Data.As.Wf.So> filterBiddingWfList(List<AdSetting.Data.As.Wf.So> wfSoList) {
        CopyOnWriteArrayList<AdSetting.Data.As.Wf.So> newWfSoList = new CopyOnWriteArrayList<>();
        try {
            // The bidding slot id only drives retry-count filtering here; the depth itself comes
            // from cpm across all slots.
            long slotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
            int offset = WaterfallOffsets.getBiddingCpmOffset(wfSoList);
            BLogger.d("UAD_LOG", "从顶部到第%d层进行竞价请求", offset);
            // A negative offset only comes from an empty wfSoList, which gives an empty result.
            if (offset < 0) {
                return newWfSoList;
            }
            // The clamp keeps offset + 1 within the list; filterMovingRetryList takes a count,
            // hence the + 1.
            if (offset + 1 > wfSoList.size()) {
                offset = wfSoList.size() - 1;
            }
            List<AdSetting.Data.As.Wf.So> retryList = filterMovingRetryList(slotId, wfSoList, offset + 1);
            newWfSoList.addAll(retryList);
            BLogger.d("UAD_WF_RETRY_LOG", "slotId=%d 04瀑布流缓存size= %d", slotId, newWfSoList.size());
        } catch (Exception e) {
            BLogger.d("UAD_WF_RETRY_LOG", "handleWfMap error:%s", e.getMessage());
        }

        BLogger.d("UAD_WF_RETRY_LOG", "handle04WfMap：%s", newWfSoList.toString());
        return newWfSoList;
    }

    /**
     * 动态裁剪-Banner瀑布流
     *
     * @param wfSoList
     * @param slotId
     * @return
     */
    public static Vector<AdSetting.Data.As.Wf.So> filterBannerWfList(List<AdSetting.Data.As.Wf.So> wfSoList, long slotId) {
        Vector<AdSetting.Data.As.Wf.So> newWfSoList = new Vector<>();
        try {
            // The depth comes from the first preloaded banner's wfSort.
            int offset = getBannerEndSort(slotId);
            BLogger.d("UAD_BANNER_LOG", "Banner从顶部到第%d层进行竞价请求", offset);
            // Both -1 (nothing preloaded) and an out-of-range depth fall back to the full
            // waterfall. Example: depth 1 keeps tiers 0 and 1.
            if (offset + 1 > wfSoList.size() || offset < 0) {
                offset = wfSoList.size() - 1;
            }
            for (int i = 0; i < offset + 1; i++) {
                newWfSoList.add(wfSoList.get(i));
            }
            BLogger.d("UAD_LOG", "slotId=%d banner瀑布流size= %d", slotId, newWfSoList.size());
        } catch (Exception e) {
            BLogger.d("UAD_LOG", "handleBannerWfMap error:%s", e.getMessage());
        }
        return newWfSoList;
    }

    private static int getBannerEndSort(long slotId) {
        int wfEndSort = -1;
        try {
            int cacheSize = AdTool.getAdTool().getAdxManager().getCacheSize(slotId);
            // Only BannerPreloader.waterfallAds is checked.
            if (BannerPreloader.waterfallAds.size() > 0
                    && BannerPreloader.waterfallAds.containsKey(slotId)
                    && BannerPreloader.waterfallAds.get(slotId) != null
                    && BannerPreloader.waterfallAds.get(slotId).size() >= 1) {
                wfEndSort = Integer.parseInt(BannerPreloader.waterfallAds.get(slotId).get(0).getWfSort());
                // The tier moves up once the preloaded count reaches getCacheSize, not only when
                // it goes above it. Example: wfSort 4 with 2 preloaded and cacheSize 2 gives 3.
                if (BannerPreloader.waterfallAds.get(slotId).size() >= cacheSize) {
                    wfEndSort = wfEndSort - 1;
                }
            }
        } catch (Exception e) {
        }
        BLogger.d("UAD_BANNER_LOG", "getBannerOffset EndSort -->%d", wfEndSort);
        return wfEndSort;
    }

    /**
     * Trims the feed waterfall to tiers 0 through the feed end sort. getFeedEndSort returns -2
     * when nothing is cached, and that, like any out-of-range depth, keeps the whole list, while
     * -1 keeps no tiers at all.
     */
    public static Vector<AdSetting.Data.As.Wf.So> filterFeedWfList(List<AdSetting.Data.As.Wf.So> wfSoList, long slotId) {
        Vector<AdSetting.Data.As.Wf.So> newWfSoList = new Vector<>();
        try {
            int offset = getFeedEndSort(slotId);
            BLogger.d("UAD_FEED_LOG", "feedAd handleFeedWfMap wfSoList.size：%d  feedAd从顶部到第%d层进行竞价请求", wfSoList.size(), offset);
            // An offset of -1 passes this check, so the loop runs zero times and an empty Vector
            // is returned.
            if (offset + 1 > wfSoList.size() || offset < -1) {
                offset = wfSoList.size() - 1;
            }
            for (int i = 0; i < offset + 1; i++) {
                newWfSoList.add(wfSoList.get(i));
            }
        } catch (Exception e) {
            BLogger.d("UAD_FEED_LOG", "feedAd handleFeedWfMap error：%s", e.getMessage());
        }
        return newWfSoList;
    }

    private static int getFeedEndSort(long slotId) {
        // -2 rather than -1 marks that no feed ad is cached, because -1 is a real result: wfSort 0
        // with more ads cached than getCacheSize.
        int wfEndSort = -2;
        try {
            int cacheSize = AdTool.getAdTool().getAdxManager().getCacheSize(slotId);
            if (AdCacheManager.feedAdCache.size() > 0
                    && AdCacheManager.feedAdCache.containsKey(slotId)
                    && AdCacheManager.feedAdCache.get(slotId) != null
                    && AdCacheManager.feedAdCache.get(slotId).size() >= 1) {
                wfEndSort = Integer.parseInt(AdCacheManager.feedAdCache.get(slotId).get(0).getWfSort());
                // Example: wfSort 3 with 3 cached and cacheSize 2 gives 2; with 2 cached it stays
                // 3.
                if (AdCacheManager.feedAdCache.get(slotId).size() > cacheSize) {
                    wfEndSort = wfEndSort - 1;
                }
            }
        } catch (Exception e) {
        }
        BLogger.d("UAD_FEED_LOG",  "getFeedOffset wfEndSort:%d", wfEndSort);
        return wfEndSort;
    }

    /**
     * Picks a band of feed tiers and then strips failing unit ids. The upper index comes from the
     * best feed/banner cpm; the lower index comes from the best reward cpm across slots, scaled by
     * getFeedRewardMultiple. Example: cpms 20, 15, 10, 8, 6, 4 with multiple 1, reward max 9 and
     * feed max 8 give up 1 and down 3, so tiers 15, 10 and 8 remain.
     */
    public static List<AdSetting.Data.As.Wf.So> filterFeedWfByJd(List<AdSetting.Data.As.Wf.So> wfSoList, long slotId) {
        List<AdSetting.Data.As.Wf.FdWf> feedJdList = AdTool.getAdTool().getAdxManager().getFeedWfJdInfo(slotId);
        // 获取Feed广告填充最大值和激励全频道最大值
        double rwdMaxCpm = AdCacheHelper.getMaxCpmAcrossSlots();
        double highestFeedCpm = AdCacheHelper.getMaxCpmBannerAndFeed(slotId);
        BLogger.d("UAD_FEED_LOG_DWF", "%d jdFeedWf rwdMaxCpm：%.2f highestFeedCpm：%.2f size:%d", slotId, rwdMaxCpm, highestFeedCpm, wfSoList.size());
        // Falls back to the plain depth trim when there is no feed JD config or neither cpm is
        // positive.
        if (null == feedJdList || feedJdList.isEmpty() || (rwdMaxCpm <= 0 && highestFeedCpm <= 0)) {
            // 配置接口null 或 rwdMaxCpm highestFeedCpm <= 0，走默认处理
            return filterFeedWfList(wfSoList, slotId);
        }
        // A working copy, so the returned subList never views the caller's list.
        List<AdSetting.Data.As.Wf.So> newFeedWfList = new ArrayList<>(wfSoList);
        // 获取配置
        double rcParam = AdTool.getAdTool().getAdxManager().getFeedRewardMultiple(slotId);
        try {
            // 计算瀑布流截断的起点和终点
            int fdDownOffset = getFeedDownOffset(wfSoList, rwdMaxCpm, rcParam);
            int fdUpOffset = getFeedUpOffset(wfSoList, highestFeedCpm);
            BLogger.d("UAD_FEED_LOG_DWF", "%d jdFeedWf final fdUpOffset:%d fdDownOffset:%d", slotId, fdUpOffset, fdDownOffset);
            // An inverted band returns an empty list, as does an exception, such as
            // getFeedUpOffset failing on an empty wfSoList.
            if (fdUpOffset <= fdDownOffset) {
                List<AdSetting.Data.As.Wf.So> targetList = newFeedWfList.subList(fdUpOffset, fdDownOffset+1);
                return removeErrorFeedUnits(targetList, slotId);
            }
        } catch (Exception e) {
            BLogger.d("UAD_FEED_LOG_DWF", "jdFeedWf error:%s", e.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * Treats the first and last tiers as the highest and lowest cpm. A value below the last tier
     * gives size minus 3 (at least 0), and one above the first gives 0. Otherwise the first tier
     * equal to highestFeedCpm gives its index minus 2, or the first tier below it gives its index
     * minus 3, both floored at 0. Example: tiers 20, 15, 10, 8, 6, 4 with 8 give 1.
     */
    private static int getFeedUpOffset(List<AdSetting.Data.As.Wf.So> wfSoList, double highestFeedCpm) {
        double topCpm = Double.parseDouble(wfSoList.get(0).getCpm());
        double lastCpm = Double.parseDouble(wfSoList.get(wfSoList.size()-1).getCpm());
        try {
            for (int i = 0; i < wfSoList.size(); i++) {
                double fdWfCpm = Double.parseDouble(wfSoList.get(i).getCpm());
                // These two bound checks do not depend on i, so they decide the result on the
                // first pass.
                if (highestFeedCpm < lastCpm) {
                    return Math.max(wfSoList.size() - 3, 0);
                } else if (highestFeedCpm > topCpm) {
                    return 0;
                } else {
                    if (highestFeedCpm == fdWfCpm) {
                        return Math.max(i - 2, 0);
                    } else if (highestFeedCpm > fdWfCpm) {
                        return Math.max(i - 3, 0);
                    }
                }
            }
        } catch (Exception e) {
            BLogger.d("UAD_FEED_LOG_DWF", "getFeedUpOffset error:%s", e.getMessage());
        }
        // Reached when no tier matches or when the loop throws.
        return 0;
    }

    /**
     * Returns the last index of the first run of equal cpm values whose cpm times rcParam is at
     * most rwdMaxCpm. When no tier qualifies or rwdMaxCpm is not positive, it returns the last
     * index. Example: tiers 10, 8, 6, 6, 4 with multiple 1 and max 7 give 3, because the 4 ends
     * the run.
     */
    private static int getFeedDownOffset(List<AdSetting.Data.As.Wf.So> wfSoList, double rwdMaxCpm, double rcParam) {
        int lastMatchingIndex = wfSoList.size() - 1;
        double lastMatchingCpm = -1;
        try {
            for (int i = 0; i < wfSoList.size(); i++) {
                double fdWfCpm = Double.parseDouble(wfSoList.get(i).getCpm());
                boolean flag = fdWfCpm * rcParam <= rwdMaxCpm;
                BLogger.d("UAD_FEED_LOG_DWF", "getFeedDownOffset 向下截断fdWfCpm:%.2f i:%d rwdMaxCpm:%.2f flag:%b", fdWfCpm, i, rwdMaxCpm, flag);
                if (rwdMaxCpm > 0 && flag) {
                    // A lastMatchingCpm of -1 means no match yet; a later qualifying tier with a
                    // different cpm stops the scan.
                    if (fdWfCpm == lastMatchingCpm || lastMatchingCpm == -1) {
                        lastMatchingCpm = fdWfCpm;
                        lastMatchingIndex = i;
                    } else if (fdWfCpm != lastMatchingCpm) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            BLogger.d("UAD_FEED_LOG_DWF", "getFeedDownOffset error:%s", e.getMessage());
        }
        BLogger.d("UAD_FEED_LOG_DWF", "getFeedDownOffset lastMatchingIndex:%d", lastMatchingIndex);
        return lastMatchingIndex;
    }

    /**
     * Records a feed unit id as failing when the slot's wf switch is "1" and the error code is
     * listed in the source's getEr_cd. For tt the message must also contain one of the getEr_msg
     * fragments; for gdt the code alone is enough; other sources record nothing.
     */
    public static void handleFeedError(UnionAdSlot metaAdSlot, int errCode, String errMsg, String source) {
        BLogger.d("UAD_FEED_LOG_DWF", "%d getFeedErrorUnitIdList source：%s wf:%s unitId:%s code：%d msg：%s",
                metaAdSlot.getSlotId(), source, metaAdSlot.getWf_switch(), metaAdSlot.getUnitId(), errCode, errMsg);
        if (!"1".equals(metaAdSlot.getWf_switch())) {
            return;
        }
        AdSetting.Data.As.Wf.FdWf.Fder feedErrorList = AdTool.getAdTool().getAdxManager().getFeedError(source, metaAdSlot.getSlotId());
        // The code is matched in its string form through contains on getEr_cd.
        if (null == feedErrorList || null == feedErrorList.getEr_cd() || !feedErrorList.getEr_cd().contains("" + errCode)) {
            return;
        }
        try {
            if ("tt".equals(source) && null != feedErrorList.getEr_msg()) {
                for (String errMsgId : feedErrorList.getEr_msg()) {
                    // Several matching fragments just call addErrorUnitId again, and duplicates
                    // are skipped there.
                    if (errMsg.contains(errMsgId)) {
                        addErrorUnitId(metaAdSlot.getUnitId());
                    }
                }
            } else if ("gdt".equals(source)) {
                addErrorUnitId(metaAdSlot.getUnitId());
            }
        } catch (Exception e) {
            BLogger.d("UAD_FEED_LOG_DWF", "getFeedErrorUnitIdList error:%s", e.getMessage());
        }
    }

    /**
     * Keeps AdCacheManager.unitIdList free of duplicates; removeErrorFeedUnits matches this list
     * against each tier's getSi.
     */
    private static void addErrorUnitId(String unitId) {
        if (!AdCacheManager.unitIdList.contains(unitId)) {
            AdCacheManager.unitIdList.add(unitId);
        }
    }

    /**
     * Returns the same list when no failing units are known, otherwise a new list.
     */
    public static List<AdSetting.Data.As.Wf.So> removeErrorFeedUnits(List<AdSetting.Data.As.Wf.So> wfSoList, long slotId) {
        if (null == AdCacheManager.unitIdList || AdCacheManager.unitIdList.size() == 0) {
            return wfSoList;
        }
        double removeErrorUnitId = AdTool.getAdTool().getAdxManager().removeErrorFeedProbability(slotId);
        // Removal happens when the probability is 0 or the random draw in [0, 1) is above it, so a
        // larger value keeps failing units more often. Example: probability 0.3 with draw 0.5
        // removes them, and draw 0.2 keeps all.
        double ranNum = new Random().nextDouble();
        List<AdSetting.Data.As.Wf.So> newWfSoList = new ArrayList<>();
        BLogger.d("UAD_FEED_LOG_DWF", "removeErrorFeedUnitId:%.2f ranNum:%.2f", removeErrorUnitId, ranNum);
        if (removeErrorUnitId == 0 || ranNum > removeErrorUnitId) {
            for (AdSetting.Data.As.Wf.So so : wfSoList) {
                // Tiers are matched by getSi, not by getId.
                if (!AdCacheManager.unitIdList.contains(so.getSi())) {
                    newWfSoList.add(so);
                }
            }
        } else {
            newWfSoList.addAll(wfSoList);
        }

        return newWfSoList;
    }

    /** 更新最终得分 */
    public static void updateFinalScore() {

        try {
            // showNum is the minimum AdCacheManager.requestCount before a score is computed; below
            // it, or with no cpm values, finalScore keeps its previous value.
            int showNum = AdTool.getAdTool().getAdxManager().getShowCount();
            int maxScore = AdTool.getAdTool().getAdxManager().getMaxScore();
            List<Double> cpmList = new ArrayList<>();
            // Sorting happens on this copy, leaving AdCacheManager.cpmList in its order.
            if (null != AdCacheManager.cpmList && AdCacheManager.cpmList.size() > 0) {
                cpmList.addAll(AdCacheManager.cpmList);
            }
            BLogger.d("UAD_MOVE_LOG", "getFinalScore showNum:%d", AdCacheManager.requestCount);
            if (cpmList.size() > 0 && AdCacheManager.requestCount >= showNum) {
                Collections.sort(cpmList);
                double minVal = cpmList.get(0);
                double maxVal = cpmList.get(cpmList.size() - 1);
                BLogger.d("UAD_MOVE_LOG", "getFinalScore max_val：%.2f min_val：%.2f", maxVal, minVal);
                double sum = 0;
                for (double value : cpmList) {
                    sum += value;
                }
                double avgVal = sum / cpmList.size();
                // The score is the mean divided by one plus the larger distance from the mean to
                // either extreme, capped at getMaxScore and truncated toward zero. Example: cpms
                // 2, 4, 6 give mean 4 and spread 2, so 4 / 3 = 1.33 becomes 1.
                finalScore = (int) Math.min(maxScore, avgVal * (1.0 / (Math.max(maxVal - avgVal, avgVal - minVal) + 1.0)));
                finalScore = finalScore <= 0 ? 0 : finalScore;
                BLogger.d("UAD_MOVE_LOG", "getFinalScore 公式计算得到final_score:%d", finalScore);
            }
        } catch (Exception e) {
            BLogger.e("UAD_MOVE_LOG", "getFinalScore error:%s", e.getMessage());
        }
    }

    /** 获取平移slot源集合 */
    private static List<AdSetting.Data.As.Wf.So> getMovingSlotSourceList(long slotId, String source) {
        // Looks up the moving config by source id and then by slot id, and returns a fresh list,
        // empty when either key is missing or slotId is not positive.
        Map<String, Map<Long, List<AdSetting.Data.As.Wf.So>>> movingAdNumberMap = AdTool.getAdTool().getAdxManager().getMovingWfSoList(slotId);
        List<AdSetting.Data.As.Wf.So> sourceList = new ArrayList<>();
        try {
            if (null != movingAdNumberMap && movingAdNumberMap.size() > 0 && movingAdNumberMap.containsKey(source)) {
                Map<Long, List<AdSetting.Data.As.Wf.So>> slotMovingItemMap = movingAdNumberMap.get(source);
                if (null != slotMovingItemMap && slotMovingItemMap.size() > 0 && slotId > 0 && slotMovingItemMap.containsKey(slotId)) {
                    sourceList.addAll(slotMovingItemMap.get(slotId));
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_MOVE_LOG", "%d getSlotSourceList error:%s", slotId, e.getMessage());
        }
        return sourceList;
    }

    /** 更新最终瀑布流偏移 */
    public static void updateFinalWfOffsets(List<Long> slotIdList) {
        try {
            if (null == slotIdList || slotIdList.size() == 0) {
                return;
            }
            // Nothing is updated until requestCount reaches getShowCount, the same threshold
            // updateFinalScore uses.
            int showNum = AdTool.getAdTool().getAdxManager().getShowCount();
            if (AdCacheManager.requestCount < showNum) {
                return;
            }
            List<AdSetting.Data.As.MovingList> movingList = AdTool.getAdTool().getAdxManager().getMovingList();
            if (null == movingList || movingList.isEmpty()) {
                return;
            }
            List<AdSetting.Data.As.Wf.So> wfSoList = new ArrayList<>();
            List<Double> cpmList = new ArrayList<>();
            cpmList.addAll(AdCacheManager.cpmList);
            for (long slotId : slotIdList) {
                // Each slot is reset to -1 first, so a slot without moving tiers or cpm data keeps
                // -1 and getFinalWfSoList leaves its waterfall unshifted.
                AdCacheManager.slotIndexMap.put(slotId, -1);
                // wfSoList is reused across slots, so it is cleared before this slot's moving
                // tiers are collected.
                wfSoList.clear();
                BLogger.d("UAD_MOVE_LOG", "%d getFinalWfSoOffset showNum:%d", slotId, AdCacheManager.requestCount);
                // 过滤平移true信号源
                for (AdSetting.Data.As.MovingList moving : movingList) {
                    if (null == moving || !moving.isIsmove()) {
                        continue;
                    }
                    // 获取相应slotId下 source的集合
                    wfSoList.addAll(getMovingSlotSourceList(slotId, moving.getId()));
                }
                if (wfSoList.size() > 0 && cpmList.size() > 0) {
                    Collections.sort(wfSoList, new ComparatorSort());
                    Collections.sort(cpmList);
                    // After the ascending sort, the highest recorded cpm is the last element.
                    double maxCpm = cpmList.get(cpmList.size() - 1);
                    BLogger.d("UAD_MOVE_LOG", "%d getFinalWfSoOffset 排序后maxCpm:%.2f", slotId, maxCpm);
                    int maxOffset = wfSoList.size() - 1;
                    // Finds the moving tier at the highest cpm. An exact cpm match takes its own
                    // index, the first tier below takes the one before it (at least 0), and no
                    // match keeps the last index. Example: tiers 9, 7, 5, 3 in ComparatorSort
                    // order with max 6 give 1.
                    for (int j = 0; j < wfSoList.size(); j++) {
                        // 与maxCpm相等取当前位置，低于maxCpm取上一位置
                        if (maxCpm == Double.parseDouble(wfSoList.get(j).getCpm())) {
                            maxOffset = j;
                            break;
                        }
                        if (maxCpm > Double.parseDouble(wfSoList.get(j).getCpm())) {
                            maxOffset = j - 1 >= 0 ? j - 1 : 0;
                            break;
                        }
                    }
                    BLogger.d("UAD_MOVE_LOG", "%d getFinalWfSoOffset maxOffset:%d final_score:%d", slotId, maxOffset, finalScore);
                    // finalScore moves the start index toward 0. Example: offset 1 with score 1
                    // stores 0, and a score larger than the offset is floored at 0.
                    AdCacheManager.slotIndexMap.put(slotId, Math.max(maxOffset - finalScore, 0));
                    BLogger.d("UAD_MOVE_LOG", "%d getFinalWfSoOffset finalWfOffsetMap:%s", slotId, AdCacheManager.slotIndexMap.toString());
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_MOVE_LOG", "getFinalWfSoOffset error:%s", e.getMessage());
        }
    }

    /** 获取最终瀑布流集合 */
    public static List<AdSetting.Data.As.Wf.So> getFinalWfSoList(long slotId) {
        // Returns null when the slot has no waterfall; every other path ends in
        // adSlotManager.handleWfSoList.
        List<AdSetting.Data.As.Wf.So> wfSoList = AdTool.getAdTool().getAdxManager().getWfSoList(slotId);
        if (null == wfSoList || wfSoList.size() == 0) {
            return null;
        }
        List<AdSetting.Data.As.MovingList> movingList = AdTool.getAdTool().getAdxManager().getMovingList();
        if (null == movingList || movingList.size() == 0) {
            return AdUnionTool.getAdTool().adSlotManager.handleWfSoList(slotId, wfSoList);
        }
        List<AdSetting.Data.As.Wf.So> movingWfList = new ArrayList<>();
        // Only moving entries flagged isIsmove contribute tiers.
        for (AdSetting.Data.As.MovingList moving : movingList) {
            if (null == moving || !moving.isIsmove()) {
                continue;
            }
            movingWfList.addAll(getMovingSlotSourceList(slotId, moving.getId()));
        }
        Collections.sort(movingWfList, new ComparatorSort());
        if (movingWfList.isEmpty()) {
            return AdUnionTool.getAdTool().adSlotManager.handleWfSoList(slotId, wfSoList);
        }
        List<AdSetting.Data.As.Wf.So> newWfSoList = new ArrayList<>(wfSoList);
        int showNum = AdTool.getAdTool().getAdxManager().getShowCount();
        try {
            // The shift applies only after requestCount reaches getShowCount and
            // updateFinalWfOffsets has stored a non-negative index for this slot.
            if (AdCacheManager.requestCount >= showNum && null != AdCacheManager.slotIndexMap
                    && null != AdCacheManager.slotIndexMap.get(slotId) && AdCacheManager.slotIndexMap.get(slotId) >= 0) {
                BLogger.d("UAD_MOVE_LOG", "%d getFinalWfSoList finalScoreMap:%s showNum:%d", slotId, AdCacheManager.slotIndexMap.toString(), AdCacheManager.requestCount);
                // Removes every waterfall tier whose id matches a moving tier (ignoring case), so
                // moving tiers are not doubled when they are added back.
                for (AdSetting.Data.As.Wf.So so : wfSoList) {
                    for (AdSetting.Data.As.Wf.So moving : movingWfList) {
                        if (moving.getId().equalsIgnoreCase(so.getId())) {
                            newWfSoList.remove(so);
                        }
                    }
                }
                int maxCpmOffset = AdCacheManager.slotIndexMap.get(slotId) > 0 ? AdCacheManager.slotIndexMap.get(slotId) : 0;
                BLogger.d("UAD_MOVE_LOG", "%d getFinalWfSoList maxCpmOffset:%d", slotId, maxCpmOffset);
                // Moving tiers before the stored index are dropped and the rest appended. Example:
                // 4 moving tiers with index 1 add back the last 3. An index past the end throws,
                // and the catch then hands on the copy with the moving tiers already removed.
                newWfSoList.addAll(movingWfList.subList(maxCpmOffset, movingWfList.size()));
                // Re-sorting merges the appended tiers back into ComparatorSort order.
                Collections.sort(newWfSoList, new ComparatorSort());
            }
        } catch (Exception e) {
            BLogger.e("UAD_MOVE_LOG", "%d getFinalWfSoList error:%s", slotId, e.getMessage());
        }
        return AdUnionTool.getAdTool().adSlotManager.handleWfSoList(slotId, newWfSoList);
    }
}
