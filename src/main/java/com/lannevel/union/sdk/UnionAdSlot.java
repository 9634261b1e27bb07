/*
 * Holds one ad request as plain mutable fields. The host fills in its own choices through Builder,
 * and SDK code overwrites the per-step values on the built object as a load walks the waterfall.
 * No field is checked or given a default beyond Java's zero, false and null, so an unset String
 * reads as null and an unset number as 0.
 */
package com.lannevel.union.sdk;

/**
 * Request parameters of one ad load. The host builds it with {@link Builder}; the cache and the
 * network loaders then stamp the waterfall step on it (unit id, cpm, sort, valid time, ...).
 * Loaders that run in parallel work on {@link #clone()} copies. Every field is a primitive or an
 * immutable String, so the copy shares nothing mutable with the original.
 */
public class UnionAdSlot implements Cloneable {

    private long slotId;
    /**
     * Unit id, cpm, rpm, switch and sort are the values stamped per waterfall step, which is why
     * they have setters on the slot itself.
     */
    private String unitId;
    private String appId;
    private String placementId;
    private int adCount;
    /**
     * cpm and rpm are kept as text exactly as stamped; nothing in this class parses them.
     */
    private String cpm;
    private String rpm;
    /** "0" single source, "1" waterfall, "2" bidding, "3" other. */
    private String wf_switch;
    private String wf_sort;
    /**
     * valid_time is a long while cache_time is text; they are separate values, and neither is
     * derived from the other here.
     */
    private long valid_time;
    private String cache_time;
    /**
     * Start time of the current fetch, as the stamping code sets it; the slot never fills it in
     * itself.
     */
    private long startFetchTime;
    /**
     * The request and retry counters are only stored here; any counting happens in the code that
     * sets them.
     */
    private int req_count;
    private int rty_cn;
    /**
     * is_force and ad_online_staus have no slot setter and can only be set through the Builder.
     */
    private boolean is_force;
    private int ad_online_staus;
    /**
     * Width also has a slot setter, but height is set only by the Builder's setExpressViewSize, so
     * a later setExpressViewWidth changes the width alone.
     */
    private float expressViewWidth;
    private float expressViewHeight;
    private String template;
    private String appInfo;
    private String webInfo;
    /**
     * is_fs and screenType have no Builder setter; only code holding the slot can set them.
     */
    private String is_fs;
    private int orientation;
    private int screenType;
    private int slotType;
    private int scene;
    /**
     * bidding, high and their Slot counterparts are separate flags, each set on its own; nothing
     * here keeps a pair in step.
     */
    private boolean bidding;
    private boolean biddingSlot;
    private boolean high;
    private boolean highSlot;
    private boolean otherAD;
    /**
     * These last five are host choices with no slot setter, so only the Builder can set them.
     */
    private boolean useLiquidOnly;
    private boolean plugin;
    private boolean adWatchAgain;
    private long taskMinRewardViewDurationMs;
    private String taskRewardValue;

    @Override
    public UnionAdSlot clone() throws CloneNotSupportedException {
        return (UnionAdSlot) super.clone();
    }

    public long getSlotId() {
        return slotId;
    }

    public void setSlotId(long slotId) {
        // Overwrites the value given to the Builder; clones made earlier keep their own copy.
        this.slotId = slotId;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public int getAdCount() {
        return adCount;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public String getCpm() {
        return cpm;
    }

    public void setCpm(String cpm) {
        this.cpm = cpm;
    }

    public String getRpm() {
        return rpm;
    }

    public void setRpm(String rpm) {
        this.rpm = rpm;
    }

    public String getWf_switch() {
        return wf_switch;
    }

    public void setWf_switch(String wf_switch) {
        this.wf_switch = wf_switch;
    }

    public String getWf_sort() {
        return wf_sort;
    }

    public void setWf_sort(String wf_sort) {
        this.wf_sort = wf_sort;
    }

    public long getValid_time() {
        return valid_time;
    }

    public void setValid_time(long valid_time) {
        this.valid_time = valid_time;
    }

    public String getCache_time() {
        return cache_time;
    }

    public void setCache_time(String cache_time) {
        this.cache_time = cache_time;
    }

    public long getStartFetchTime() {
        return startFetchTime;
    }

    public void setStartFetchTime(long startFetchTime) {
        this.startFetchTime = startFetchTime;
    }

    public int getReq_count() {
        return req_count;
    }

    public void setReq_count(int req_count) {
        this.req_count = req_count;
    }

    public int getRty_cn() {
        return rty_cn;
    }

    public void setRty_cn(int rty_cn) {
        this.rty_cn = rty_cn;
    }

    public boolean isIs_force() {
        return is_force;
    }

    public int getAd_online_staus() {
        return ad_online_staus;
    }

    public float getExpressViewWidth() {
        return expressViewWidth;
    }

    public void setExpressViewWidth(float expressViewWidth) {
        this.expressViewWidth = expressViewWidth;
    }

    public float getExpressViewHeight() {
        return expressViewHeight;
    }

    public String getTemplate() {
        return template;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public String getWebInfo() {
        return webInfo;
    }

    public String getIs_fs() {
        return is_fs;
    }

    public void setIs_fs(String is_fs) {
        this.is_fs = is_fs;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getScreenType() {
        return screenType;
    }

    public void setScreenType(int screenType) {
        this.screenType = screenType;
    }

    public int getSlotType() {
        return slotType;
    }

    public void setSlotType(int slotType) {
        this.slotType = slotType;
    }

    public int getScene() {
        return scene;
    }

    public boolean isBidding() {
        return bidding;
    }

    public void setBidding(boolean bidding) {
        this.bidding = bidding;
    }

    public boolean isBiddingSlot() {
        return biddingSlot;
    }

    public void setBiddingSlot(boolean biddingSlot) {
        this.biddingSlot = biddingSlot;
    }

    public boolean isHigh() {
        return high;
    }

    public void setHigh(boolean high) {
        this.high = high;
    }

    public void setHighSlot(boolean highSlot) {
        this.highSlot = highSlot;
    }

    public boolean isOtherAD() {
        return otherAD;
    }

    public void setOtherAD(boolean otherAD) {
        this.otherAD = otherAD;
    }

    public boolean isUseLiquidOnly() {
        return useLiquidOnly;
    }

    public boolean isPlugin() {
        return plugin;
    }

    public boolean getAdWatchAgain() {
        return adWatchAgain;
    }

    public long getTaskMinRewardViewDurationMs() {
        return taskMinRewardViewDurationMs;
    }

    public String getTaskRewardValue() {
        return taskRewardValue;
    }

    /**
     * Builds a slot. The setters here are the request parameters the host chooses; the ones the
     * SDK stamps per waterfall step are set on the slot itself.
     */
    public static class Builder {
        /**
         * Each Builder holds one slot from the moment it is created, and every setter writes
         * straight into it.
         */
        private final UnionAdSlot slot = new UnionAdSlot();

        public Builder setSlotId(long slotId) {
            slot.slotId = slotId;
            return this;
        }

        public Builder setAdCount(int adCount) {
            slot.adCount = adCount;
            return this;
        }

        public Builder setSlotType(int slotType) {
            slot.slotType = slotType;
            return this;
        }

        /** Size in dp of the express (template) view the host will show. */
        public Builder setExpressViewSize(float width, float height) {
            // The values are stored as given, with no check, so zero or negative sizes pass
            // through.
            slot.expressViewWidth = width;
            slot.expressViewHeight = height;
            return this;
        }

        public Builder setOrientation(int orientation) {
            slot.orientation = orientation;
            return this;
        }

        public Builder setScene(int scene) {
            slot.scene = scene;
            return this;
        }

        /**
         * Builder setters use plain names while the fields keep their underscore names: setIsForce
         * fills is_force, and setAdOnlineStatus fills ad_online_staus.
         */
        public Builder setIsForce(boolean isForce) {
            slot.is_force = isForce;
            return this;
        }

        public Builder setAdOnlineStatus(int adOnlineStatus) {
            slot.ad_online_staus = adOnlineStatus;
            return this;
        }

        public Builder setTemplate(String template) {
            slot.template = template;
            return this;
        }

        public Builder setAppInfo(String appInfo) {
            slot.appInfo = appInfo;
            return this;
        }

        public Builder setWebInfo(String webInfo) {
            slot.webInfo = webInfo;
            return this;
        }

        public Builder setUseLiquidOnly(boolean useLiquidOnly) {
            slot.useLiquidOnly = useLiquidOnly;
            return this;
        }

        public Builder setPlugin(boolean plugin) {
            slot.plugin = plugin;
            return this;
        }

        public Builder setAdWatchAgain(boolean adWatchAgain) {
            slot.adWatchAgain = adWatchAgain;
            return this;
        }

        /** Minimum view time of a feed task ad; the task managers read it as seconds. */
        public Builder setTaskMinRewardViewDurationMs(long durationMs) {
            slot.taskMinRewardViewDurationMs = durationMs;
            return this;
        }

        public Builder setTaskRewardValue(String taskRewardValue) {
            slot.taskRewardValue = taskRewardValue;
            return this;
        }

        public UnionAdSlot build() {
            // Returns that same slot, not a copy. Calling build twice gives one object, and a
            // setter called after build changes the slot already handed out.
            return slot;
        }
    }
}
