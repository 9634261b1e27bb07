// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.ads.nativ;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import standin.Switchboard;

public class NativeUnifiedAD {
    private final String posId;
    private final NativeADUnifiedListener listener;

    public NativeUnifiedAD(Activity activity, String posId, NativeADUnifiedListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * Ads come from the Switchboard's "gdt" entry in this stub, while the SDK requests them over
     * the network.
     */
    public void loadData(final int count) {
        final Switchboard.Net net = Switchboard.get("gdt");
        Switchboard.post(() -> {
            if (!net.fill) {
                listener.onNoAD(new AdError(net.errorCode, net.errorMessage));
                return;
            }
            List<NativeUnifiedADData> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, count); i++) {
                ads.add(new NativeUnifiedADData(posId, net));
            }
            listener.onADLoaded(ads);
        });
    }
}
