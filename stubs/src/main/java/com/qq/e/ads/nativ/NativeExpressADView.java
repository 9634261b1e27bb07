// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.Switchboard;

/** A template ad; it shows when first attached to a window. */
public class NativeExpressADView extends FrameLayout {
    private final Switchboard.Net net;
    private final NativeExpressAD.NativeExpressADListener listener;
    private final String requestId = UUID.randomUUID().toString();
    private final NativeUnifiedADData boundData;
    private boolean rendered;
    private boolean shown;

    NativeExpressADView(Context context, String posId, Switchboard.Net net, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.net = net;
        this.listener = listener;
        this.boundData = new NativeUnifiedADData(posId, net);
    }

    /** Renders once; an ad attached to a window unrendered is rendered first. */
    public void render() {
        if (rendered) {
            return;
        }
        rendered = true;
        Switchboard.post(() -> listener.onRenderSuccess(this));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (shown) {
            return;
        }
        shown = true;
        render();
        Switchboard.post(() -> {
            listener.onADExposure(this);
            if (net.click) {
                listener.onADClicked(this);
            }
        });
    }

    public void destroy() {
    }

    /** The ad data the view shows. */
    public NativeUnifiedADData getBoundData() {
        return boundData;
    }

    /** In fen. */
    public int getECPM() {
        return net.ecpm;
    }

    /** The stand-in has no price levels. */
    public String getECPMLevel() {
        return "";
    }

    public Map<String, Object> getExtraInfo() {
        Map<String, Object> extra = new HashMap<>();
        extra.put("request_id", requestId);
        return extra;
    }

    public void sendWinNotification(int price) {
        Switchboard.record("gdt", "win " + price);
    }

    public void sendWinNotification(Map<String, Object> info) {
        Switchboard.record("gdt", "win " + info);
    }

    public void sendLossNotification(int price, int reason, String adnId) {
        Switchboard.record("gdt", "loss " + price + " " + reason + " " + adnId);
    }

    public void sendLossNotification(Map<String, Object> info) {
        Switchboard.record("gdt", "loss " + info);
    }
}
