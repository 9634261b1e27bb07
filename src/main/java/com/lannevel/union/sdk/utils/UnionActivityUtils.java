package com.lannevel.union.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity on top, and the last one on top that is not an ad screen, through the
 * activity lifecycle callbacks the SDK registers on the application. Network SDKs are given the
 * latter where they need a host activity. Both are held weakly.
 */
public class UnionActivityUtils implements Application.ActivityLifecycleCallbacks {

    /** Packages whose activities show ads: the networks' own and this SDK's. */
    private static final String[] AD_ACTIVITY_PACKAGES = {
            "com.lannevel.union.sdk.", "com.lannevel.adx.", "com.bytedance.", "com.ss.android.", "com.qq.e.", "com.kwad.",
            "com.baidu.mobads.", "com.sigmob.", "com.vivo.mobilead.", "com.heytap.", "com.opos.",
            "com.anythink.", "com.noah.", "com.ptg.", "com.wbl."
    };

    private static final UnionActivityUtils instance = new UnionActivityUtils();

    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private WeakReference<Activity> currentNotAdActivity = new WeakReference<>(null);

    public static UnionActivityUtils getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /** The last activity on top that is not an ad screen, else the current one. */
    public Activity getCurrentNotAdActivity() {
        Activity activity = currentNotAdActivity.get();
        return activity != null ? activity : getCurrentActivity();
    }

    public void setCurrentNotAdActivity(Activity activity) {
        currentNotAdActivity = new WeakReference<>(activity);
    }

    static boolean isAdActivity(Activity activity) {
        String name = activity.getClass().getName();
        for (String pkg : AD_ACTIVITY_PACKAGES) {
            if (name.startsWith(pkg)) {
                return true;
            }
        }
        return false;
    }

    private void onTop(Activity activity) {
        setCurrentActivity(activity);
        if (!isAdActivity(activity)) {
            setCurrentNotAdActivity(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        onTop(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onTop(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
        if (currentNotAdActivity.get() == activity) {
            currentNotAdActivity = new WeakReference<>(null);
        }
    }
}
