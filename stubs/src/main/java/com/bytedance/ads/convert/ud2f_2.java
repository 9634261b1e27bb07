// Stand-in for the bytedance ads-convert SDK (only what the project calls; its names kept as the project spells them).
package com.bytedance.ads.convert;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import standin.Switchboard;

/** Holds the init entry point as the static field യ. */
public class ud2f_2 {
    public static final ud2f_2 യ = new ud2f_2();

    private ud2f_2() {
    }

    public void യ(Context context, com.bytedance.ads.convert.ud2f.ud2f_2 config, Activity activity) {
        Switchboard.record("tt", "convert init");
    }

    public void യ(Application application, com.bytedance.ads.convert.ud2f.ud2f_2 config) {
        Switchboard.record("tt", "convert init");
    }
}
