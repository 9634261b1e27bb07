/*
 * Turns the first entry of a waterfall source list into an AdTypeInfo describing the source to
 * load next.
 */
package com.lannevel.union.sdk.preload;

import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.entity.AdTypeInfo;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;

import java.util.List;

public class SourceChooser {

    /**
     * Returns null for a null or empty list. Only index 0 is read and the list is not modified, so
     * the caller must remove the consumed entry itself.
     */
    public static AdTypeInfo buildAdTypeInfo(List<AdSetting.Data.As.Wf.So> adxSourceList) {
        if (adxSourceList == null || adxSourceList.size() == 0) {
            return null;
        }
        AdTypeInfo typeInfo = new AdTypeInfo();
        typeInfo.setUnitId(adxSourceList.get(0).getSi());
        typeInfo.setPlacementId(adxSourceList.get(0).getPi());
        typeInfo.setSource(adxSourceList.get(0).getId());
        typeInfo.setVideoAdType(adxSourceList.get(0).getVat());
        typeInfo.setCpm(adxSourceList.get(0).getCpm());
        typeInfo.setRpm(adxSourceList.get(0).getRpm());
        typeInfo.setWf_sort(adxSourceList.get(0).getPos());
        typeInfo.setValid_time(adxSourceList.get(0).getVt());
        typeInfo.setSt(adxSourceList.get(0).getSt());
        BLogger.d("UAD_LOG", "choose source=%s", typeInfo.getSource());
        BLogger.d("UAD_LOG", "choose source cpm=%s", typeInfo.getCpm());
        return typeInfo;
    }
}
