/*
 * Works out the price and source to report after two reward-video ads have competed, one set for
 * the winning side and one for the losing side. Both parse the ads' bid prices as doubles and take
 * a coefficient from the tier list that getBiddingDataReportSwitch returns for TAG. They then
 * apply a formula, and unless the relevant ad has playUrl "2", round the result down to a price
 * step and check it against the winning price. A null ad returns an empty BiddingReportData. Any
 * exception, such as an unparsable price, returns it without the price and source set.
 */
package com.lannevel.union.sdk.cache;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.entity.BiddingReportData;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionRewardVideoAd;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * bidding数据上报工具类
 */
public class BiddingReportUtil {


    /**
     * A price in yuan as cents, exact to the cent: 1.15 gives 115.0, where 1.15 * 100 would give
     * 114.99999999999999 and a cast 114.
     */
    public static double toCents(double yuan) {
        return BigDecimal.valueOf(yuan).movePointRight(2).doubleValue();
    }

    /**
     * 获取竞胜方的report数据
     */
    public static BiddingReportData getWinReportData(String TAG, UnionRewardVideoAd winAd, UnionRewardVideoAd loseAd) {
        // Returned as is when either ad is null or when anything below throws before the setters
        // run.
        BiddingReportData reportData = new BiddingReportData();
        if (winAd == null || loseAd == null) {
            return reportData;
        }
        try {
            double winCpm = Double.parseDouble(winAd.getAdInfo().getBidPrice());
            String winSource = winAd.getAdInfo().getSource();
            double failCpm = Double.parseDouble(loseAd.getAdInfo().getBidPrice());
            String failSource = loseAd.getAdInfo().getSource();
            // xs is looked up from the winning price; with no matching tier it is 0 and the blend
            // reduces to the losing price.
            double xs = getXsCoefficient(winCpm, TAG);
            // Blends the two prices and truncates to two decimals. Example: win 100, fail 80, xs
            // 0.3 gives 30 + 56 = 86.00.
            double reportCpm = new BigDecimal(winCpm * xs + (1 - xs) * failCpm)
                    .setScale(2, RoundingMode.DOWN).doubleValue();
            /**
             * 情况2：第二高的cpm是bidding cpm时，按公式 xs * winCpm + (1-xs) * failCpm 处理
             */
            if ("2".equals(loseAd.getAdInfo().getPlayUrl())) {
                BLogger.d("UAD_BIDDING_LOG", "getWinReportData \u60c5\u51b52\uff1a\u7b2c\u4e8c\u9ad8\u7684cpm\u662fbidding cpm,\u6309\u516c\u5f0f\u5904\u7406\u5373\u53ef,report_cpm=%.2f failed_cpm=%.2f",
                        reportCpm, failCpm);
            } else {
                /**
                 * 情况1：第二高的是传统瀑布流广告位时，按档位取整，超出竞胜cpm则上报失败方cpm
                 */
                BLogger.d("UAD_BIDDING_LOG", "getWinReportData \u60c5\u51b51\uff1a\u7ade\u80dc\u4e14\u7b2c\u4e8c\u9ad8\u5e7f\u544a\u4f4d\u662f\u4f20\u7edf\u7011\u5e03\u6d41\u5e7f\u544a\u4f4d\uff0csucess_source=%s report_cpm=%.2f failed_cpm=%.2f",
                        winSource, reportCpm, failCpm);
                // When the loser comes from TAG's own source, the losing price is reported
                // unchanged.
                if (TAG.equals(loseAd.getAdInfo().getSource())) {
                    BLogger.d("UAD_BIDDING_LOG", "getWinReportData source\u76f8\u540c,\u4e0d\u505a\u5904\u7406");
                    reportCpm = failCpm;
                } else {
                    //cpm>=1000时向下取整为100的倍数，否则向下取整为5的倍数
                    if (reportCpm >= 1000) {
                        reportCpm = ((int) reportCpm / 100) * 100;
                    } else {
                        if (((int) reportCpm % 10) / 5 == 0) {
                            reportCpm = (((int) reportCpm) / 10) * 10;
                        } else {
                            reportCpm = (((int) reportCpm) / 10) * 10 + 5;
                        }
                    }
                    // A stepped value above the winning price is replaced by the losing price.
                    if (reportCpm > winCpm) {
                        BLogger.d("UAD_BIDDING_LOG", "getWinReportData report_cpm\u8d85\u51fa\u8fb9\u754c\uff0c\u4e0d\u505a\u5904\u7406");
                        reportCpm = failCpm;
                    }
                }
            }
            reportData.setReportCpm(reportCpm);
            // The winning side reports the loser's source alongside the price.
            reportData.setSource(failSource);
            BLogger.d("UAD_BIDDING_LOG", "%s getWinReportData \u539f\u59cbfailed_cpm=%.2f \u6700\u7ec8reportCpm=%.2f reportSource=%s",
                    TAG, failCpm, reportCpm, failSource);
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_LOG", "%s getWinReportData error:%s", TAG, e.getMessage());
        }
        return reportData;
    }

    /**
     * 获取当前cpm对应的xs系数
     */
    private static double getXsCoefficient(double cpm, String TAG) {
        // Returns the xs of the first tier that holds cpm, with mincpm inclusive, maxcpm exclusive
        // and a maxcpm of 0 meaning no upper bound. Missing config, an empty list or no match
        // gives 0. Example: tiers [0, 50) with xs 0.2 and [50, no limit) with xs 0.5 give 0.5 for
        // cpm 60.
        AdSetting.Data.As.Bdr biddingReportSwitch = AdTool.getAdTool().getAdxManager().getBiddingDataReportSwitch(TAG);
        if (biddingReportSwitch == null || biddingReportSwitch.getBxs() == null || biddingReportSwitch.getBxs().size() <= 0) {
            return 0;
        }
        for (int j = 0; j < biddingReportSwitch.getBxs().size(); j++) {
            if (biddingReportSwitch.getBxs().get(j).getMaxcpm() == 0) {
                if (cpm >= biddingReportSwitch.getBxs().get(j).getMincpm()) {
                    return biddingReportSwitch.getBxs().get(j).getXs();
                }
            } else {
                if (cpm >= biddingReportSwitch.getBxs().get(j).getMincpm() && cpm < biddingReportSwitch.getBxs().get(j).getMaxcpm()) {
                    return biddingReportSwitch.getBxs().get(j).getXs();
                }
            }
        }
        return 0;
    }

    /**
     * 获取当前cpm对应的fxs系数
     */
    private static double getFxsCoefficient(double cpm, String TAG) {
        // Same first-match tier scan over the same bxs list as getXsCoefficient, but returns the
        // tier's fxs value.
        AdSetting.Data.As.Bdr biddingReportSwitch = AdTool.getAdTool().getAdxManager().getBiddingDataReportSwitch(TAG);
        if (biddingReportSwitch == null || biddingReportSwitch.getBxs() == null || biddingReportSwitch.getBxs().size() <= 0) {
            return 0;
        }
        for (int j = 0; j < biddingReportSwitch.getBxs().size(); j++) {
            if (biddingReportSwitch.getBxs().get(j).getMaxcpm() == 0) {
                if (cpm >= biddingReportSwitch.getBxs().get(j).getMincpm()) {
                    return biddingReportSwitch.getBxs().get(j).getFxs();
                }
            } else {
                if (cpm >= biddingReportSwitch.getBxs().get(j).getMincpm() && cpm < biddingReportSwitch.getBxs().get(j).getMaxcpm()) {
                    return biddingReportSwitch.getBxs().get(j).getFxs();
                }
            }
        }
        return 0;
    }


    /**
     * 获取失败方的report数据
     */
    public static BiddingReportData getLossReportData(String TAG, UnionRewardVideoAd winAd, UnionRewardVideoAd loseAd) {
        String UAD_BIDDING_NEW_LOG = "UAD_BIDDING_NEW_LOG";
        BiddingReportData reportData = new BiddingReportData();
        if (winAd == null || loseAd == null) {
            return reportData;
        }
        try {
            double winCpm = Double.parseDouble(winAd.getAdInfo().getBidPrice());
            String winSource = winAd.getAdInfo().getSource();
            double failCpm = Double.parseDouble(loseAd.getAdInfo().getBidPrice());
            //上报的source，默认取竞胜方的source
            String failSource = winAd.getAdInfo().getSource();
            // fxs is chosen by the losing price but scales the winning one: win 100 with fxs 0.1
            // gives newWinCpm 110 and a truncated report of 110.00.
            double fxs = getFxsCoefficient(failCpm, TAG);
            BLogger.d(UAD_BIDDING_NEW_LOG, "\u65b0\u961f\u5217bidding\uff0c\u4e0a\u62a5cpm\u7684\u7cfb\u6570=%.2f", fxs);
            double newWinCpm = winCpm * (1 + fxs);
            double reportCpm = new BigDecimal(newWinCpm).setScale(2, RoundingMode.DOWN).doubleValue();
            /**
             * 情况2：当竞胜方的cpm为bidding时，按公式处理即可
             */
            if ("2".equals(winAd.getAdInfo().getPlayUrl())) {
                BLogger.d("UAD_BIDDING_LOG", "getLossReportCpm \u60c5\u51b52\uff1a\u7ade\u80dc\u7684cpm\u662fbidding cpm,\u6309\u516c\u5f0f\u5904\u7406\u5373\u53ef,report_cpm=%.2f failed_cpm=%.2f",
                        reportCpm, failCpm);
            } else {
                /**
                 * 情况1：当竞胜方为传统瀑布流中的cpm时，按档位取整，低于竞胜cpm时上报未取整的值
                 */
                BLogger.d("UAD_BIDDING_LOG", "getLossReportCpm \u60c5\u51b51\uff1a\u7ade\u80dc\u7684cpm\u662f\u4f20\u7edf\u7011\u5e03\u6d41\u4e2d\u7684cpm\uff0csucess_source=%s report_cpm=%.2f failed_cpm=%.2f",
                        winSource, reportCpm, failCpm);
                //source相同且失败方不是新队列bidding时，不做处理
                if (TAG.equals(failSource) && !loseAd.getAdInfo().isNewBidding()) {
                    // Here the winner's source equals TAG and the loser is not new-queue bidding,
                    // so the plain winning price is reported.
                    BLogger.d("UAD_BIDDING_LOG", "getLossReportCpm source\u76f8\u540c,\u4e0d\u505a\u5904\u7406");
                    reportCpm = winCpm;
                } else {
                    //cpm>=1000时向下取整为100的倍数，否则向下取整为5的倍数
                    if (reportCpm >= 1000) {
                        // Same stepping as on the winning side: 110 stays 110 and 103 becomes 100.
                        reportCpm = ((int) reportCpm / 100) * 100;
                    } else {
                        if (((int) reportCpm % 10) / 5 == 0) {
                            reportCpm = (((int) reportCpm) / 10) * 10;
                        } else {
                            reportCpm = (((int) reportCpm) / 10) * 10 + 5;
                        }
                    }
                    // A stepped value below the winning price falls back to newWinCpm without
                    // rounding or truncation. Example: win 103 with fxs 0 steps to 100, so 103 is
                    // reported.
                    if (reportCpm < winCpm) {
                        reportCpm = newWinCpm;
                    }
                }
            }

            BLogger.d(loseAd.getAdInfo().isNewBidding() ? UAD_BIDDING_NEW_LOG : "UAD_BIDDING_LOG",
                    "bidding\u7684source\uff1a%s reportSource\uff1a%s \u662f\u5426\u662f\u65b0\u961f\u5217bidding\uff1a%b",
                    loseAd.getAdInfo().getSource(), failSource, loseAd.getAdInfo().isNewBidding());

            AdSetting.Data.As.Bdr biddingReportSwitch = AdTool.getAdTool().getAdxManager().getBiddingDataReportSwitch(TAG);
            // A value in [0, 100), so swe acts as a percent chance. The swap below needs a
            // new-queue loser whose source equals the reported one; then swe 30 swaps on about 30
            // of 100 calls and swe 100 on every call.
            double random = Math.random() * 100;
            //当为新队列时，且在开关内时，随机上报source
            if (loseAd.getAdInfo().isNewBidding() && failSource.equals(loseAd.getAdInfo().getSource())
                    && biddingReportSwitch != null && biddingReportSwitch.getSwe() >= random) {
                // The reported source becomes the id of the entry chooseRandSource returns for the
                // current one.
                failSource = AdTool.getAdTool().getAdxManager().chooseRandSource(failSource).getId();
                BLogger.d(UAD_BIDDING_NEW_LOG, "\u65b0\u961f\u5217bidding\uff0c\u4e0a\u62a5source=%s", failSource);
            }

            reportData.setReportCpm(reportCpm);
            reportData.setSource(failSource);
            BLogger.d(loseAd.getAdInfo().isNewBidding() ? UAD_BIDDING_NEW_LOG : "UAD_BIDDING_LOG", "%s getLossReportCpm \u539f\u59cbsucess_cpm=%.2f \u6700\u7ec8reportCpm=%.2f reportSource=%s",
                    TAG, winCpm, reportCpm, failSource);
        } catch (Exception e) {
            // loseAd is read again here; it cannot be null because null ads returned before the
            // try.
            BLogger.e(loseAd.getAdInfo().isNewBidding() ? UAD_BIDDING_NEW_LOG : "UAD_BIDDING_LOG", "%s getLossReportCpm error:%s", TAG, e.getMessage());
        }
        return reportData;
    }
}
