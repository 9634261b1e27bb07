/*
 * Holds the cloud config fetched from the ADX server, answers the SDK's questions from it, and
 * requests the server's own ads. uploadConfig posts the device fields, encrypted by AesParser,
 * through the confme interface. A success decrypts and parses the answer into an AdSetting, swaps
 * it into the volatile setting and records the load time in AdTool. Each getter reads setting
 * once, through as() or wf(), so one answer comes from one config even if a reload swaps it.
 * requestAds uses the same envelope for ad requests, and both paths deliver every outcome by
 * posting to the main looper.
 */
package com.lannevel.adx.sdk;

import android.os.Handler;
import android.os.Looper;

import com.lannevel.adx.sdk.base.AesParser;
import com.lannevel.adx.sdk.base.ConfmeInterface;
import com.lannevel.adx.sdk.base.HttpCallback;
import com.lannevel.adx.sdk.base.HttpHelper;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.entity.AdTypeInfo;
import com.lannevel.adx.sdk.entity.RfxEntity;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The SDK's view of the cloud config (AdSetting) loaded from the ADX server, and its own-ADX ad
 * loader. Until a config has arrived every getter answers a safe default: slot ids -1, numbers 0,
 * switches off (isForbidPerm on), empty strings and lists, null rule objects. Lists are fresh
 * copies the caller may change.
 */
public class LiquidAdManager {

    /**
     * Tag for the log lines of both the config load and the ad requests.
     */
    private static final String TAG = "UAD_LOG";

    /**
     * Null until the first successful load. Each later success replaces it whole, and a failed
     * load leaves it unchanged.
     */
    private volatile AdSetting setting;

    /**
     * Shared by the weighted draw in chooseSo and the uniform pick in chooseRandSource.
     */
    private final Random random = new Random();

    /**
     * Loads the cloud config from the ADX server and answers from it once parsed. The listener,
     * if any, is told the outcome on the main thread.
     */
    public void uploadConfig(final ConfigBackListener listener) {
        // Any exception while building the request, including a null AdTool before initialize, is
        // caught by the outer catch and reported as code 0.
        try {
            AdTool tool = AdTool.getAdTool();
            JSONObject data = new JSONObject();
            // requestAds sends the same four device fields; the JSON is encrypted whole and sent
            // as {"data": ...}.
            data.put("device_id", tool.getDeviceId());
            data.put("oaid", tool.getOaid());
            data.put("channel", tool.channel == null ? "" : tool.channel);
            data.put("pkg", tool.getContext().getPackageName());
            JSONObject body = new JSONObject();
            body.put("data", AesParser.encrypt(data.toString()));
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), body.toString());
            ConfmeInterface confme = (ConfmeInterface) HttpHelper.getInstance().getHttpInterface("confme");
            // Both callbacks deliver to the listener by posting to the main looper, whatever
            // thread they run on.
            confme.getAdSetting(requestBody).enqueue(new HttpCallback() {
                @Override
                public void OnSucceed(String answer) {
                    try {
                        JSONObject json = new JSONObject(answer);
                        int code = json.optInt("code");
                        // Any code other than 1 counts as a bad answer: it is reported as code 0
                        // and the previous setting is kept.
                        if (code != 1) {
                            configFailed(listener, 0, "config answer code " + code);
                            return;
                        }
                        // The setting is swapped only after decrypting and parsing both succeed.
                        // If either throws, the old config stays in place and the catch reports
                        // code 0.
                        setting = AdSetting.parse(AesParser.decrypt(json.optString("data")));
                        // The wall-clock time, in ms, is stamped only after a successful parse.
                        AdTool.setLastLoadAdSlotConfigTime(System.currentTimeMillis());
                        BLogger.d(TAG, "config loaded");
                        // loadAdSlotConfig passes null, so a reload is silent apart from the log.
                        if (listener != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onConfigLoaded();
                                }
                            });
                        }
                    } catch (Exception e) {
                        configFailed(listener, 0, e.getMessage());
                    }
                }

                @Override
                public void OnFailed(int responseCode, String errorInfo) {
                    // The HTTP layer's code is passed through unchanged.
                    configFailed(listener, responseCode, errorInfo);
                }
            });
        } catch (Exception e) {
            configFailed(listener, 0, e.getMessage());
        }
    }

    /**
     * Every failure is logged, but only a non-null listener is notified, on the main thread.
     */
    private void configFailed(final ConfigBackListener listener, final int code, final String message) {
        BLogger.e(TAG, "config load failed %d %s", code, message);
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConfigFailed(code, message);
            }
        });
    }

    /**
     * Reads the volatile field once into a local, so the null check and the use see the same
     * config.
     */
    private AdSetting.Data.As as() {
        AdSetting s = setting;
        return s == null ? null : s.data.as;
    }

    /** The slot's entry in the config, or null. */
    private AdSetting.Data.As.Wf wf(long slotId) {
        AdSetting.Data.As as = as();
        if (as == null) {
            return null;
        }
        for (AdSetting.Data.As.Wf wf : as.wf) {
            if (wf.sid == slotId) {
                return wf;
            }
        }
        return null;
    }

    /** The first layer of the slot's waterfall from source (and with video ad type vat, if given). */
    private AdSetting.Data.As.Wf.So findSo(long slotId, String source, String vat) {
        // Source is matched ignoring case. A null vat accepts any layer; otherwise the layer's vat
        // must equal vat, ignoring case. The first match in config order wins, with no weighted
        // draw.
        AdSetting.Data.As.Wf wf = wf(slotId);
        if (wf == null || source == null) {
            return null;
        }
        for (AdSetting.Data.As.Wf.So so : wf.so) {
            if (source.equalsIgnoreCase(so.getId()) && (vat == null || vat.equalsIgnoreCase(so.getVat()))) {
                return so;
            }
        }
        return null;
    }

    /** A layer of the slot drawn by weight (wt); the first layer when no weight is positive. */
    private AdSetting.Data.As.Wf.So chooseSo(long slotId) {
        return chooseSo(wf(slotId));
    }

    /** A layer of wf drawn by weight (wt); the first layer when no weight is positive. */
    private AdSetting.Data.As.Wf.So chooseSo(AdSetting.Data.As.Wf wf) {
        if (wf == null || wf.so.isEmpty()) {
            return null;
        }
        // Negative weights count as 0. Example: weights 3, 0, 1 give a total of 4 and a draw from
        // 0 to 3. Draws 0 to 2 fall below 0 on the first layer. Draw 3 reaches 0 after the first
        // layer, stays 0 past the second and drops to -1 on the third, so the odds are 3/4, 0 and
        // 1/4.
        int total = 0;
        for (AdSetting.Data.As.Wf.So so : wf.so) {
            total += Math.max(so.getWt(), 0);
        }
        // When every weight is zero or negative there is no draw, and the first layer is used.
        if (total <= 0) {
            return wf.so.get(0);
        }
        int draw = random.nextInt(total);
        for (AdSetting.Data.As.Wf.So so : wf.so) {
            draw -= Math.max(so.getWt(), 0);
            if (draw < 0) {
                return so;
            }
        }
        return wf.so.get(0);
    }

    // ---- network app ids ----

    /** The app id of network source (tt, gm, gdt, ks, ssp, smb, vv, op, tpo, noah, mep, wbl, adx), or "". */
    public String getAppId(String source) {
        AdSetting.Data.As as = as();
        // An unknown source or a missing config gives "" rather than null.
        String id = as == null ? null : as.appIds.get(source);
        return id == null ? "" : id;
    }

    // ---- slot ids ----

    public long getBiddingSlotId() {
        // Each slot id getter in this group answers -1 when no config has arrived.
        AdSetting.Data.As as = as();
        return as == null ? -1 : as.biddingSlotId;
    }

    public long getOtherAdSlotId() {
        AdSetting.Data.As as = as();
        return as == null ? -1 : as.otherAdSlotId;
    }

    public long getHighestSlotId() {
        AdSetting.Data.As as = as();
        return as == null ? -1 : as.highestSlotId;
    }

    public long getFullBiddingSlotId() {
        AdSetting.Data.As as = as();
        return as == null ? -1 : as.fullBiddingSlotId;
    }

    public long getSplashBiddingSlotId() {
        AdSetting.Data.As as = as();
        return as == null ? -1 : as.splashBiddingSlotId;
    }

    public long getFeedBiddingSlotId() {
        AdSetting.Data.As as = as();
        return as == null ? -1 : as.feedBiddingSlotId;
    }

    public long getDrawBiddingSlotId() {
        AdSetting.Data.As as = as();
        return as == null ? -1 : as.drawBiddingSlotId;
    }

    public long getFeedDialogSlotId() {
        AdSetting.Data.As as = as();
        return as == null ? -1 : as.feedDialogSlotId;
    }

    public long getFeedListPageSlotId() {
        AdSetting.Data.As as = as();
        return as == null ? -1 : as.feedListPageSlotId;
    }

    public List<Long> getSlotIdBuff() {
        AdSetting.Data.As as = as();
        return as == null ? new ArrayList<Long>() : new ArrayList<>(as.slotIdBuff);
    }

    public List<Long> getSlotIdBuffByNoWf() {
        AdSetting.Data.As as = as();
        return as == null ? new ArrayList<Long>() : new ArrayList<>(as.slotIdBuffByNoWf);
    }

    public List<Long> getFeedListSlotIds() {
        AdSetting.Data.As as = as();
        return as == null ? new ArrayList<Long>() : new ArrayList<>(as.feedListSlotIds);
    }

    // ---- per-slot waterfall ----

    public List<AdSetting.Data.As.Wf.So> getWfSoList(long slotId) {
        // An unknown slot gives a new empty list; otherwise the result is a copy of the entry's
        // list.
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? new ArrayList<AdSetting.Data.As.Wf.So>() : new ArrayList<>(wf.so);
    }

    public List<AdSetting.Data.As.Wf.Bso> getBsoList(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? new ArrayList<AdSetting.Data.As.Wf.Bso>() : new ArrayList<>(wf.bso);
    }

    public List<AdSetting.Data.As.Wf.Bso> getBsoListNew(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? new ArrayList<AdSetting.Data.As.Wf.Bso>() : new ArrayList<>(wf.bsoNew);
    }

    public List<AdSetting.Data.As.Wf.Bso> getDsoList(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? new ArrayList<AdSetting.Data.As.Wf.Bso>() : new ArrayList<>(wf.dso);
    }

    public List<AdSetting.Data.As.Wf.FdWf> getFeedWfJdInfo(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? new ArrayList<AdSetting.Data.As.Wf.FdWf>() : new ArrayList<>(wf.fdWf);
    }

    /** The error codes and messages that mark source's units on the slot, or null. */
    public AdSetting.Data.As.Wf.FdWf.Fder getFeedError(String source, long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        if (wf == null) {
            return null;
        }
        // The first entry whose id equals source, ignoring case, gives the answer. A missing
        // config, an unknown slot or no match gives null.
        for (AdSetting.Data.As.Wf.FdWf fdWf : wf.fdWf) {
            if (fdWf.id.equalsIgnoreCase(source)) {
                return fdWf.fder;
            }
        }
        return null;
    }

    /** The slot's moving layers: source id, then slot id, to that source's layers. */
    public Map<String, Map<Long, List<AdSetting.Data.As.Wf.So>>> getMovingWfSoList(long slotId) {
        // Example: layers with ids A, B, A on slot 9 give {A: {9: [first A, second A]}, B: {9:
        // [B]}}. The inner map only ever holds slotId as its key, and ids group case-sensitively
        // here, unlike in findSo.
        Map<String, Map<Long, List<AdSetting.Data.As.Wf.So>>> map = new HashMap<>();
        AdSetting.Data.As.Wf wf = wf(slotId);
        if (wf == null) {
            return map;
        }
        for (AdSetting.Data.As.Wf.So so : wf.mso) {
            Map<Long, List<AdSetting.Data.As.Wf.So>> bySlot = map.get(so.getId());
            if (bySlot == null) {
                bySlot = new HashMap<>();
                bySlot.put(slotId, new ArrayList<AdSetting.Data.As.Wf.So>());
                map.put(so.getId(), bySlot);
            }
            bySlot.get(slotId).add(so);
        }
        return map;
    }

    /** The unit id (si) of source on the slot, or "". */
    public String getAdUnitId(long slotId, String source) {
        AdSetting.Data.As.Wf.So so = findSo(slotId, source, null);
        return so == null ? "" : so.getSi();
    }

    /** The unit id of source on the slot whose video ad type is vat ("rw", "fs"), or "". */
    public String getAdUnitId(long slotId, String source, String vat) {
        // A null vat is replaced by "" here instead of being passed as null, so this form never
        // takes findSo's accept-any branch.
        AdSetting.Data.As.Wf.So so = findSo(slotId, source, vat == null ? "" : vat);
        return so == null ? "" : so.getSi();
    }

    public int getSlotType(long slotId, String source) {
        // The slot type of the first layer matching source; 0 when there is none.
        AdSetting.Data.As.Wf.So so = findSo(slotId, source, null);
        return so == null ? 0 : so.getSt();
    }

    public int getWfSlotType(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.st;
    }

    /** A source of the slot, drawn by the layers' weights; "" when the slot has none. */
    public String chooseAdSource(long slotId) {
        // Uses chooseSo, so on a slot with no positive weight it always gives the first layer's
        // id.
        AdSetting.Data.As.Wf.So so = chooseSo(slotId);
        return so == null ? "" : so.getId();
    }

    /** A layer of the slot drawn as in chooseAdSource, as AdTypeInfo; empty when the slot has none. */
    public AdTypeInfo chooseAdTypeInfo(long slotId) {
        AdTypeInfo info = new AdTypeInfo();
        // wf is looked up once and handed to chooseSo, so screenType comes from the same entry as
        // the drawn layer even if the config is swapped meanwhile.
        AdSetting.Data.As.Wf wf = wf(slotId);
        AdSetting.Data.As.Wf.So so = chooseSo(wf);
        if (so == null) {
            return info;
        }
        info.setUnitId(so.getSi());
        info.setPlacementId(so.getPi());
        info.setSource(so.getId());
        info.setVideoAdType(so.getVat());
        info.setCpm(so.getCpm());
        info.setRpm(so.getRpm());
        info.setWf_sort(so.getPos());
        info.setValid_time(so.getVt());
        info.setSt(so.getSt());
        info.setScreenType(wf.screenType);
        return info;
    }

    /**
     * A random configured source other than source, from all slots' waterfalls; a layer named
     * source itself when there is no other.
     */
    public AdSetting.Data.As.Wf.So chooseRandSource(String source) {
        // The LinkedHashMap keeps the first layer seen for each distinct id, in config order, and
        // the pick among them is uniform, not weighted. Excluding source ignores case, but the
        // de-duplication is case-sensitive.
        Map<String, AdSetting.Data.As.Wf.So> others = new LinkedHashMap<>();
        AdSetting.Data.As as = as();
        if (as != null) {
            for (AdSetting.Data.As.Wf wf : as.wf) {
                for (AdSetting.Data.As.Wf.So so : wf.so) {
                    if (!so.getId().equalsIgnoreCase(source) && !others.containsKey(so.getId())) {
                        others.put(so.getId(), so);
                    }
                }
            }
        }
        // With no config, or no id other than source, the answer is a new layer built from {"id":
        // source}, or from an empty object if building that one throws.
        if (others.isEmpty()) {
            try {
                return new AdSetting.Data.As.Wf.So(new JSONObject().put("id", source));
            } catch (Exception e) {
                return new AdSetting.Data.As.Wf.So(new JSONObject());
            }
        }
        List<AdSetting.Data.As.Wf.So> list = new ArrayList<>(others.values());
        return list.get(random.nextInt(list.size()));
    }

    public int getWfReqCount(long slotId) {
        // The per-slot numbers and switches from here on answer 0 or false for an unknown slot or
        // a missing config.
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.reqCount;
    }

    public boolean wfIsBf(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf != null && wf.bf;
    }

    public boolean wfIsBd(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf != null && wf.bd;
    }

    public boolean isFullScene(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf != null && wf.fullScene;
    }

    public int getRetryCount(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.retryCount;
    }

    public int get06RetryCount(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.retryCount06;
    }

    public long getRetryDelayTime(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.retryDelayTime;
    }

    public int getCacheSize(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.cacheSize;
    }

    public int getFetchCount(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.fetchCount;
    }

    public int getVivoMultiCacheSize(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.vivoMultiCacheSize;
    }

    public double getFeedRewardMultiple(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.feedRewardMultiple;
    }

    public double getNoRwdCacheCpm(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.noRwdCacheCpm;
    }

    public double removeErrorFeedProbability(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.removeErrorFeedProbability;
    }

    public int getFeedStyleBySid(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.feedStyle;
    }

    public boolean getBdr(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf != null && wf.bdr;
    }

    public double getAvgCpm(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.avgCpm;
    }

    public int getLowestCpm(long slotId) {
        AdSetting.Data.As.Wf wf = wf(slotId);
        return wf == null ? 0 : wf.lowestCpm;
    }

    // ---- rules looked up by key ----

    /** The replacement chain configured for unitId, or null. */
    public AdSetting.Data.As.DropReplaceID getDropReplaceID(String unitId) {
        // The unit id must match exactly, with case counted, and the first match wins.
        AdSetting.Data.As as = as();
        if (as == null) {
            return null;
        }
        for (AdSetting.Data.As.DropReplaceID item : as.dropReplaceIDs) {
            if (item.id.equals(unitId)) {
                return item;
            }
        }
        return null;
    }

    /** The error report rule of source adType, or null. */
    public AdSetting.Data.As.Ermr getReportErrorMsg(String adType) {
        AdSetting.Data.As as = as();
        if (as == null) {
            return null;
        }
        // The id is matched ignoring case and the first matching entry wins;
        // getBiddingDataReportSwitch works the same way.
        for (AdSetting.Data.As.Ermr item : as.ermr) {
            if (item.id.equalsIgnoreCase(adType)) {
                return item;
            }
        }
        return null;
    }

    /** The bid-data report coefficients of source, or null. */
    public AdSetting.Data.As.Bdr getBiddingDataReportSwitch(String source) {
        AdSetting.Data.As as = as();
        if (as == null) {
            return null;
        }
        for (AdSetting.Data.As.Bdr item : as.bdr) {
            if (item.id.equalsIgnoreCase(source)) {
                return item;
            }
        }
        return null;
    }

    public AdSetting.Data.As.Brc getBiddingRequestControl() {
        AdSetting.Data.As as = as();
        return as == null ? null : as.brc;
    }

    public List<AdSetting.Data.As.MovingList> getMovingList() {
        AdSetting.Data.As as = as();
        return as == null ? new ArrayList<AdSetting.Data.As.MovingList>() : new ArrayList<>(as.movingList);
    }

    /** The reward fallback order after curSdk, from its own entry or else the "default" one. */
    public List<String> getBackupSdkList(String curSdk) {
        AdSetting.Data.As as = as();
        return as == null ? new ArrayList<String>() : listFor(as.backupSdkList, curSdk);
    }

    /** The full-screen fallback order for wfSort, from its own entry or else the "default" one. */
    public List<String> getFullScreenBackupSdkList(String wfSort) {
        AdSetting.Data.As as = as();
        return as == null ? new ArrayList<String>() : listFor(as.fullScreenBackupSdkList, wfSort);
    }

    private static List<String> listFor(Map<String, List<String>> map, String key) {
        // Example: with {"default": [a, b], "x": [c]}, key x gives [c], while key y or null gives
        // [a, b]. A key whose list is present but empty gives that empty list, not the default.
        // The result is always a copy.
        List<String> list = key == null ? null : map.get(key);
        if (list == null) {
            list = map.get("default");
        }
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    public List<String> getNotSupportSdkList() {
        AdSetting.Data.As as = as();
        return as == null ? new ArrayList<String>() : new ArrayList<>(as.notSupportSdkList);
    }

    public List<String> getUninstall_pkg_source() {
        AdSetting.Data.As as = as();
        return as == null ? new ArrayList<String>() : new ArrayList<>(as.uninstallPkgSource);
    }

    public List<String> getQuestions() {
        AdSetting.Data.As as = as();
        return as == null ? new ArrayList<String>() : new ArrayList<>(as.questions);
    }

    public RfxEntity getRfxEntity() {
        // rfx and rfx2 are read from setting.data directly rather than through as().
        AdSetting s = setting;
        return s == null ? null : s.data.rfx;
    }

    public RfxEntity getRfx2Entity() {
        AdSetting s = setting;
        return s == null ? null : s.data.rfx2;
    }

    // ---- global switches and numbers ----

    public boolean isForbidPerm() {
        // Without a config this switch answers true; the switches after it answer false.
        AdSetting.Data.As as = as();
        return as == null || as.forbidPerm;
    }

    public boolean isDropSwitch() {
        AdSetting.Data.As as = as();
        return as != null && as.dropSwitch;
    }

    public boolean isBiddingJD() {
        AdSetting.Data.As as = as();
        return as != null && as.biddingJD;
    }

    public boolean isWaterfullEnable() {
        AdSetting.Data.As as = as();
        return as != null && as.waterfullEnable;
    }

    public boolean isgm() {
        AdSetting.Data.As as = as();
        return as != null && as.gm;
    }

    public boolean isNotRemoveDuplicates() {
        AdSetting.Data.As as = as();
        return as != null && as.notRemoveDuplicates;
    }

    public boolean isGetHighCpmReward() {
        AdSetting.Data.As as = as();
        return as != null && as.getHighCpmReward;
    }

    public boolean isGetHighCpmInsert() {
        AdSetting.Data.As as = as();
        return as != null && as.getHighCpmInsert;
    }

    public boolean isIs_kw_rty_rwd() {
        AdSetting.Data.As as = as();
        return as != null && as.isKwRtyRwd;
    }

    /**
     * The cache sizes, counts and coefficients below answer 0 without a config.
     */
    public int getBiddingCacheSize() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.biddingCacheSize;
    }

    public int getFeedBiddingCacheSize() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.feedBiddingCacheSize;
    }

    public int getInterBiddingCacheSize() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.interBiddingCacheSize;
    }

    public int getNewBiddingCacheSize() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.newBiddingCacheSize;
    }

    public int getBannerBiddingCacheSize() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.bannerBiddingCacheSize;
    }

    public int getShowCount() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.showCount;
    }

    public int getMaxScore() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.maxScore;
    }

    public int getLcnCount() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.lcnCount;
    }

    public double getLrqc() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.lrqc;
    }

    public double getLcpc() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.lcpc;
    }

    public long getHmpc() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.hmpc;
    }

    public double getFbsid_xs() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.fbsidXs;
    }

    public double getNfpFbsidXs() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.nfpFbsidXs;
    }

    public double getNfpNbsidXs() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.nfpNbsidXs;
    }

    public double getFeedListK() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.feedListK;
    }

    public int getFeedListMinFillCount() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.feedListMinFillCount;
    }

    public int getFeedListBrowseSec() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.feedListBrowseSec;
    }

    public int getFeedListMatureCountdown() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.feedListMatureCountdown;
    }

    public int getFeedListMatureBrowseSec() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.feedListMatureBrowseSec;
    }

    public int getFeedListMatureReduceSec() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.feedListMatureReduceSec;
    }

    public int getFeedListColdMax() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.feedListColdMax;
    }

    public int getFeedListHabitMax() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.feedListHabitMax;
    }

    public long getSplashTimeout() {
        // Answers 0 without a config; the example host passes this value as the splash wait.
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.splashTimeout;
    }

    public long getInstalledStatusTime() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.installedStatusTime;
    }

    public long getFullAdRewardTime() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.fullAdRewardTime;
    }

    public long getDefaultFeedAdRewardTime() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.defaultFeedAdRewardTime;
    }

    public long getFeedAdRewardTime() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.feedAdRewardTime;
    }

    public int getChannelId() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.channelId;
    }

    /** The interval, in ms, after which the slot config is loaded again. */
    public long requestSlotConfigTime() {
        AdSetting.Data.As as = as();
        return as == null ? 0 : as.requestSlotConfigTime;
    }

    public String getIs_tf() {
        AdSetting.Data.As as = as();
        return as == null ? "" : as.isTf;
    }

    public String getIs_fs() {
        AdSetting.Data.As as = as();
        return as == null ? "" : as.isFs;
    }

    public String getNfpUnitId() {
        AdSetting.Data.As as = as();
        return as == null ? "" : as.nfpUnitId;
    }

    // ---- own ADX ads ----

    /** Requests the slot's own-ADX feed ads; the listener hears on the main thread. */
    public void loadFeedAd(LiquidAdSlot slot, final LiquidFeedAd.FeedAdListener listener) {
        // Feed requests always send preload as false.
        requestAds("feed", slot, false, new AdsAnswer() {
            @Override
            public void onAds(JSONArray ads) {
                // Entries that are not JSON objects are skipped, so the list may be shorter than
                // the answer, or empty if none of them are objects.
                List<LiquidFeedAd> list = new ArrayList<>();
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject ad = ads.optJSONObject(i);
                    if (ad != null) {
                        list.add(new LiquidFeedAd(ad));
                    }
                }
                // Runs on the main thread, because requestAds posts onAds there.
                listener.onLoad(list);
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    /** Requests one own-ADX reward video ad (the answer's first); the listener hears on the main thread. */
    public void loadRewardVideoAd(LiquidAdSlot slot, final LiquidRewardVideoAd.RewardVideoAdListener listener, boolean preload) {
        // preload is passed into the request body as given.
        requestAds("reward", slot, preload, new AdsAnswer() {
            @Override
            public void onAds(JSONArray ads) {
                // Only the first entry is used. If it is not an object the listener gets
                // onLoad(null) rather than an error.
                JSONObject ad = ads.optJSONObject(0);
                listener.onLoad(ad == null ? null : new LiquidRewardVideoAd(ad));
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    /** Requests the slot's own-ADX draw video ads; the listener hears on the main thread. */
    public void loadDrawVideoAd(LiquidAdSlot slot, final LiquidDrawVideoAd.DrawVideoAdListener listener) {
        requestAds("draw", slot, false, new AdsAnswer() {
            @Override
            public void onAds(JSONArray ads) {
                // As in loadFeedAd, entries that are not objects are skipped before onLoad.
                List<LiquidDrawVideoAd> list = new ArrayList<>();
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject ad = ads.optJSONObject(i);
                    if (ad != null) {
                        list.add(new LiquidDrawVideoAd(ad));
                    }
                }
                listener.onLoad(list);
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        });
    }

    /** An ad request's outcome, on the main thread: a non-empty "ads" array, or an error. */
    private interface AdsAnswer {
        void onAds(JSONArray ads);

        void onError(int code, String message);
    }

    /**
     * Posts the slot (LiquidAdSlot's fields plus ad_type "feed"/"reward"/"draw" and preload) and
     * the device to the ADX server in the config's envelope. The answer's data is
     * {"ads": [ad, ...]}, each ad {"id", "uuid", "payload", "extra_info", "backup": [source, ...],
     * "is_app", "title", "duration" (seconds), "creative" (image URL), "link", "download_url"};
     * an empty list is no fill (-1), a bad answer 0, a failed call its HTTP status or -1.
     */
    private void requestAds(String adType, LiquidAdSlot slot, boolean preload, final AdsAnswer answer) {
        // A null AdTool or slot, or a failing toJson or encrypt, ends in the catch below with code
        // 0.
        try {
            AdTool tool = AdTool.getAdTool();
            JSONObject data = slot.toJson();
            // ad_type, preload and the device fields are put after toJson, so they replace any
            // keys of the same name from the slot.
            data.put("ad_type", adType);
            data.put("preload", preload);
            data.put("device_id", tool.getDeviceId());
            data.put("oaid", tool.getOaid());
            data.put("channel", tool.channel == null ? "" : tool.channel);
            data.put("pkg", tool.getContext().getPackageName());
            JSONObject body = new JSONObject();
            body.put("data", AesParser.encrypt(data.toString()));
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), body.toString());
            ConfmeInterface confme = (ConfmeInterface) HttpHelper.getInstance().getHttpInterface("confme");
            // Uses the same confme interface as the config load, but calls getAdxAd.
            confme.getAdxAd(requestBody).enqueue(new HttpCallback() {
                @Override
                public void OnSucceed(String text) {
                    try {
                        JSONObject json = new JSONObject(text);
                        int code = json.optInt("code");
                        // Any code other than 1 is a bad answer, reported as 0.
                        if (code != 1) {
                            adsFailed(answer, 0, "ad answer code " + code);
                            return;
                        }
                        // If decrypting or parsing throws, the catch reports code 0.
                        final JSONArray ads = new JSONObject(AesParser.decrypt(json.optString("data"))).optJSONArray("ads");
                        // A missing or empty ads array is no fill, -1, so onAds only ever receives
                        // a non-empty array.
                        if (ads == null || ads.length() == 0) {
                            adsFailed(answer, -1, "no ad");
                            return;
                        }
                        // The final ads array is captured by the posted Runnable, so onAds runs on
                        // the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                answer.onAds(ads);
                            }
                        });
                    } catch (Exception e) {
                        adsFailed(answer, 0, e.getMessage());
                    }
                }

                @Override
                public void OnFailed(int responseCode, String errorInfo) {
                    // The HTTP layer's code is passed through unchanged.
                    adsFailed(answer, responseCode, errorInfo);
                }
            });
        } catch (Exception e) {
            adsFailed(answer, 0, e.getMessage());
        }
    }

    /**
     * Unlike configFailed, it posts without a null check; every caller here passes its own
     * non-null answer.
     */
    private void adsFailed(final AdsAnswer answer, final int code, final String message) {
        BLogger.e(TAG, "Liquid ad request failed %d %s", code, message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answer.onError(code, message);
            }
        });
    }
}
