// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.ads.nativ;

import android.app.Activity;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import standin.Switchboard;

public class NativeExpressAD {
    private final Activity activity;
    private final String posId;
    private final NativeExpressADListener listener;

    /**
     * The ADSize is dropped here; the real SDK sizes the template views from it.
     */
    public NativeExpressAD(Activity activity, ADSize size, String posId, NativeExpressADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public interface NativeExpressADListener {
        void onNoAD(AdError error);

        void onADLoaded(List<NativeExpressADView> views);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);
    }

    /**
     * Ignored here, unlike the real SDK, which applies it to video templates.
     */
    public void setVideoOption(VideoOption option) {
    }

    public void loadAD(final int count) {
        final Switchboard.Net net = Switchboard.get("gdt");
        Switchboard.post(() -> {
            if (!net.fill) {
                listener.onNoAD(new AdError(net.errorCode, net.errorMessage));
                return;
            }
            List<NativeExpressADView> views = new ArrayList<>();
            for (int i = 0; i < Math.max(1, count); i++) {
                views.add(new NativeExpressADView(activity, posId, net, listener));
            }
            listener.onADLoaded(views);
        });
    }
}
