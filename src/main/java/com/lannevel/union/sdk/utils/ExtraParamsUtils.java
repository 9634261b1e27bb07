package com.lannevel.union.sdk.utils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Builds the custom data a reward request carries to the network, which hands it back in the
 * server-side reward callback. Its transUuid is new for every request; the loaders keep it on the
 * ad info so the reward reports and the server callback can be matched.
 */
public class ExtraParamsUtils {

    public static String getExtraParams(String appId, UnionAdSlot slot) {
        return getExtraParams(appId, slot, false);
    }

    /**
     * @param isMediation true when the request goes through a mediation SDK, which passes the
     *                    same data on to each network it asks
     */
    public static String getExtraParams(String appId, UnionAdSlot slot, boolean isMediation) {
        JSONObject json = new JSONObject();
        try {
            json.put("transUuid", UUID.randomUUID().toString().replace("-", ""));
            json.put("appId", appId == null ? "" : appId);
            if (slot != null) {
                json.put("slotId", slot.getSlotId());
                json.put("unitId", slot.getUnitId() == null ? "" : slot.getUnitId());
            }
            AdTool adTool = AdTool.getAdTool();
            json.put("deviceId", adTool == null || adTool.getDeviceId() == null ? "" : adTool.getDeviceId());
            json.put("mediation", isMediation ? 1 : 0);
        } catch (Exception e) {
            BLogger.e("UAD_LOG", "getExtraParams error:%s", e.getMessage());
        }
        return json.toString();
    }
}
