/*
 * Converts dp to whole pixels using the display density.
 */
package com.lannevel.union.sdk.utils;

import android.content.Context;

public class PxUtils {

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
