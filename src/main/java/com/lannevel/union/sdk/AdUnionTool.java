/*
 * Stores the host's init settings in one eagerly created instance and hands config loading to
 * UnionAdLoader. The config callback starts the ad networks and the drop manager, then, unless the
 * host preloads by hand, the reward and feed preloads, and only then passes the result to the
 * host's listener. Activity callbacks and two broadcast receivers are attached once, on the first
 * init. AdSlotManager is the shared per-unit statistics store whose counts reorder waterfalls.
 */
package com.lannevel.union.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.ConfigBackListener;
import com.lannevel.adx.sdk.InstallCallbackListener;
import com.lannevel.adx.sdk.ReportEngine;
import com.lannevel.adx.sdk.UnionCustomController;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.ads.AnythinkAdapter;
import com.lannevel.union.sdk.ads.AppLogHelper;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.GdtInitializer;
import com.lannevel.union.sdk.ads.GromoreAdManager;
import com.lannevel.union.sdk.ads.KsTurboInitializer;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.MepAdHelper;
import com.lannevel.union.sdk.ads.NoahAdManager;
import com.lannevel.union.sdk.ads.OppoAdapter;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.ads.UnionAdLoader;
import com.lannevel.union.sdk.ads.VivoAdHelper;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.cache.AdDropManager;
import com.lannevel.union.sdk.receiver.InstalledReceiver;
import com.lannevel.union.sdk.receiver.WifiReceiver;
import com.lannevel.union.sdk.utils.DownloadUtils;
import com.lannevel.union.sdk.utils.InstallDetectionHelper;
import com.lannevel.union.sdk.utils.UnionActivityUtils;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's start and facade. The host calls init once; when the cloud config arrives, each network
 * whose app id the config holds is started and, unless the host preloads by hand, preloading begins.
 * When the config names GroMore, the video preload is GroMore's: its init starts it once GroMore is
 * ready, even for a host that preloads by hand.
 */
public class AdUnionTool {
    private static final AdUnionTool INSTANCE = new AdUnionTool();

    /** Per-unit statistics, and the waterfall order they give. */
    public final AdSlotManager adSlotManager = new AdSlotManager();

    /**
     * Holds the application context, which registerLifecycle casts to Application.
     */
    private Context context;
    private boolean debug;
    private String channel;
    private UnionCustomController customController;
    private InstallCallbackListener installListener;
    private boolean preloadByManual;
    /**
     * Guards registerLifecycle so that a repeat init call does not attach the callbacks and
     * receivers a second time.
     */
    private boolean started;

    public static AdUnionTool getAdTool() {
        return INSTANCE;
    }

    /**
     * Starts the SDK. listener (may be null) hears how the config load ended, after the networks
     * were started.
     */
    public void init(Context context, String baseUrl, UnionCustomController customController, String oaid,
                     String deviceId, boolean debug, String channel, ReportEngine reportEngine,
                     boolean supportMultiProcess, InstallCallbackListener installListener,
                     boolean preloadByManual, final ConfigBackListener listener) {
        // Settings are overwritten on every init call, so a repeat call changes what later config
        // callbacks and getters see.
        this.context = context.getApplicationContext();
        this.debug = debug;
        this.channel = channel;
        this.customController = customController;
        this.installListener = installListener;
        this.preloadByManual = preloadByManual;
        if (!started) {
            started = true;
            registerLifecycle();
        }
        // Config loading starts on every init call, even when started is already true.
        UnionAdLoader.initialize(this.context, baseUrl, customController, oaid, deviceId, debug, channel,
                reportEngine, supportMultiProcess, new ConfigBackListener() {
                    @Override
                    public void onConfigLoaded() {
                        // Networks are started before any preload, so the preloads find their SDKs
                        // already initialised.
                        initNetworks();
                        AdDropManager.init();
                        // Read through the outer instance when the callback runs, so the value
                        // from the latest init call applies.
                        if (!AdUnionTool.this.preloadByManual) {
                            // GroMore's init preloads once GroMore is ready; a second preload here
                            // would request every unit twice.
                            if (TextUtils.isEmpty(getAppId("gm"))) {
                                AdCacheManager.getInstance().preLoadWfVideoAd(0, null, false);
                            }
                            // The feed-list preload runs whether or not GroMore is configured.
                            AdCacheManager.getInstance().preloadFeedListWf(0);
                        }
                        if (listener != null) {
                            // The host hears of success only after the networks and preloads have
                            // been set in motion.
                            listener.onConfigLoaded();
                        }
                    }

                    @Override
                    public void onConfigFailed(int code, String message) {
                        // On failure no network is started and nothing is preloaded; the host only
                        // receives the code and message.
                        BLogger.e("UAD_LOG", "config load failed %d %s", code, message);
                        if (listener != null) {
                            listener.onConfigFailed(code, message);
                        }
                    }
                });
    }

    private void registerLifecycle() {
        // Requires the stored application context to be an Application instance; otherwise this
        // cast throws.
        Application application = (Application) context;
        application.registerActivityLifecycleCallbacks(UnionActivityUtils.getInstance());
        final InstallDetectionHelper installDetection = new InstallDetectionHelper(context);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Runs on each resume of any activity of the app, so download listeners and
                // pending-install checks follow whichever activity comes to the front.
                DownloadUtils.initDownloadListeners(activity);
                installDetection.checkPendingInstalls();
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: URI, and a filter without this scheme does not match
        // them.
        filter.addDataScheme("package");
        // Both receivers are registered on the application context and are not unregistered here,
        // so they stay for the life of the process.
        context.registerReceiver(new InstalledReceiver(), filter);
        context.registerReceiver(new WifiReceiver(), new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /** Starts each network whose app id the config holds; each init skips an empty id itself. */
    private void initNetworks() {
        // Only the GDT init takes this consent flag, which is the inverse of the config's forbid
        // flag.
        boolean agreePrivacy = !AdTool.getAdTool().getAdxManager().isForbidPerm();
        if (!TextUtils.isEmpty(getAppId("tt"))) {
            ToutiaoAdLoader.init(context, getAppId("tt"), debug, customController);
        }
        if (!TextUtils.isEmpty(getAppId("gm"))) {
            GromoreAdManager.init(context, getAppId("gm"), debug, customController);
        }
        if (!TextUtils.isEmpty(getAppId("gdt"))) {
            GdtAdHelper.init(context, getAppId("gdt"), agreePrivacy);
        }
        if (!TextUtils.isEmpty(getAppId("ks"))) {
            KuaishouAdLoader.init(context, getAppId("ks"), debug);
        }
        if (!TextUtils.isEmpty(getAppId("ssp"))) {
            BaiduAdAdapter.initSdk(context, getAppId("ssp"), debug);
        }
        if (!TextUtils.isEmpty(getAppId("smb"))) {
            SigmobAdapter.init(context, getAppId("smb"), false);
        }
        if (!TextUtils.isEmpty(getAppId("vv"))) {
            VivoAdHelper.initSdk(context, getAppId("vv"), debug);
        }
        if (!TextUtils.isEmpty(getAppId("op"))) {
            OppoAdapter.init(context, getAppId("op"), debug);
        }
        if (!TextUtils.isEmpty(getAppId("noah"))) {
            NoahAdManager.init((Application) context, getAppId("noah"), debug);
        }
        if (!TextUtils.isEmpty(getAppId("tpo"))) {
            AnythinkAdapter.initSdk(context, getAppId("tpo"), debug);
        }
        // These five inits run without an empty check, so each gets "" when the config holds no id
        // for its key.
        MepAdHelper.initSdk(context, getAppId("mep"), debug);
        AppLogHelper.initAppLog(context, getAppId("mea"), false);
        GdtInitializer.init(context, getAppId("txmea"), debug);
        ApplicationInfo info = context.getApplicationInfo();
        // The app label is resolved here from the package manager and passed on together with the
        // channel.
        KsTurboInitializer.init(context, getAppId("ksmea"), String.valueOf(context.getPackageManager().getApplicationLabel(info)), debug, channel);
        MicroRewardFeedAdUtils.initSdk(context, getAppId("adx"));
    }

    public Context getContext() {
        return context;
    }

    /** The network's app id from the cloud config; "" when the config holds none. */
    public String getAppId(String network) {
        AdTool adTool = AdTool.getAdTool();
        // A null AdTool and a missing entry both map to "", so callers can test with
        // TextUtils.isEmpty alone.
        String appId = adTool == null ? null : adTool.getAdxManager().getAppId(network);
        return appId == null ? "" : appId;
    }

    public UnionAdManager getAdManager() {
        // The cache manager is the UnionAdManager that the host loads ads through.
        return AdCacheManager.getInstance();
    }

    public InstallCallbackListener getInstallListener() {
        return installListener;
    }

    public boolean isPreloadByManual() {
        return preloadByManual;
    }

    /** Keeps per-unit statistics; a slot's waterfall puts units that keep failing behind the rest. */
    public static class AdSlotManager {
        /**
         * Keyed by unit id and guarded by the instance lock, since both public methods are
         * synchronized.
         */
        private final Map<String, UnitStat> stats = new HashMap<>();

        static class UnitStat {
            int requests;
            int shows;
            int clicks;
            double ecpmSum;
            /**
             * Reset by any update that carries a show and raised by any update that carries a
             * nonzero error code.
             */
            int errorsSinceShow;
            int lastErrorCode;
            String lastErrorMessage;
        }

        public synchronized void updateAdSlot(String unitId, int reqInc, double ecpm, int clickInc, int showInc,
                                              int errCode, String errMsg, String source) {
            // Updates without a unit id are dropped rather than stored under an empty key.
            if (TextUtils.isEmpty(unitId)) {
                return;
            }
            UnitStat stat = stats.get(unitId);
            // The first update for a unit creates its entry, so all of its counters start from
            // zero.
            if (stat == null) {
                stat = new UnitStat();
                stats.put(unitId, stat);
            }
            stat.requests += reqInc;
            stat.clicks += clickInc;
            stat.shows += showInc;
            // ecpm is summed, not averaged, and no count of ecpm values is kept beside the sum.
            stat.ecpmSum += ecpm;
            // The reset comes before the error check, so an update carrying both a show and an
            // error leaves the count at 1. For example, 3 errors followed by a show with code 0
            // gives 0.
            if (showInc > 0) {
                stat.errorsSinceShow = 0;
            }
            if (errCode != 0) {
                stat.errorsSinceShow++;
                stat.lastErrorCode = errCode;
                stat.lastErrorMessage = errMsg;
            }
            BLogger.d("UAD_LOG", "updateAdSlot %s source=%s shows=%d clicks=%d errors=%d", unitId, source,
                    stat.shows, stat.clicks, stat.errorsSinceShow);
        }

        /** The waterfall in its given order, but units with fewer errors since their last show first. */
        public synchronized List<AdSetting.Data.As.Wf.So> handleWfSoList(long slotId, List<AdSetting.Data.As.Wf.So> list) {
            if (list == null) {
                // A null list is returned as null, so callers must still handle a missing
                // waterfall.
                return null;
            }
            // The sort works on a copy, so the config's own list keeps its order.
            List<AdSetting.Data.As.Wf.So> ordered = new ArrayList<>(list);
            // Collections.sort is stable, so units with equal counts keep their configured order:
            // A with 2 errors and B and C with 0 come out as B, C, A.
            java.util.Collections.sort(ordered, (a, b) -> Integer.compare(errors(a), errors(b)));
            return ordered;
        }

        private int errors(AdSetting.Data.As.Wf.So so) {
            // A null entry, or a unit that was never updated, counts as 0 errors and sorts with
            // the units that have none.
            UnitStat stat = so == null ? null : stats.get(so.getSi());
            return stat == null ? 0 : stat.errorsSinceShow;
        }
    }
}
