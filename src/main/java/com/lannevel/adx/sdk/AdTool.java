package com.lannevel.adx.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.lannevel.adx.sdk.base.HttpHelper;
import com.lannevel.adx.sdk.sls.SlsConfigManager;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.adx.sdk.tracker.report.util.SharedPreferencesHelper;
import com.lannevel.adx.sdk.utils.DeviceEnvUtils;
import com.lannevel.stat.boxtracker.util.UuidGenerator;

/**
 * The ADX core: the host's settings, the cloud config (through getAdxManager) and the SLS token
 * refresh. Built with Builder and started once with initialize; getAdTool is null before that.
 */
public class AdTool {

    private static final String KEY_DEVICE_ID = "adx_device_id";

    private static volatile AdTool adTool;
    private static volatile long lastLoadAdSlotConfigTime;

    private final Context context;
    private final String baseUrl;
    final String channel;
    private final String deviceId;
    private final String oaid;
    private final boolean debug;
    private final boolean supportMultiProcess;
    private final ReportEngine reportEngine;
    private final UnionCustomController unionCustomController;
    private final LiquidAdManager adxManager = new LiquidAdManager();
    private volatile SlsConfigManager.SlsConfigCallback slsConfigCallback;

    private AdTool(Builder builder) {
        context = builder.context == null ? null
                : builder.context.getApplicationContext() != null ? builder.context.getApplicationContext() : builder.context;
        baseUrl = builder.baseUrl;
        channel = builder.channel;
        deviceId = builder.deviceId;
        oaid = builder.oaid;
        debug = builder.debug;
        supportMultiProcess = builder.supportMultiProcess;
        reportEngine = builder.reportEngine;
        unionCustomController = builder.unionCustomController;
    }

    /**
     * Makes tool the SDK's instance and loads the cloud config from its base URL; the listener
     * is told the outcome on the main thread.
     */
    public static void initialize(AdTool tool, ConfigBackListener listener) {
        adTool = tool;
        BLogger.setDebug(tool.debug);
        HttpHelper.getInstance().setBaseUrl(tool.baseUrl);
        DeviceEnvUtils.checkEnv(tool.context);
        tool.adxManager.uploadConfig(listener);
    }

    public static AdTool getAdTool() {
        return adTool;
    }

    /** When the cloud config last arrived, in ms; 0 before the first. */
    public static long getLastLoadAdSlotConfigTime() {
        return lastLoadAdSlotConfigTime;
    }

    static void setLastLoadAdSlotConfigTime(long time) {
        lastLoadAdSlotConfigTime = time;
    }

    public LiquidAdManager getAdxManager() {
        return adxManager;
    }

    public Context getContext() {
        return context;
    }

    /** The host's device id; without one, an id generated once and kept on the device. */
    public String getDeviceId() {
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(context);
        String id = prefs.getString(KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UuidGenerator.generateId();
            prefs.putString(KEY_DEVICE_ID, id);
        }
        return id;
    }

    public String getChannel() {
        return channel == null ? "" : channel;
    }

    public String getOaid() {
        return oaid == null ? "" : oaid;
    }

    public ReportEngine getReportEngine() {
        return reportEngine;
    }

    public UnionCustomController getUnionCustomController() {
        return unionCustomController;
    }

    /** Reloads the cloud config. */
    public void loadAdSlotConfig() {
        adxManager.uploadConfig(null);
    }

    /** The tracker's receiver of new SLS credentials, used by refreshSLSToken. */
    public void setSlsConfigCallback(SlsConfigManager.SlsConfigCallback callback) {
        slsConfigCallback = callback;
    }

    /** Requests new SLS credentials; they go to the callback set with setSlsConfigCallback. */
    public void refreshSLSToken(Context context) {
        SlsConfigManager.requestSlsConfig(context, slsConfigCallback);
    }

    public static class Builder {
        private Context context;
        private String baseUrl;
        private String channel;
        private String deviceId;
        private String oaid;
        private boolean debug;
        private boolean supportMultiProcess;
        private ReportEngine reportEngine;
        private UnionCustomController unionCustomController;

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /** The ADX server's base URL, e.g. "https://adx.example.com/api". */
        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setReportEngine(ReportEngine reportEngine) {
            this.reportEngine = reportEngine;
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            this.supportMultiProcess = supportMultiProcess;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setOaid(String oaid) {
            this.oaid = oaid;
            return this;
        }

        public Builder setUnionCustomController(UnionCustomController unionCustomController) {
            this.unionCustomController = unionCustomController;
            return this;
        }

        public AdTool build() {
            return new AdTool(this);
        }
    }
}
