/*
 * Decides, from per-ad-type settings read through AdTool's adx manager, whether a load error is
 * reported to the server and whether a waterfall index has reached its drop count. Both methods
 * are static and read the settings again on every call, so this class keeps no state.
 */
package com.lannevel.union.sdk.cache;

import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;

/**
 * 判断错误信息以及丢弃兜底位置
 */
public class AdErrorFilter {

    /**
     * 判断当前广告错误是否需要上报到服务器
     * @param adType 广告类型
     * @param adErrorCode 错误码
     * @param adErrorMessage 错误信息
     * @return true:上报，false:不上报
     */
    public static boolean shouldReportError(String adType, int adErrorCode, String adErrorMessage) {
        AdSetting.Data.As.Ermr mErmr = AdTool.getAdTool().getAdxManager().getReportErrorMsg(adType);

        //未配置错误策略时，只有以下错误码需要上报
        if (mErmr == null) {
            // Example: 20001 with message "timeout" is reported, but 20001 with an empty or null
            // message is not; other codes are reported only if they are 109502 or 112001.
            if ((adErrorCode == 20001 && !TextUtils.isEmpty(adErrorMessage) && !adErrorMessage.contains("设置了底价"))
                    || adErrorCode == 109502 || adErrorCode == 112001) {
                return true;
            }else {
                return false;
            }
        } else {
            //当前错误码在配置的错误码中时再比对错误信息，否则不上报
            if (mErmr.getEr_cd() != null && mErmr.getEr_cd().size() > 0 && mErmr.getEr_cd().contains(adErrorCode + "")) {
                // A listed code with a null or empty er_ms list is always reported.
                if (mErmr.getEr_ms() != null && mErmr.getEr_ms().size() > 0) {
                    for (int i = 0; i < mErmr.getEr_ms().size(); i++) {
                        //设置错误策略错误码错误信息后，如果请求返回相同错误码及错误信息就不上报服务器，如果和服务器配置的错误码相同，但是错误信息返回中未找到服务器配置的信息，则直接上报服务器。
                        if (!TextUtils.isEmpty(adErrorMessage) && adErrorMessage.contains(mErmr.getEr_ms().get(i))) {
                            return false;
                        }
                    }
                }
            }else {
                return false;
            }
        }

        return true;
    }

    /**
     * 判断当前瀑布流索引是否已达到丢弃替换的次数
     * @param currentWfIndex 当前瀑布流索引
     * @param adType 广告类型
     * @return true:丢弃替换
     */
    public static boolean shouldDropReplace(int currentWfIndex,String adType) {
        AdSetting.Data.As.DropReplaceID mDropReplaceIDS = AdTool.getAdTool().getAdxManager().getDropReplaceID(adType);

        //没有配置策略时不丢弃
        if (mDropReplaceIDS == null) {
            return false;
        } else {
            // getDpCnt is the first index that is dropped: with 3, indexes 0 to 2 give false and 3
            // onward give true.
            if (currentWfIndex >= mDropReplaceIDS.getDpCnt()) {
                return true;
            }

        }
        return false;
    }
}
