package com.lannevel.union.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyCounterTest {

    @Test
    public void countStartsAgainOnANewDay() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(DailyCounter.PREFS_NAME, Context.MODE_PRIVATE);
        DailyCounter counter = new DailyCounter(prefs, "test");

        counter.increase();
        assertEquals(1, counter.getCount());
        assertEquals(0, counter.getCanShowAd());

        // The stored count belongs to an earlier day.
        prefs.edit().putString("test_day", "20000101").commit();
        assertEquals(0, counter.getCount());
        assertEquals(1, counter.getCanShowAd());
    }
}
