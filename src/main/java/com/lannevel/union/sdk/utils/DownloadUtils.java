/*
 * Keeps download parameters for third-party ad channel packages and routes install and
 * install-listener setup to the matching channel helper. Two stores are used: per-channel maps
 * under "gdt_download_<pkg>" and "tt_download_<pkg>", which installApp and getLatestDownloadSource
 * read to pick a channel, and a single JSON array under ORDERED_UNINSTALL_LIST_KEY holding one
 * object per package, newest download first. addUninstallInfo writes that array through
 * buildOrderedList, getLatestUninstallEntry and getUninstallInfo read it, and removeUninstallInfo
 * deletes from it. Each of these re-reads and rewrites the whole stored string, so the array is
 * the shared state. Exceptions are caught and logged or swallowed rather than thrown.
 */
package com.lannevel.union.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.LiquidAdManager;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.adx.sdk.tracker.report.util.SharedPreferencesHelper;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadUtils {
    
    // 保存所有三方渠道的下载参数（SharedPreferences 单一顺序列表）
    
    private static final String ORDERED_UNINSTALL_LIST_KEY = "ordered_uninstall_list";

    /**
     * Registers the GDT, Toutiao and Baidu helpers with the activity in that order; a single try
     * wraps all three, so an exception from an earlier helper skips the later ones and is only
     * logged.
     */
    public static void initDownloadListeners(Activity activity) {
        try {
            // 初始化 GDT 下载监听器
            GdtAdHelper.downloadApk(activity);
            BLogger.d("UAD_INSTALL_LOG", "gdt下载监听器初始化成功");

            // 初始化 Toutiao 下载监听器
            ToutiaoAdLoader.registerInstallListener(activity);
            BLogger.d("UAD_INSTALL_LOG", "头条下载监听器初始化成功");

            BaiduAdAdapter.onActivityChanged(activity);
            BLogger.d("UAD_INSTALL_LOG", "百度下载监听器初始化成功");
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "初始化下载监听器异常：" + e.getMessage());
        }
    }

    /**
     * 安装应用 - 根据下载参数区分渠道并调用对应的安装方法
     * @param context 上下文
     * @param packageName 包名
     */
    public static void installApp(Context context, String packageName) {
        // A null or empty package name is rejected before any storage lookup.
        if (TextUtils.isEmpty(packageName)) {
            BLogger.e("UAD_INSTALL_LOG", "安装应用失败：包名为空");
            return;
        }

        try {
            // An already-installed package needs no install step, so the channel lookup is
            // skipped.
            if (PkgInstallUtils.isAPKInstalled(packageName)) {
                BLogger.d("UAD_INSTALL_LOG", "应用已安装：" + packageName);
                return;
            }
            boolean hasGDTInfo = hasGDTDownloadInfo(context, packageName);
            boolean hasTTInfo = hasTTDownloadInfo(context, packageName);

            // 处理包名冲突：根据时间戳选择最新的下载信息
            if (hasGDTInfo && hasTTInfo) {
                BLogger.w("UAD_INSTALL_LOG", "包名冲突检测到：" + packageName + "，比较下载时间选择最新的");
                
                // 获取最新的下载渠道
                String latestSource = getLatestDownloadSource(context, packageName);
                if ("gdt".equals(latestSource)) {
                    BLogger.d("UAD_INSTALL_LOG", "选择优量汇安装（时间更新）：" + packageName);
                    GdtAdHelper.installApp(packageName);
                } else if ("tt".equals(latestSource)) {
                    BLogger.d("UAD_INSTALL_LOG", "选择头条安装（时间更新）：" + packageName);
                    ToutiaoAdLoader.installApp(context, packageName, false);
                } else {
                    BLogger.e("UAD_INSTALL_LOG", "无法确定最佳下载来源：" + packageName);
                }
            } else if (hasGDTInfo) {
                BLogger.d("UAD_INSTALL_LOG", "从优量汇安装应用：" + packageName);
                GdtAdHelper.installApp(packageName);
            } else if (hasTTInfo) {
                BLogger.d("UAD_INSTALL_LOG", "从头条安装应用：" + packageName);
                ToutiaoAdLoader.installApp(context, packageName, false);
            } else {
                BLogger.e("UAD_INSTALL_LOG", "未找到包名 " + packageName + " 的下载信息");
            }
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "安装应用异常：" + e.getMessage());
        }
    }

    /**
     * 检查是否存在GDT（优量汇）下载信息
     * @param context 上下文
     * @param packageName 包名
     * @return true表示存在GDT下载信息，false表示不存在
     */
    public static boolean hasGDTDownloadInfo(Context context, String packageName) {
        try {
            // A record counts only if the map under this key is non-null with at least one entry;
            // any exception while reading is reported as no record.
            String gdtKey = "gdt_download_" + packageName;
            HashMap<String, String> gdtParams = SharedPreferencesHelper.getInstance(context).getHashMap(gdtKey);
            return gdtParams != null && !gdtParams.isEmpty();
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "检查GDT下载信息异常：" + e.getMessage());
            return false;
        }
    }

    /**
     * 检查是否存在TT（头条）下载信息
     * @param context 上下文
     * @param packageName 包名
     * @return true表示存在TT下载信息，false表示不存在
     */
    public static boolean hasTTDownloadInfo(Context context, String packageName) {
        try {
            String ttKey = "tt_download_" + packageName;
            HashMap<String, String> ttParams = SharedPreferencesHelper.getInstance(context).getHashMap(ttKey);
            return ttParams != null && !ttParams.isEmpty();
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "检查TT下载信息异常：" + e.getMessage());
            return false;
        }
    }

    /**
     * 获取最新的下载渠道（比较时间戳）
     * @param context 上下文
     * @param packageName 包名
     * @return "gdt" 或 "tt" 表示最新的下载渠道，失败时返回null
     */
    private static String getLatestDownloadSource(Context context, String packageName) {
        try {
            // 获取TT下载信息
            String ttKey = "tt_download_" + packageName;
            HashMap<String, String> ttParams = SharedPreferencesHelper.getInstance(context).getHashMap(ttKey);
            
            // 获取GDT下载信息
            String gdtKey = "gdt_download_" + packageName;
            HashMap<String, String> gdtParams = SharedPreferencesHelper.getInstance(context).getHashMap(gdtKey);

            // 如果只有一个渠道有信息，直接返回对应渠道
            if (ttParams != null && !ttParams.isEmpty() && (gdtParams == null || gdtParams.isEmpty())) {
                return "tt";
            }
            if (gdtParams != null && !gdtParams.isEmpty() && (ttParams == null || ttParams.isEmpty())) {
                return "gdt";
            }

            // 如果两个渠道都有信息，比较时间戳
            if (ttParams != null && !ttParams.isEmpty() && gdtParams != null && !gdtParams.isEmpty()) {
                BLogger.d("UAD_INSTALL_LOG", "检测到包名冲突：" + packageName + "，比较下载时间");
                
                // A missing or unparsable "download_timestamp" leaves the time at 0, so that
                // channel loses against any positive time from the other.
                long ttTime = 0;
                long gdtTime = 0;
                
                // 使用统一的时间戳字段获取时间
                try {
                    String ttTimeStr = ttParams.get("download_timestamp");
                    if (ttTimeStr != null) {
                        ttTime = Long.parseLong(ttTimeStr);
                    }
                } catch (Exception e) {
                    BLogger.e("UAD_INSTALL_LOG", "头条时间戳格式错误：" + ttParams.get("download_timestamp"));
                }
                
                try {
                    String gdtTimeStr = gdtParams.get("download_timestamp");
                    if (gdtTimeStr != null) {
                        gdtTime = Long.parseLong(gdtTimeStr);
                    }
                } catch (Exception e) {
                    BLogger.e("UAD_INSTALL_LOG", "优量汇时间戳格式错误：" + gdtParams.get("download_timestamp"));
                }

                BLogger.d("UAD_INSTALL_LOG", "头条下载时间：" + ttTime + "，优量汇下载时间：" + gdtTime);

                // 选择时间更新的下载渠道
                if (ttTime >= gdtTime) {
                    BLogger.d("UAD_INSTALL_LOG", "选择头条下载信息（时间更新）");
                    return "tt";
                } else {
                    BLogger.d("UAD_INSTALL_LOG", "选择优量汇下载信息（时间更新）");
                    return "gdt";
                }
            }

            // 两个渠道都没有信息
            return null;
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "获取最近下载源异常：" + e.getMessage());
            return null;
        }
    }

    // 检查包源是否允许回调的方法
    public static boolean isSourceAllowed(String source) {
        try {
            if (TextUtils.isEmpty(source)) {
                return false;
            }
            // Without an ADX manager there is no allow list to check, so the source is refused.
            LiquidAdManager adxManager = AdTool.getAdTool().getAdxManager();
            if (adxManager == null) {
                return false;
            }

            // 从AdSetting中获取uninstall_pkg_source允许的数组
            List<String> allowedSources = adxManager.getUninstall_pkg_source();
            if (allowedSources == null || allowedSources.isEmpty()) {
                BLogger.d("UAD_INSTALL_LOG", "uninstall_pkg_source为空，不允许回调");
                return false;
            }

            // 检查当前source是否在允许的数组中
            boolean isAllowed = allowedSources.contains(source);
            BLogger.d("UAD_INSTALL_LOG", "包源检查结果：source=" + source + ", isAllowed=" + isAllowed);
            return isAllowed;
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "检查包源是否允许回调时发生异常：" + e.getMessage());
            return false;
        }
    }

    // ===== 统一的三方渠道下载参数存取与查询 =====
    /**
     * 统一保存包的下载参数（按下载时间从新到旧插入顺序列表）
     */
    public static void addUninstallInfo(String packageName, Map<String, String> downloadParams) {
        // A null params map or empty package name is ignored without logging.
        if (TextUtils.isEmpty(packageName) || downloadParams == null) {
            return;
        }
        // 如果应用已安装，不要再添加到待卸载列表，避免误报
        if (PkgInstallUtils.isAPKInstalled(packageName)) {
            return;
        }
        try {
            // Copies only entries whose key and value are both non-null, so the caller's map is
            // untouched and the JSONObject built later holds no null values.
            HashMap<String, String> safeMap = new HashMap<>();
            for (Map.Entry<String, String> e : downloadParams.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    safeMap.put(e.getKey(), e.getValue());
                }
            }
            // A missing or empty timestamp is set to the current time in milliseconds, so such a
            // record sorts ahead of stored records with earlier timestamps.
            if (TextUtils.isEmpty(safeMap.get("download_timestamp"))) {
                safeMap.put("download_timestamp", String.valueOf(System.currentTimeMillis()));
            }
            // The array has no keys, so the package name is stored inside the object and overrides
            // any "package_name" passed in; every lookup and the duplicate removal in
            // buildOrderedList match on this field.
            safeMap.put("package_name", packageName);

            SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(AdTool.getAdTool().getContext());
            JSONArray items = getOrderedList(prefs);
            JSONArray updated = buildOrderedList(items, packageName, safeMap);
            // The whole updated array replaces the stored string in a single write.
            prefs.putString(ORDERED_UNINSTALL_LIST_KEY, updated.toString());
            BLogger.d("UAD_INSTALL_LOG", "addUninstallInfo pkg: %s info=%s", packageName, downloadParams);
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "addUninstallInfo error: %s", e.getMessage());
        }
    }

    /**
     * Returns the stored array, or an empty one when prefs is null, the stored string is empty, or
     * it does not parse as a JSON array; it never returns null, so callers skip null checks.
     */
    private static JSONArray getOrderedList(SharedPreferencesHelper prefs) {
        if (prefs == null) {
            return new JSONArray();
        }
        try {
            String raw = prefs.getString(ORDERED_UNINSTALL_LIST_KEY, "[]");
            if (TextUtils.isEmpty(raw)) {
                return new JSONArray();
            }
            return new JSONArray(raw);
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "getOrderedList error: %s", e.getMessage());
            return new JSONArray();
        }
    }

    /**
     * Rebuilds the list with the new record placed before the first kept item whose timestamp is
     * strictly smaller. Example: stored [300, 200, 100] and new 250 give [300, 250, 200, 100]; new
     * 200 gives [300, old 200, new 200, 100], since equal times do not move ahead.
     */
    private static JSONArray buildOrderedList(JSONArray items, String packageName, HashMap<String, String> info) {
        JSONArray updated = new JSONArray();
        JSONArray source = items != null ? items : new JSONArray();
        long newTs = parseDownloadTs(info);
        JSONObject newObj = new JSONObject(info);
        boolean inserted = false;
        for (int i = 0; i < source.length(); i++) {
            try {
                JSONObject item = source.getJSONObject(i);
                String pkg = item.optString("package_name");
                // Dropping the stored entry for this package replaces it rather than duplicating
                // it, even when that entry had a newer timestamp.
                if (packageName.equals(pkg)) {
                    continue;
                }
                if (!inserted && newTs > parseDownloadTsFromJson(item)) {
                    updated.put(newObj);
                    inserted = true;
                }
                updated.put(item);
            } catch (Exception ignore) {
                BLogger.e("UAD_INSTALL_LOG", "buildOrderedList skip error: %s", ignore.getMessage());
            }
        }
        // Reached when the list is empty or every kept item is as new as or newer than the record,
        // which then goes last.
        if (!inserted) {
            updated.put(newObj);
        }
        return updated;
    }

    private static long parseDownloadTsFromJson(JSONObject obj) {
        if (obj == null) {
            return 0L;
        }
        return parseDownloadTsString(obj.optString("download_timestamp"));
    }

    private static long parseDownloadTs(HashMap<String, String> info) {
        if (info == null || info.isEmpty()) {
            return 0L;
        }
        return parseDownloadTsString(info.get("download_timestamp"));
    }

    /**
     * Null, empty or non-numeric strings all become 0, which places the record after any positive
     * timestamp.
     */
    private static long parseDownloadTsString(String ts) {
        if (TextUtils.isEmpty(ts)) {
            return 0L;
        }
        try {
            return Long.parseLong(ts);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Every value is read through optString, so numbers and other JSON values come back as text; a
     * null object yields an empty map.
     */
    private static HashMap<String, String> toMap(JSONObject obj) {
        HashMap<String, String> result = new HashMap<>();
        if (obj == null) {
            return result;
        }
        Iterator<String> iterator = obj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            result.put(key, obj.optString(key));
        }
        return result;
    }

    /**
     * 获取最新的一条待卸载记录
     */
    public static Map.Entry<String, HashMap<String, String>> getLatestUninstallEntry() {
        try {
            SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(AdTool.getAdTool().getContext());
            JSONArray items = getOrderedList(prefs);
            // Walks newest to oldest and returns the first package that is not installed, which is
            // the most recently downloaded uninstalled package.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String pkg = item.optString("package_name");
                if (!TextUtils.isEmpty(pkg) && !PkgInstallUtils.isAPKInstalled(pkg)) {
                    HashMap<String, String> info = toMap(item);
                    BLogger.d("UAD_INSTALL_LOG", "getLatestUninstallEntry: %s (ts=%s)", pkg, info.get("download_timestamp"));
                    return new AbstractMap.SimpleEntry<>(pkg, info);
                }
                // Installed packages are purged from storage and from this local copy; entries
                // with an empty package name are neither returned nor removed and stay stored.
                if (!TextUtils.isEmpty(pkg)) {
                    BLogger.d("UAD_INSTALL_LOG", "getLatestUninstallEntry skip installed: %s", pkg);
                    removeUninstallInfo(pkg);
                    // 同步移除本地列表中的该项，再检查同一下标
                    items.remove(i);
                    // Decrementing i makes the next pass test the item that shifted into this
                    // index; removing index 0 from [a, b] leaves b at 0, which is checked next.
                    i--;
                }
            }
            BLogger.d("UAD_INSTALL_LOG", "getLatestUninstallEntry: no valid entry");
            return null;
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "getLatestUninstallEntry error: %s", e.getMessage());
            return null;
        }
    }

    /**
     * 获取三方渠道下载参数（包含 source）
     */
    public static HashMap<String, String> getUninstallInfo(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(AdTool.getAdTool().getContext());
            JSONArray items = getOrderedList(prefs);
            // Returns a map copy of the first matching record; no match, or any read error, which
            // is swallowed without logging, gives null.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (packageName.equals(item.optString("package_name"))) {
                    return toMap(item);
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }
    
    /**
     * 统一移除包的下载参数（顺序列表）
     */
    public static void removeUninstallInfo(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(AdTool.getAdTool().getContext());
            JSONArray items = getOrderedList(prefs);
            // Only the first match is removed; buildOrderedList keeps at most one record per
            // package.
            for (int i = 0; i < items.length(); i++) {
                if (packageName.equals(items.getJSONObject(i).optString("package_name"))) {
                    items.remove(i);
                    break;
                }
            }
            // The array is written back even when nothing matched, rewriting the same content.
            prefs.putString(ORDERED_UNINSTALL_LIST_KEY, items.toString());
            BLogger.d("UAD_INSTALL_LOG", "removeUninstallInfo packageName: %s, 剩余: %d", packageName, items.length());
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "removeUninstallInfo error: %s", e.getMessage());
        }
    }
}
