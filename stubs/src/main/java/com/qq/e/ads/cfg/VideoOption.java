// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.ads.cfg;

/** How videos play; the stand-in plays none, so the options are not kept. */
public class VideoOption {
    private VideoOption() {
    }

    public static class Builder {
        public Builder setAutoPlayMuted(boolean muted) {
            return this;
        }

        public Builder setAutoPlayPolicy(int policy) {
            return this;
        }

        public Builder setDetailPageMuted(boolean muted) {
            return this;
        }

        public Builder setNeedProgressBar(boolean need) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}
