/*
 * Keeps one lazily built DailyCounter under the key "reward_ad" and increases it on each call.
 */
package com.lannevel.union.sdk.utils;

/**
 * Counts the reward ads shown today.
 */
public class UnionRewardAdCountUtils {

    private static volatile DailyCounter counter;

    public static void addRewardAdCount() {
        if (counter == null) {
            synchronized (UnionRewardAdCountUtils.class) {
                // Rechecked under the class lock so that concurrent first calls build only one
                // counter.
                if (counter == null) {
                    counter = new DailyCounter(DailyCounter.prefs(), "reward_ad");
                }
            }
        }
        counter.increase();
    }
}
