// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.core.response.model;

import java.util.List;

public class AdInfo {
    public BaseInfo adBaseInfo;
    public ConversionInfo adConversionInfo;
    public MaterialInfo adMaterialInfo;

    public static class BaseInfo {
        public String adDescription;
        public int adOperationType;
        public String appCategory;
        public String appIconUrl;
        public String appName;
        public String appPackageName;
        public String appVersion;
        public String corporationName;
    }

    public static class ConversionInfo {
        public String appDownloadUrl;
    }

    public static class MaterialInfo {
        public List<Feature> materialFeatureList;

        public static class Feature {
            public String coverUrl;
            public String materialUrl;
            public int videoDuration;
        }
    }
}
