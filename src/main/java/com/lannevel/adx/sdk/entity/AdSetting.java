/*
 * Turns the server's config JSON into a tree of read-only value objects. parse builds a
 * JSONObject, and each constructor reads its own keys with the lenient opt* getters, then hands
 * nested objects down the chain Data, As, Wf, and then So, Bso and FdWf. Every level shares the
 * helpers obj, strings, longs, stringLists and objects. obj puts an empty object in place of a
 * missing one, so each nested constructor gets a non-null JSONObject and every list or map field
 * is non-null, though possibly empty. Only top-level text that is not a JSON object makes parsing
 * fail; wrong or missing values further down fall back to defaults instead of throwing.
 */
package com.lannevel.adx.sdk.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cloud config sent by the ADX server, parsed from its JSON:
 * {"data": {"as": {...switches, slot ids, "wf": [per-slot waterfalls]...}, "rfx": {...}, "rfx2": {...}}}.
 * A key missing from the JSON takes the same safe default LiquidAdManager answers before any config
 * has arrived. Parsed objects are not changed afterwards.
 */
public class AdSetting {

    /**
     * Never null: with no "data" key it is built from an empty object, so every As field then
     * holds its default.
     */
    public final Data data;

    /**
     * A null json also works here, because obj treats null like a missing key.
     */
    public AdSetting(JSONObject json) {
        data = new Data(obj(json, "data"));
    }

    /**
     * Throws JSONException only when the whole text is not a JSON object, for example "" or "[1]";
     * all checks below it use opt* getters and never throw.
     */
    public static AdSetting parse(String json) throws JSONException {
        return new AdSetting(new JSONObject(json));
    }

    /**
     * Returns the nested object, or a new empty one when json is null, the key is absent, or the
     * value is not an object (for example "as": 5), so callers can chain without null checks.
     */
    static JSONObject obj(JSONObject json, String key) {
        JSONObject o = json == null ? null : json.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    /**
     * Missing keys and non-array values give an empty list. optString turns non-string elements
     * into text, so [1, true] yields ["1", "true"]. The unmodifiable wrapper keeps the parsed
     * config from being changed later.
     */
    static List<String> strings(JSONObject json, String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * optLong parses numeric strings and truncates fractions, and gives 0 for anything else:
     * ["12", 7.9, "x"] yields [12, 7, 0]. A missing key gives an empty list.
     */
    static List<Long> longs(JSONObject json, String key) {
        List<Long> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optLong(i));
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Each key of the nested object maps to its string array, for example {"tt": ["gdt", "ks"],
     * "default": ["ks"]} gives tt → [gdt, ks] and default → [ks]. A key whose value is not an
     * array maps to an empty list. HashMap keeps no key order, but each list keeps the array's
     * order.
     */
    static Map<String, List<String>> stringLists(JSONObject json, String key) {
        Map<String, List<String>> map = new HashMap<>();
        JSONObject o = obj(json, key);
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            map.put(k, strings(o, k));
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Elements that are not objects are dropped, so [{...}, 3, null] yields one entry, and array
     * order is kept. The list stays mutable because callers here only loop over it to build their
     * own typed lists.
     */
    static List<JSONObject> objects(JSONObject json, String key) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    public static class Data {

        /**
         * Never null, since obj supplies an empty object when "as" is absent.
         */
        public final As as;
        /** Field names for reading vendor ads by reflection; null when not sent. */
        public final RfxEntity rfx;
        /**
         * Read the same way as rfx but from key "rfx2"; it is null whenever that key is absent or
         * is not an object.
         */
        public final RfxEntity rfx2;

        /**
         * Unlike as, rfx and rfx2 are left null rather than built from an empty object, so callers
         * have to null-check them.
         */
        Data(JSONObject json) {
            as = new As(obj(json, "as"));
            rfx = json.optJSONObject("rfx") == null ? null : new RfxEntity(json.optJSONObject("rfx"));
            rfx2 = json.optJSONObject("rfx2") == null ? null : new RfxEntity(json.optJSONObject("rfx2"));
        }

        /**
         * Every list and map field is non-null and unmodifiable. brc is the only nested object
         * here that can be null.
         */
        public static class As {

            /** Network app ids by source name (tt, gm, gdt, ks, ssp, smb, vv, op, tpo, noah, mep, wbl, adx). */
            public final Map<String, String> appIds;

            /**
             * Boolean switches, each false when its key is missing, except forbidPerm.
             */
            public final boolean forbidPerm;
            public final boolean dropSwitch;
            public final boolean biddingJD;
            public final boolean waterfullEnable;
            public final boolean gm;
            public final boolean notRemoveDuplicates;
            public final boolean getHighCpmReward;
            public final boolean getHighCpmInsert;
            public final boolean isKwRtyRwd;

            /**
             * Slot ids default to -1 when absent, so a missing id cannot be mistaken for slot 0.
             */
            public final long biddingSlotId;
            public final long otherAdSlotId;
            public final long highestSlotId;
            public final long fullBiddingSlotId;
            public final long splashBiddingSlotId;
            public final long feedBiddingSlotId;
            public final long drawBiddingSlotId;
            public final long feedDialogSlotId;
            public final long feedListPageSlotId;
            public final List<Long> slotIdBuff;
            public final List<Long> slotIdBuffByNoWf;
            public final List<Long> feedListSlotIds;

            /**
             * Counts, sizes, times and coefficients from here on default to 0 when missing; the
             * string fields default to "".
             */
            public final int biddingCacheSize;
            public final int feedBiddingCacheSize;
            public final int interBiddingCacheSize;
            public final int newBiddingCacheSize;
            public final int bannerBiddingCacheSize;
            public final int showCount;
            public final int maxScore;
            public final int lcnCount;
            public final double lrqc;
            public final double lcpc;
            public final long hmpc;
            public final double fbsidXs;
            public final double nfpFbsidXs;
            public final double nfpNbsidXs;
            public final double feedListK;
            public final int feedListMinFillCount;
            public final int feedListBrowseSec;
            public final int feedListMatureCountdown;
            public final int feedListMatureBrowseSec;
            public final int feedListMatureReduceSec;
            public final int feedListColdMax;
            public final int feedListHabitMax;
            public final long splashTimeout;
            public final long installedStatusTime;
            public final long fullAdRewardTime;
            public final long defaultFeedAdRewardTime;
            public final long feedAdRewardTime;
            public final int channelId;
            public final long requestSlotConfigTime;
            public final String isTf;
            public final String isFs;
            public final String nfpUnitId;
            public final List<String> questions;
            /** Reward fallback order keyed by the SDK tried first; key "default" for any other. */
            public final Map<String, List<String>> backupSdkList;
            /** Full-screen fallback order keyed by waterfall sort; key "default" for any other. */
            public final Map<String, List<String>> fullScreenBackupSdkList;
            public final List<String> uninstallPkgSource;
            public final List<String> notSupportSdkList;

            public final Brc brc;
            public final List<Bdr> bdr;
            public final List<DropReplaceID> dropReplaceIDs;
            public final List<Ermr> ermr;
            public final List<MovingList> movingList;
            public final List<Wf> wf;

            As(JSONObject json) {
                Map<String, String> ids = new HashMap<>();
                // The map's values are read with optString, so a numeric id such as 5001 is stored
                // as the text "5001". A missing "app_ids" gives an empty map.
                JSONObject appIdJson = obj(json, "app_ids");
                Iterator<String> keys = appIdJson.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    ids.put(k, appIdJson.optString(k));
                }
                appIds = Collections.unmodifiableMap(ids);
                // The fallback here is true, so a config without "forbid_perm" leaves the
                // permission ban on; all the other switches fall back to false.
                forbidPerm = json.optBoolean("forbid_perm", true);
                dropSwitch = json.optBoolean("drop_switch");
                biddingJD = json.optBoolean("bidding_jd");
                waterfullEnable = json.optBoolean("wf_enable");
                gm = json.optBoolean("gm");
                notRemoveDuplicates = json.optBoolean("not_remove_duplicates");
                getHighCpmReward = json.optBoolean("high_cpm_reward");
                getHighCpmInsert = json.optBoolean("high_cpm_insert");
                isKwRtyRwd = json.optBoolean("is_kw_rty_rwd");

                // The JSON keys are short codes that differ from the field names (bsid, osid,
                // hsid, fbsid, sbsid, nbsid, dbsid, fdsid, nfp_sid), and each falls back to -1.
                biddingSlotId = json.optLong("bsid", -1);
                otherAdSlotId = json.optLong("osid", -1);
                highestSlotId = json.optLong("hsid", -1);
                fullBiddingSlotId = json.optLong("fbsid", -1);
                splashBiddingSlotId = json.optLong("sbsid", -1);
                feedBiddingSlotId = json.optLong("nbsid", -1);
                drawBiddingSlotId = json.optLong("dbsid", -1);
                feedDialogSlotId = json.optLong("fdsid", -1);
                feedListPageSlotId = json.optLong("nfp_sid", -1);
                // Missing id arrays give empty lists; an element that is not a number becomes 0
                // rather than being skipped.
                slotIdBuff = longs(json, "sid_buff");
                slotIdBuffByNoWf = longs(json, "sid_buff_nowf");
                feedListSlotIds = longs(json, "nbsids");

                biddingCacheSize = json.optInt("bcs");
                feedBiddingCacheSize = json.optInt("fbcs");
                interBiddingCacheSize = json.optInt("ibcs");
                newBiddingCacheSize = json.optInt("nbcs");
                bannerBiddingCacheSize = json.optInt("bnbcs");
                showCount = json.optInt("show_count");
                maxScore = json.optInt("max_score");
                lcnCount = json.optInt("lcn_count");
                // optDouble with fallback 0 also returns 0 for a value it cannot parse as a
                // number.
                lrqc = json.optDouble("lrqc", 0);
                lcpc = json.optDouble("lcpc", 0);
                hmpc = json.optLong("hmpc");
                fbsidXs = json.optDouble("fbsid_xs", 0);
                nfpFbsidXs = json.optDouble("nfp_fbsid_xs", 0);
                nfpNbsidXs = json.optDouble("nfp_nbsid_xs", 0);
                feedListK = json.optDouble("feed_list_k", 0);
                feedListMinFillCount = json.optInt("feed_list_min_fill");
                feedListBrowseSec = json.optInt("feed_list_browse_sec");
                feedListMatureCountdown = json.optInt("feed_list_mature_countdown");
                feedListMatureBrowseSec = json.optInt("feed_list_mature_browse_sec");
                feedListMatureReduceSec = json.optInt("feed_list_mature_reduce_sec");
                feedListColdMax = json.optInt("feed_list_cold_max");
                feedListHabitMax = json.optInt("feed_list_habit_max");
                splashTimeout = json.optLong("splash_timeout");
                installedStatusTime = json.optLong("installed_status_time");
                fullAdRewardTime = json.optLong("full_ad_reward_time");
                defaultFeedAdRewardTime = json.optLong("default_feed_ad_reward_time");
                feedAdRewardTime = json.optLong("feed_ad_reward_time");
                channelId = json.optInt("channel_id");
                requestSlotConfigTime = json.optLong("request_slot_config_time");
                isTf = json.optString("is_tf");
                isFs = json.optString("is_fs");
                nfpUnitId = json.optString("nfp_unit_id");
                questions = strings(json, "questions");
                // Both fallback maps come from stringLists, so a missing key gives an empty map,
                // and a lookup of an unknown key, including "default", returns null.
                backupSdkList = stringLists(json, "backup_sdk_list");
                fullScreenBackupSdkList = stringLists(json, "fs_backup_sdk_list");
                uninstallPkgSource = strings(json, "uninstall_pkg_source");
                notSupportSdkList = strings(json, "not_support_sdk_list");

                // Kept null when "brc" is missing or not an object, unlike the lists below, which
                // become empty.
                brc = json.optJSONObject("brc") == null ? null : new Brc(json.optJSONObject("brc"));
                // Each object array below is built the same way: objects() drops non-object
                // elements, each remaining element is parsed in array order, and the result is
                // wrapped as unmodifiable.
                List<Bdr> bdrList = new ArrayList<>();
                for (JSONObject o : objects(json, "bdr")) {
                    bdrList.add(new Bdr(o));
                }
                bdr = Collections.unmodifiableList(bdrList);
                List<DropReplaceID> dropList = new ArrayList<>();
                for (JSONObject o : objects(json, "drop_replace_ids")) {
                    dropList.add(new DropReplaceID(o));
                }
                dropReplaceIDs = Collections.unmodifiableList(dropList);
                List<Ermr> ermrList = new ArrayList<>();
                for (JSONObject o : objects(json, "ermr")) {
                    ermrList.add(new Ermr(o));
                }
                ermr = Collections.unmodifiableList(ermrList);
                List<MovingList> moving = new ArrayList<>();
                for (JSONObject o : objects(json, "moving_list")) {
                    moving.add(new MovingList(o));
                }
                movingList = Collections.unmodifiableList(moving);
                // Waterfalls keep the server's order, and nothing here merges or rejects two
                // entries with the same sid.
                List<Wf> wfList = new ArrayList<>();
                for (JSONObject o : objects(json, "wf")) {
                    wfList.add(new Wf(o));
                }
                wf = Collections.unmodifiableList(wfList);
            }

            /** One slot's waterfall, bidding sources and per-slot numbers. */
            public static class Wf {

                /**
                 * -1 when the entry has no "sid", the same default as the top-level slot ids.
                 */
                public final long sid;
                /** Slot type. */
                public final int st;
                public final int screenType;
                public final int reqCount;
                public final boolean bf;
                public final boolean bd;
                public final boolean fullScene;
                public final int retryCount;
                public final int retryCount06;
                public final long retryDelayTime;
                public final int cacheSize;
                public final int fetchCount;
                public final int vivoMultiCacheSize;
                public final double feedRewardMultiple;
                public final double noRwdCacheCpm;
                public final double removeErrorFeedProbability;
                public final int feedStyle;
                public final boolean bdr;
                public final double avgCpm;
                public final int lowestCpm;
                public final List<So> so;
                public final List<Bso> bso;
                public final List<Bso> bsoNew;
                public final List<Bso> dso;
                /** Moving layers, merged into the waterfall by WaterfallOffsets. */
                public final List<So> mso;
                public final List<FdWf> fdWf;

                /**
                 * Several fields are read from keys that differ from their names: rc for
                 * feedRewardMultiple, remove_error_feed_p for removeErrorFeedProbability,
                 * retry_count_06 for retryCount06 and fdwf for fdWf.
                 */
                Wf(JSONObject json) {
                    sid = json.optLong("sid", -1);
                    st = json.optInt("st");
                    screenType = json.optInt("screen_type");
                    reqCount = json.optInt("req_count");
                    bf = json.optBoolean("bf");
                    bd = json.optBoolean("bd");
                    fullScene = json.optBoolean("full_scene");
                    retryCount = json.optInt("retry_count");
                    retryCount06 = json.optInt("retry_count_06");
                    retryDelayTime = json.optLong("retry_delay_time");
                    cacheSize = json.optInt("cache_size");
                    fetchCount = json.optInt("fetch_count");
                    vivoMultiCacheSize = json.optInt("vivo_multi_cache_size");
                    // The multiple falls back to 0, not 1, when "rc" is missing.
                    feedRewardMultiple = json.optDouble("rc", 0);
                    noRwdCacheCpm = json.optDouble("no_rwd_cache_cpm", 0);
                    removeErrorFeedProbability = json.optDouble("remove_error_feed_p", 0);
                    feedStyle = json.optInt("feed_style");
                    bdr = json.optBoolean("bdr");
                    avgCpm = json.optDouble("avg_cpm", 0);
                    lowestCpm = json.optInt("lowest_cpm");
                    // so and mso share the So type, while bso, bso_new and dso all share Bso. Each
                    // list is empty when its key is missing.
                    so = soList(json, "so");
                    bso = bsoList(json, "bso");
                    bsoNew = bsoList(json, "bso_new");
                    dso = bsoList(json, "dso");
                    mso = soList(json, "mso");
                    // fdwf entries that are not objects are skipped; each one left gets an Fder,
                    // even when it has no "fder" key.
                    List<FdWf> fd = new ArrayList<>();
                    for (JSONObject o : objects(json, "fdwf")) {
                        fd.add(new FdWf(o));
                    }
                    fdWf = Collections.unmodifiableList(fd);
                }

                private static List<So> soList(JSONObject json, String key) {
                    List<So> list = new ArrayList<>();
                    for (JSONObject o : objects(json, key)) {
                        list.add(new So(o));
                    }
                    return Collections.unmodifiableList(list);
                }

                private static List<Bso> bsoList(JSONObject json, String key) {
                    List<Bso> list = new ArrayList<>();
                    for (JSONObject o : objects(json, key)) {
                        list.add(new Bso(o));
                    }
                    return Collections.unmodifiableList(list);
                }

                /** A waterfall layer: one source's unit at a price. */
                public static class So {
                    /**
                     * Prices stay text as sent, so callers parse cpm themselves.
                     */
                    private final String id;
                    private final String si;
                    private final String pi;
                    private final String cpm;
                    private final String rpm;
                    private final int pos;
                    private final long vt;
                    private final String vat;
                    private final int st;
                    private final int wt;

                    /**
                     * Public, unlike the other nested constructors, so a layer can also be built
                     * from JSON outside this package.
                     */
                    public So(JSONObject json) {
                        id = json.optString("id");
                        si = json.optString("si");
                        pi = json.optString("pi");
                        // Falls back to "0" instead of "", so parsing a missing price as a number
                        // yields 0 rather than failing; rpm has no such fallback and reads "" when
                        // missing.
                        cpm = json.optString("cpm", "0");
                        rpm = json.optString("rpm");
                        pos = json.optInt("pos");
                        vt = json.optLong("vt");
                        vat = json.optString("vat");
                        st = json.optInt("st");
                        // Falls back to 1 rather than 0, so a layer sent without "wt" still counts
                        // with weight 1.
                        wt = json.optInt("wt", 1);
                    }

                    public String getId() {
                        return id;
                    }

                    public String getSi() {
                        return si;
                    }

                    public String getPi() {
                        return pi;
                    }

                    public String getCpm() {
                        return cpm;
                    }

                    public String getRpm() {
                        return rpm;
                    }

                    public int getPos() {
                        return pos;
                    }

                    public long getVt() {
                        return vt;
                    }

                    public String getVat() {
                        return vat;
                    }

                    public int getSt() {
                        return st;
                    }

                    /** Share of a non-waterfall slot's traffic (default 1). */
                    public int getWt() {
                        return wt;
                    }

                    @Override
                    public String toString() {
                        return id + ":" + si + "@" + cpm;
                    }
                }

                /** A third-party bidding source. */
                public static class Bso {
                    /**
                     * Carries the same fields as So minus pi, rpm, pos, st and wt; cpm falls back
                     * to "0" just as in So.
                     */
                    private final String id;
                    private final String si;
                    private final long vt;
                    private final String vat;
                    private final String cpm;

                    Bso(JSONObject json) {
                        id = json.optString("id");
                        si = json.optString("si");
                        vt = json.optLong("vt");
                        vat = json.optString("vat");
                        cpm = json.optString("cpm", "0");
                    }

                    public String getId() {
                        return id;
                    }

                    public String getSi() {
                        return si;
                    }

                    public long getVt() {
                        return vt;
                    }

                    public String getVat() {
                        return vat;
                    }

                    public String getCpm() {
                        return cpm;
                    }
                }

                /** Feed waterfall cut config of one source, with the errors that mark its units. */
                public static class FdWf {
                    public final String id;
                    public final Fder fder;

                    FdWf(JSONObject json) {
                        id = json.optString("id");
                        // Never null: without "fder" it is built from an empty object, so both
                        // error lists come out empty.
                        fder = new Fder(obj(json, "fder"));
                    }

                    public static class Fder {
                        /**
                         * Error codes and messages are kept as strings, with numeric codes turned
                         * into text by strings().
                         */
                        private final List<String> er_cd;
                        private final List<String> er_msg;

                        Fder(JSONObject json) {
                            er_cd = strings(json, "er_cd");
                            er_msg = strings(json, "er_msg");
                        }

                        public List<String> getEr_cd() {
                            return er_cd;
                        }

                        public List<String> getEr_msg() {
                            return er_msg;
                        }
                    }
                }
            }

            /** Bidding request control: a random re-bid countdown for slot sid. */
            public static class Brc {
                private final int brt;
                private final long sid;
                private final int bbt;
                private final int bst;
                private final int bmc;

                Brc(JSONObject json) {
                    brt = json.optInt("brt");
                    // sid falls back to -1 like the other slot ids, while the four counters fall
                    // back to 0.
                    sid = json.optLong("sid", -1);
                    bbt = json.optInt("bbt");
                    bst = json.optInt("bst");
                    bmc = json.optInt("bmc");
                }

                public int getBrt() {
                    return brt;
                }

                public long getSid() {
                    return sid;
                }

                public int getBbt() {
                    return bbt;
                }

                public int getBst() {
                    return bst;
                }

                public int getBmc() {
                    return bmc;
                }
            }

            /** Bid-data report coefficients of one source (id). */
            public static class Bdr {
                public final String id;
                private final List<Bxs> bxs;
                private final double swe;

                /**
                 * swe falls back to 0; bxs keeps the bands in array order and is empty when "bxs"
                 * is missing.
                 */
                Bdr(JSONObject json) {
                    id = json.optString("id");
                    swe = json.optDouble("swe", 0);
                    List<Bxs> list = new ArrayList<>();
                    for (JSONObject o : objects(json, "bxs")) {
                        list.add(new Bxs(o));
                    }
                    bxs = Collections.unmodifiableList(list);
                }

                public List<Bxs> getBxs() {
                    return bxs;
                }

                public double getSwe() {
                    return swe;
                }

                /** One cpm band [mincpm, maxcpm), maxcpm 0 meaning open-ended. */
                public static class Bxs {
                    private final double mincpm;
                    private final double maxcpm;
                    private final double xs;
                    private final double fxs;

                    /**
                     * All four values fall back to 0, so a band sent as {} covers every cpm from 0
                     * upward with both coefficients 0.
                     */
                    Bxs(JSONObject json) {
                        mincpm = json.optDouble("mincpm", 0);
                        maxcpm = json.optDouble("maxcpm", 0);
                        xs = json.optDouble("xs", 0);
                        fxs = json.optDouble("fxs", 0);
                    }

                    public double getMincpm() {
                        return mincpm;
                    }

                    public double getMaxcpm() {
                        return maxcpm;
                    }

                    public double getXs() {
                        return xs;
                    }

                    public double getFxs() {
                        return fxs;
                    }
                }
            }

            /** Replacement chain for unit id (id). */
            public static class DropReplaceID {
                public final String id;
                private final int dpCnt;
                private final List<String> sil;
                private final String si;

                /**
                 * The key "dpCnt" is camel-cased, unlike most keys in this config. sil is empty
                 * when missing and keeps its array order.
                 */
                DropReplaceID(JSONObject json) {
                    id = json.optString("id");
                    dpCnt = json.optInt("dpCnt");
                    sil = strings(json, "sil");
                    si = json.optString("si");
                }

                public int getDpCnt() {
                    return dpCnt;
                }

                public List<String> getSil() {
                    return sil;
                }

                public String getSi() {
                    return si;
                }
            }

            /** Error report rule of one source (id). */
            public static class Ermr {
                public final String id;
                private final List<String> er_cd;
                private final List<String> er_ms;

                Ermr(JSONObject json) {
                    id = json.optString("id");
                    // Reads "er_ms", not the "er_msg" key that FdWf.Fder uses for its messages.
                    er_cd = strings(json, "er_cd");
                    er_ms = strings(json, "er_ms");
                }

                public List<String> getEr_cd() {
                    return er_cd;
                }

                public List<String> getEr_ms() {
                    return er_ms;
                }
            }

            /** A source whose layers move, with its retry cap. */
            public static class MovingList {
                private final String id;
                private final int rty;
                private final boolean ismove;

                /**
                 * A missing "rty" gives 0 and a missing "ismove" gives false, so such an entry is
                 * read as not moving.
                 */
                MovingList(JSONObject json) {
                    id = json.optString("id");
                    rty = json.optInt("rty");
                    ismove = json.optBoolean("ismove");
                }

                public String getId() {
                    return id;
                }

                public int getRty() {
                    return rty;
                }

                public boolean isIsmove() {
                    return ismove;
                }
            }
        }
    }
}
