package com.lannevel.union.sdk.utils;

import com.lannevel.union.sdk.UnionFullScreenVideoAd;

import java.util.Comparator;

/**
 * Orders full-screen ads by cpm, highest first; equal prices keep their order.
 */
public class FullComparatorSort implements Comparator<UnionFullScreenVideoAd> {

    @Override
    public int compare(UnionFullScreenVideoAd o1, UnionFullScreenVideoAd o2) {
        return Double.compare(ComparatorSort.parse(o2 == null ? null : o2.getCpm()),
                ComparatorSort.parse(o1 == null ? null : o1.getCpm()));
    }
}
