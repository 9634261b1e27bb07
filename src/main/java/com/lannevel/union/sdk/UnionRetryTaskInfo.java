/*
 * Holds one reward-retry task as fourteen mutable properties. Each has a plain getter and setter
 * with no validation, so any value, null included, is stored as given. The strings and the image
 * list stay null, and the numbers stay 0, until set.
 */
package com.lannevel.union.sdk;

import java.util.List;

/**
 * A reward-retry task: an ad the user did not finish converting (e.g. install and open) that the
 * network offers again for a reward. Persisted as JSON by RetryTaskStorage.
 */
public class UnionRetryTaskInfo {

    private String llsid;
    /**
     * Like materialType and interactionType, this int defaults to 0, so an unset value reads the
     * same as a stored 0.
     */
    private int convertType;
    private String productName;
    private String adDescription;
    /**
     * adSource and platform are separate strings, and nothing here keeps them consistent.
     */
    private String adSource;
    private String platform;
    private String appIconUrl;
    private String appName;
    /**
     * videoUrl and videoCoverImageUrl are set independently, so either may be null while the other
     * is set.
     */
    private String videoUrl;
    private String videoCoverImageUrl;
    private int materialType;
    private int interactionType;
    /**
     * A long, so ids beyond the int range fit; it is 0 until set.
     */
    private long creativeId;
    /**
     * Stays null until set, so callers must check it before iterating.
     */
    private List<String> imageUrlArray;

    public String getLlsid() {
        return llsid;
    }

    public void setLlsid(String llsid) {
        this.llsid = llsid;
    }

    public int getConvertType() {
        return convertType;
    }

    public void setConvertType(int convertType) {
        this.convertType = convertType;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public void setAdDescription(String adDescription) {
        this.adDescription = adDescription;
    }

    public String getAdSource() {
        return adSource;
    }

    public void setAdSource(String adSource) {
        this.adSource = adSource;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoCoverImageUrl() {
        return videoCoverImageUrl;
    }

    public void setVideoCoverImageUrl(String videoCoverImageUrl) {
        this.videoCoverImageUrl = videoCoverImageUrl;
    }

    public int getMaterialType() {
        return materialType;
    }

    public void setMaterialType(int materialType) {
        this.materialType = materialType;
    }

    public int getInteractionType() {
        return interactionType;
    }

    public void setInteractionType(int interactionType) {
        this.interactionType = interactionType;
    }

    public long getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(long creativeId) {
        this.creativeId = creativeId;
    }

    /**
     * Returns the stored list itself, so changes made through it change this task.
     */
    public List<String> getImageUrlArray() {
        return imageUrlArray;
    }

    /**
     * Keeps the caller's list without copying, so later changes to that list show here.
     */
    public void setImageUrlArray(List<String> imageUrlArray) {
        this.imageUrlArray = imageUrlArray;
    }
}
