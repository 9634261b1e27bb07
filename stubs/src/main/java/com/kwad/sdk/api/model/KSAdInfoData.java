// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api.model;

import java.util.List;

/** A second-chance reward task's ad, as the project stores and hands it back. */
public class KSAdInfoData {
    private String llsid;
    private int convertType;
    private String productName;
    private String adDescription;
    private String appIconUrl;
    private String adSource;
    private List<String> imageUrlArray;
    private String videoUrl;
    private String videoCoverImageUrl;
    private int materialType;
    private String appName;
    private int interactionType;
    private long creativeId;

    private KSAdInfoData() {
    }

    public static KSAdInfoData obtain() {
        return new KSAdInfoData();
    }

    public String getLlsid() {
        return llsid;
    }

    public KSAdInfoData setLlisd(String llsid) {
        this.llsid = llsid;
        return this;
    }

    public int getConvertType() {
        return convertType;
    }

    public KSAdInfoData setConvertType(int convertType) {
        this.convertType = convertType;
        return this;
    }

    public String getProductName() {
        return productName;
    }

    public KSAdInfoData setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public KSAdInfoData setAdDescription(String adDescription) {
        this.adDescription = adDescription;
        return this;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public KSAdInfoData setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
        return this;
    }

    public String getAdSource() {
        return adSource;
    }

    public KSAdInfoData setAdSource(String adSource) {
        this.adSource = adSource;
        return this;
    }

    public List<String> getImageUrlArray() {
        return imageUrlArray;
    }

    public KSAdInfoData setImageList(List<String> imageUrlArray) {
        this.imageUrlArray = imageUrlArray;
        return this;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public KSAdInfoData setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        return this;
    }

    public String getVideoCoverImageUrl() {
        return videoCoverImageUrl;
    }

    public KSAdInfoData setVideoCoverImageUrl(String videoCoverImageUrl) {
        this.videoCoverImageUrl = videoCoverImageUrl;
        return this;
    }

    public int getMaterialType() {
        return materialType;
    }

    public KSAdInfoData setMaterialType(int materialType) {
        this.materialType = materialType;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public KSAdInfoData setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public int getInteractionType() {
        return interactionType;
    }

    public KSAdInfoData setInteractionType(int interactionType) {
        this.interactionType = interactionType;
        return this;
    }

    public long getCreativeId() {
        return creativeId;
    }

    public KSAdInfoData setCreativeId(long creativeId) {
        this.creativeId = creativeId;
        return this;
    }
}
