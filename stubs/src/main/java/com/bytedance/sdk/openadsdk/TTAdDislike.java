// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    void showDislikeDialog();

    interface DislikeInteractionCallback {
        void onSelected(int position, String value, boolean enforce);
    }
}
