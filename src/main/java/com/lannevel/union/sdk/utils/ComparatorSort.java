package com.lannevel.union.sdk.utils;

import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;

import java.util.Comparator;

/**
 * Orders ads of any kind, or waterfall entries, by cpm, highest first, so index 0 of a sorted
 * cache is the best ad. Equal prices keep their order; a missing or unparseable cpm counts as 0.
 */
public class ComparatorSort implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        return Double.compare(cpmOf(o2), cpmOf(o1));
    }

    /** The cpm of an ad or a waterfall entry, 0 when it has none. */
    public static double cpmOf(Object o) {
        String cpm = null;
        if (o instanceof UnionRewardVideoAd) {
            cpm = ((UnionRewardVideoAd) o).getCpm();
        } else if (o instanceof UnionFullScreenVideoAd) {
            cpm = ((UnionFullScreenVideoAd) o).getCpm();
        } else if (o instanceof UnionSplashAd) {
            cpm = ((UnionSplashAd) o).getCpm();
        } else if (o instanceof UnionInteractionAd) {
            cpm = ((UnionInteractionAd) o).getCpm();
        } else if (o instanceof UnionFeedAd) {
            cpm = ((UnionFeedAd) o).getCpm();
        } else if (o instanceof UnionBannerAd) {
            cpm = ((UnionBannerAd) o).getCpm();
        } else if (o instanceof UnionDrawVideoAd) {
            cpm = ((UnionDrawVideoAd) o).getCpm();
        } else if (o instanceof AdSetting.Data.As.Wf.So) {
            cpm = String.valueOf(((AdSetting.Data.As.Wf.So) o).getCpm());
        }
        return parse(cpm);
    }

    static double parse(String cpm) {
        if (cpm == null) {
            return 0;
        }
        try {
            return Double.parseDouble(cpm.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
