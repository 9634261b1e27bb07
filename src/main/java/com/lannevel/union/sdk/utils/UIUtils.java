package com.lannevel.union.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Screen sizes and dp/px conversion for sizing ad views.
 */
public class UIUtils {

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics dm = metrics(context);
        return dm.widthPixels / dm.density;
    }

    public static int getScreenWidthInPx(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeightInPx(Context context) {
        return metrics(context).heightPixels;
    }

    public static float px2dip(Context context, int px) {
        return px / metrics(context).density;
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * metrics(context).density + 0.5f);
    }

    /**
     * Height in dp of the activity's window, or of the screen while the window is not laid out.
     */
    public static float getHeight(Activity activity) {
        int px = 0;
        if (activity.getWindow() != null) {
            View decor = activity.getWindow().getDecorView();
            px = decor.getHeight();
        }
        if (px <= 0) {
            px = getScreenHeightInPx(activity);
        }
        return px2dip(activity, px);
    }
}
