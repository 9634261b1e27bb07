// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api;

public interface KsVideoPlayConfig {
    boolean isShowLandscape();

    void setShowLandscape(boolean showLandscape);

    boolean isSkipThirtySecond();

    void setSkipThirtySecond(boolean skipThirtySecond);

    boolean isVideoSoundEnable();

    void setVideoSoundEnable(boolean videoSoundEnable);

    String getShowScene();

    void setShowScene(String showScene);
}
