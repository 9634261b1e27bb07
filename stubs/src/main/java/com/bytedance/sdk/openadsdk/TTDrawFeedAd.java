// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import standin.Switchboard;

public class TTDrawFeedAd extends TTFeedAd {
    TTDrawFeedAd(AdSlot slot, Switchboard.Net net, Context context) {
        super(slot, net, context);
    }

    public TTImage getVideoCoverImage() {
        return new TTImage(url("cover.png"));
    }

    public void setCanInterruptVideoPlay(boolean canInterrupt) {
    }

    public void destroy() {
    }
}
