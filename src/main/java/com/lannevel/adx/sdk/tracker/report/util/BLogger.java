package com.lannevel.adx.sdk.tracker.report.util;

import android.util.Log;

/**
 * SDK log output. Messages are written to logcat only while the debug flag given to
 * AdTool.Builder.setDebug is on. The message is a String.format pattern when arguments follow;
 * a pattern that does not fit its arguments is logged as given. Logging never throws.
 */
public final class BLogger {

    private static volatile boolean debug;

    private BLogger() {
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void d(String tag, String msg, Object... args) {
        log(Log.DEBUG, tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        log(Log.ERROR, tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        log(Log.INFO, tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        log(Log.WARN, tag, msg, args);
    }

    private static void log(int priority, String tag, String msg, Object... args) {
        if (!debug) {
            return;
        }
        try {
            String text = msg;
            if (msg != null && args != null && args.length > 0) {
                try {
                    text = String.format(msg, args);
                } catch (Exception e) {
                    text = msg;
                }
            }
            Log.println(priority, tag == null ? "BLogger" : tag, text == null ? "null" : text);
        } catch (Throwable ignored) {
        }
    }
}
