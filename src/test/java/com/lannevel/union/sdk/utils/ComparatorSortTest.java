package com.lannevel.union.sdk.utils;

import static org.junit.Assert.assertEquals;

import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ComparatorSortTest {

    /** An ad of type that answers getCpm() with cpm; every other method answers null. */
    @SuppressWarnings("unchecked")
    static <T> T ad(Class<T> type, final String cpm) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if ("getCpm".equals(method.getName())) {
                        return cpm;
                    }
                    if ("toString".equals(method.getName())) {
                        return cpm;
                    }
                    return null;
                });
    }

    private static List<String> cpms(List<?> ads) {
        List<String> out = new ArrayList<>();
        for (Object ad : ads) {
            out.add(ad.toString());
        }
        return out;
    }

    @Test
    public void comparatorSortPutsHighestCpmFirstAndBadCpmLast() {
        List<UnionRewardVideoAd> ads = new ArrayList<>(Arrays.asList(
                ad(UnionRewardVideoAd.class, "1.5"), ad(UnionRewardVideoAd.class, "x"),
                ad(UnionRewardVideoAd.class, "10"), ad(UnionRewardVideoAd.class, "3")));
        Collections.sort(ads, new ComparatorSort());
        assertEquals(Arrays.asList("10", "3", "1.5", "x"), cpms(ads));
    }

    @Test
    public void fullComparatorSortPutsHighestCpmFirst() {
        List<UnionFullScreenVideoAd> ads = new ArrayList<>(Arrays.asList(
                ad(UnionFullScreenVideoAd.class, "20"), ad(UnionFullScreenVideoAd.class, "45.5"),
                ad(UnionFullScreenVideoAd.class, "30")));
        Collections.sort(ads, new FullComparatorSort());
        assertEquals(Arrays.asList("45.5", "30", "20"), cpms(ads));
    }
}
