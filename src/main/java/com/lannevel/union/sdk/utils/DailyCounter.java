package com.lannevel.union.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannevel.union.sdk.AdUnionTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A count that starts again from 0 on each new day (local date), kept in SharedPreferences.
 * {@link #getInstance()} counts the shows of the watch-again dialog, which is offered at most
 * {@link #DAILY_DIALOG_LIMIT} times a day.
 */
public class DailyCounter {

    static final String PREFS_NAME = "union_daily_counter";

    /** Watch-again dialogs allowed per day. */
    static final int DAILY_DIALOG_LIMIT = 1;

    private static volatile DailyCounter instance;

    private final SharedPreferences prefs;
    private final String name;

    DailyCounter(SharedPreferences prefs, String name) {
        this.prefs = prefs;
        this.name = name;
    }

    public static DailyCounter getInstance() {
        if (instance == null) {
            synchronized (DailyCounter.class) {
                if (instance == null) {
                    instance = new DailyCounter(prefs(), "again_dialog");
                }
            }
        }
        return instance;
    }

    static SharedPreferences prefs() {
        return AdUnionTool.getAdTool().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 1 while the watch-again dialog may still be shown today, else 0. */
    public int getCanShowAd() {
        return getCount() < DAILY_DIALOG_LIMIT ? 1 : 0;
    }

    /** Records one more show today. */
    public synchronized void increase() {
        int count = getCount();
        prefs.edit().putInt(name + "_count", count + 1).apply();
    }

    /** Today's count. */
    synchronized int getCount() {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (!today.equals(prefs.getString(name + "_day", null))) {
            prefs.edit().putString(name + "_day", today).putInt(name + "_count", 0).apply();
            return 0;
        }
        return prefs.getInt(name + "_count", 0);
    }
}
