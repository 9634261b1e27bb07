/*
 * Counts how often each ad unit has been dropped, and swaps a unit for a configured replacement
 * when AdErrorFilter.shouldDropReplace accepts the raised count. The state lives in three shared
 * static maps. init copies the counts and unit mappings saved in SharedPreferences as JSON into
 * those maps, then empties the stored strings. saveDropState merges memory with storage, writes
 * the result back and clears the maps. handleDropCount and resetDropCount change counts, and
 * resolveUnitId reads them to pick the unit to request; when the ADX drop switch is off, these
 * methods return at once, resolveUnitId with the given id unchanged.
 */
package com.lannevel.union.sdk.cache;

import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.adx.sdk.tracker.report.util.SharedPreferencesHelper;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.report.AdEventReporter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * ad source drop管理器
 */
public class AdDropManager {

    // 丢弃计数
    public static Map<String, Integer> dropCounts = new HashMap<>();
    // 替换位置
    public static Map<String, Integer> replaceIndexes = new HashMap<>();
    //真实单位id
    public static Map<String, String> realUnitIds = new HashMap<>();


    private static String dropMsgKey = "drop_msg_key";
    private static String dropUnitKey = "drop_unity_key";

    /**
     * Set once saveDropState has moved the maps into storage and cleared them, so resolveUnitId
     * knows to reload with init before reading; init sets it back to false.
     */
    private static boolean isExitSave = false;

    /**
     * Each loader empties its stored string after a successful parse, so calling init again only
     * adds data saved since the last load, and stored values overwrite in-memory entries with the
     * same key.
     */
    public static void init() {
        loadDropCounts();
        loadDropUnits();
        isExitSave = false;
    }

    private static void loadDropUnits() {
        try {
            if (!AdTool.getAdTool().getAdxManager().isDropSwitch()) return;
            String dropUnit = SharedPreferencesHelper.getInstance(AdUnionTool.getAdTool().getContext()).getString(dropUnitKey, "");
            if (TextUtils.isEmpty(dropUnit)) return;
            AdEventReporter.reportAdDropInfo(dropUnit);
            BLogger.d("UAD_DROP_LOG", "initAdDropUnit dropUnit -->%s", dropUnit);
            // A parse failure lands in the empty catch, leaving realUnitIds partly filled and the
            // stored string in place for the next load.
            JSONObject jsonObject = new JSONObject(dropUnit);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.optString(key);
                realUnitIds.put(key, value);
            }
            // Clearing the stored mappings after copying them stops a later init from loading the
            // same entries again over newer in-memory values.
            SharedPreferencesHelper.getInstance(AdUnionTool.getAdTool().getContext()).putString(dropUnitKey, "");
        } catch (Exception e) {
        }
    }

    public static void loadDropCounts() {
        try {
            if (!AdTool.getAdTool().getAdxManager().isDropSwitch()) return;
            String dropString = SharedPreferencesHelper.getInstance(AdUnionTool.getAdTool().getContext()).getString(dropMsgKey, "");
            if (TextUtils.isEmpty(dropString)) return;
            BLogger.d("UAD_DROP_LOG", "initAdDropCount dropString -->%s", dropString);
            AdEventReporter.reportAdDropCountInfo(dropString);
            JSONObject jsonObject = new JSONObject(dropString);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getInt throws for a value that is not a number, which ends the loop and skips
                // the clearing below.
                Integer value = jsonObject.getInt(key);
                dropCounts.put(key, value);
            }
            SharedPreferencesHelper.getInstance(AdUnionTool.getAdTool().getContext()).putString(dropMsgKey, "");
        } catch (Exception e) {
        }
    }

    /**
     * 添加计数
     */
    public static void handleDropCount(String unitId) {
        if (!AdTool.getAdTool().getAdxManager().isDropSwitch()) return;
        if (TextUtils.isEmpty(unitId)) {
            return;
        }
        // init first brings in anything saved since the last load, so the increment applies on top
        // of counts persisted by saveDropState.
        AdDropManager.init();
        int count = 0;
        if (dropCounts.containsKey(unitId)) {
            count = dropCounts.get(unitId);
        }
        // A unit with no entry starts at 0, so its first drop stores 1.
        dropCounts.put(unitId, count + 1);
        BLogger.d("UAD_DROP_LOG", "handleDropCount unitId -->%s drop\u6b21\u6570\uff1a%d", unitId, count + 1);
    }

    public static void resetDropCount(String unitId) {
        if (!AdTool.getAdTool().getAdxManager().isDropSwitch()) return;
        if (TextUtils.isEmpty(unitId)) return;
        AdDropManager.init();
        // Only units already tracked are reset; an unknown id gets no entry.
        if (dropCounts.containsKey(unitId)) {
            dropCounts.put(unitId, 0);
            BLogger.d("UAD_DROP_LOG", "resetDropCount unitId -->%s drop\u6b21\u6570\uff1a%d", unitId, 0);
        }
    }

    public static void saveDropState() {
        try {
            if (!AdTool.getAdTool().getAdxManager().isDropSwitch()) return;
            // This return leaves the whole method, so with no counts the unit mappings are not
            // saved and isExitSave stays false.
            if (dropCounts.size() == 0) return;
            String dropString = SharedPreferencesHelper.getInstance(AdUnionTool.getAdTool().getContext()).getString(dropMsgKey, "");
            if (!TextUtils.isEmpty(dropString)) {
                // Stored counts overwrite in-memory ones for the same unit before the merged map
                // is written back.
                JSONObject jsonObject = new JSONObject(dropString);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Integer value = jsonObject.getInt(key);
                    dropCounts.put(key, value);
                }
            }
            String dropCountsJson = new JSONObject(dropCounts).toString();
            BLogger.d("UAD_DROP_LOG", "saveContinueDropCount dropString2 -->%s", dropCountsJson);
            SharedPreferencesHelper.getInstance(AdUnionTool.getAdTool().getContext()).putString(dropMsgKey, dropCountsJson);
            // After this, storage holds the only copy until init runs again.
            dropCounts.clear();
        } catch (Exception e) {
        }
        try {
            // With no mappings this return also skips setting isExitSave.
            if (realUnitIds.size() == 0) return;
            String dropRealUnit = SharedPreferencesHelper.getInstance(AdUnionTool.getAdTool().getContext()).getString(dropUnitKey, "");
            if (!TextUtils.isEmpty(dropRealUnit)) {
                JSONObject jsonObject = new JSONObject(dropRealUnit);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.optString(key);
                    realUnitIds.put(key, value);
                }
            }
            String realUnitIdsJson = new JSONObject(realUnitIds).toString();
            BLogger.d("UAD_DROP_LOG", "saveContinueDropCount dropRealUnit -->%s", realUnitIdsJson);
            SharedPreferencesHelper.getInstance(AdUnionTool.getAdTool().getContext()).putString(dropUnitKey, realUnitIdsJson);
            realUnitIds.clear();
        } catch (Exception e) {
        }
        isExitSave = true;
    }

    /**
     * 解析真实填充id
     */
    public static String resolveUnitId(String unitId) {
        // Follows any saved mapping from unitId, adds one to that unit's drop count, and if a
        // replacement is due moves one step along the configured sil list, ending at getSi().
        if (!AdTool.getAdTool().getAdxManager().isDropSwitch()) return unitId;
        AdSetting.Data.As.DropReplaceID dropReplaceID = AdTool.getAdTool().getAdxManager().getDropReplaceID(unitId);
        if (dropReplaceID == null) return unitId;
        if (isExitSave) {
            init();
        }
        String realUnitId;
        int replaceCount;
        // realUnitIds maps the original id to its latest replacement, so repeated calls continue
        // along the chain from where the last one stopped.
        if (realUnitIds.containsKey(unitId)) {
            realUnitId = realUnitIds.get(unitId);
        } else {
            realUnitId = unitId;
        }
        if (dropCounts.containsKey(realUnitId)) {
            replaceCount = dropCounts.get(realUnitId);
        } else {
            replaceCount = 0;
        }
        // The raised count is only used for the threshold check; dropCounts is written only when a
        // replacement is made.
        replaceCount += 1;
        if (replaceCount >= 5) {
            BLogger.d("UAD_DROP_LOG", "getUnitId=%s drop\u6b21\u6570=%d realUnitId=%s", unitId, replaceCount, realUnitId);
        }
        //判断是否需要替换
        if (!AdErrorFilter.shouldDropReplace(replaceCount, unitId)) {
            return realUnitId;
        }
        //判断当前替换位置
        replaceIndexes.put(realUnitId, 0);
        // Sets the index to one past the position of realUnitId in sil, or 0 when it is absent or
        // empty. Example: sil = [A, B]; current A gives 1, current B gives 2, unknown X gives 0.
        for (int i = 0; i < dropReplaceID.getSil().size(); i++) {
            if (TextUtils.isEmpty(realUnitId)) continue;
            if (!realUnitId.equals(dropReplaceID.getSil().get(i))) {
                replaceIndexes.put(realUnitId, 0);
            } else if (realUnitId.equals(dropReplaceID.getSil().get(i))) {
                int replaceIndex = i + 1;
                replaceIndexes.put(realUnitId, replaceIndex);
                break;
            }
        }
        //替换广告位
        if (replaceIndexes.get(realUnitId) == 0 && dropReplaceID.getSil().size() > 0) {
            realUnitId = dropReplaceID.getSil().get(0);
            realUnitIds.put(unitId, realUnitId);
        } else if (replaceIndexes.get(realUnitId) == 1 && dropReplaceID.getSil().size() > 1) {
            realUnitId = dropReplaceID.getSil().get(1);
            realUnitIds.put(unitId, realUnitId);
        } else if (replaceIndexes.get(realUnitId) == 2 && dropReplaceID.getSil().size() > 2) {
            realUnitId = dropReplaceID.getSil().get(2);
            realUnitIds.put(unitId, realUnitId);
        } else if (replaceIndexes.get(realUnitId) < dropReplaceID.getSil().size()) {
            realUnitId = dropReplaceID.getSil().get(replaceIndexes.get(realUnitId));
            realUnitIds.put(unitId, realUnitId);
        } else if (replaceIndexes.get(realUnitId) == dropReplaceID.getSil().size()) {
            realUnitId = dropReplaceID.getSi();
            realUnitIds.put(unitId, realUnitId);
        } else {
            realUnitId = unitId;
        }
        // The new unit starts at zero so it gets its own full run of drops before it can be
        // replaced in turn.
        dropCounts.put(realUnitId, 0);
        BLogger.d("UAD_DROP_LOG", "\u539f\u59cbunitId=%s \u5b9e\u9645unitId=%s", unitId, realUnitId);
        return realUnitId;
    }

}
