// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.Switchboard;

public class RewardVideoAD {
    private final RewardVideoADListener listener;
    private Switchboard.Net net;
    private String requestId;
    private boolean shown;

    /**
     * This stub ignores the activity and posId, while the SDK uses the position ID to request an
     * ad for that slot.
     */
    public RewardVideoAD(Activity activity, String posId, RewardVideoADListener listener) {
        this.listener = listener;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    }

    public void loadAD() {
        final Switchboard.Net answer = Switchboard.get("gdt");
        Switchboard.post(() -> {
            if (answer.fill) {
                net = answer;
                requestId = UUID.randomUUID().toString();
                shown = false;
                listener.onADLoad();
                listener.onVideoCached();
            } else {
                listener.onError(new AdError(answer.errorCode, answer.errorMessage));
            }
        });
    }

    /**
     * The SDK opens a full-screen video, but this stub shows nothing and fires the callbacks at
     * once in one posted task, ending with onADClose.
     */
    public void showAD() {
        if (!isValid()) {
            return;
        }
        shown = true;
        final Switchboard.Net showing = net;
        final String transId = requestId;
        Switchboard.post(() -> {
            listener.onADShow();
            listener.onADExpose();
            if (showing.click) {
                listener.onADClick();
            }
            if (showing.complete) {
                listener.onVideoComplete();
            }
            if (showing.reward) {
                Map<String, Object> info = new HashMap<>();
                info.put("transId", transId);
                listener.onReward(info);
            }
            listener.onADClose();
        });
    }

    /** Loaded and not shown yet. */
    public boolean isValid() {
        return net != null && !shown;
    }

    /** In fen; -1 before a fill. */
    public int getECPM() {
        return net != null ? net.ecpm : -1;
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
