/*
 * Decides which of three display stages a feed list view is in and builds the settings for it. The
 * stage comes from a persisted show counter, compared against cold and habit limits from the
 * remote config. Each stage maps to a StageConfig whose timing values are read again on every
 * build, falling back to defaults when a value is non-positive or cannot be read. Resolving a
 * stage neither stores it nor moves the counter; setStage and incrementShowCount do those
 * separately.
 */
package com.lannevel.union.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannevel.adx.sdk.AdTool;

/**
 * 信息流分阶段激励管理器（支持云控）
 */
public final class FeedListStage {

    /**
     * 获取默认刷新时间（从云控中心读取，默认 15 秒）
     */
    private static int getDefaultBrowseSec() {
        // Any failure along the AdTool chain, a null tool included, lands in the catch and gives
        // 15; a configured 0 or negative value also gives 15, while 20 stays 20.
        try {
            int val = AdTool.getAdTool().getAdxManager().getFeedListBrowseSec();
            return val > 0 ? val : 15;
        } catch (Throwable ignored) { }
        return 15;
    }

    /**
     * 获取成熟阶段倒计时（从云控中心读取，未配置时使用默认刷新时间）
     */
    private static int getMatureCountdownSec() {
        try {
            int val = AdTool.getAdTool().getAdxManager().getFeedListMatureCountdown();
            // Falls back to the default browse time, not to a fixed number: with no mature
            // countdown configured and a browse time of 20, the countdown is 20.
            return val > 0 ? val : getDefaultBrowseSec();
        } catch (Throwable ignored) { }
        return getDefaultBrowseSec();
    }

    /**
     * 获取刷新等待时间（从云控中心读取）
     */
    public static int getMatureBrowseSec() {
        try {
            int val = AdTool.getAdTool().getAdxManager().getFeedListMatureBrowseSec();
            return val > 0 ? val : getDefaultBrowseSec();
        } catch (Throwable ignored) { }
        return getDefaultBrowseSec();
    }

    /**
     * 获取刷新等待缩短时间（从云控中心读取，默认 0）
     */
    public static int getMatureReduceSec() {
        try {
            int val = AdTool.getAdTool().getAdxManager().getFeedListMatureReduceSec();
            return val > 0 ? val : 0;
        } catch (Throwable ignored) { }
        return 0;
    }

    // ====== 分阶段枚举 ======
    public enum Stage {
        COLD,    // 冷启
        HABIT,   // 培养
        MATURE   // 成熟
    }

    /**
     * 阶段配置
     */
    public static final class StageConfig {
        public final int type;
        public final int rewardType;     // 领取方式
        public final int browseSec;      // 刷新时间
        public final int skipSec;        // 可跳过时间
        public final int countdownSec;   // 刷新等待时间
        public final boolean skippable;  // 是否可跳过
        public final boolean closable;   // 是否可关闭
        public final String continueText; // 继续浏览文本
        public final String hint;        // 提示文本
        public final String buttonText;  // 按钮文本

        private StageConfig(int type, int rewardType, int browseSec, int skipSec, int countdownSec,
                          boolean skippable, boolean closable, String continueText, String hint, String buttonText) {
            this.type = type;
            this.rewardType = rewardType;
            this.browseSec = browseSec;
            this.skipSec = skipSec;
            this.countdownSec = countdownSec;
            this.skippable = skippable;
            this.closable = closable;
            this.continueText = continueText;
            this.hint = hint;
            this.buttonText = buttonText;
        }
    }

    // ====== 静态缓存 ======
    private static volatile Stage currentStage;

    /**
     * 创建冷启配置：刷新时间使用默认配置
     */
    private static StageConfig createDefaultConfig() {
        // The default browse time goes into both type and countdownSec, while browseSec stays 0
        // and neither skipping nor closing is allowed.
        int defaultBrowseSec = getDefaultBrowseSec();
        return new StageConfig(
                defaultBrowseSec, // type: 云控默认刷新时间
                0,              // rewardType
                0,              // browseSec
                0,              // skipSec
                defaultBrowseSec, // countdownSec: 云控默认刷新时间
                false,          // skippable
                false,          // closable
                "继续浏览",       // continueText
                "马上就好啦",     // hint
                "完成任务"        // buttonText
        );
    }

    /**
     * 创建培养阶段配置：刷新时间使用默认配置
     */
    private static StageConfig createHabitConfig() {
        int defaultBrowseSec = getDefaultBrowseSec();
        return new StageConfig(
                0,              // type
                2,              // rewardType
                defaultBrowseSec, // browseSec: 云控默认刷新时间
                0,              // skipSec
                defaultBrowseSec, // countdownSec: 云控默认刷新时间
                true,           // skippable
                true,           // closable
                "继续浏览",       // continueText
                "",             // hint
                "完成任务"        // buttonText
        );
    }

    /**
     * 创建成熟阶段配置：从云控读取刷新时间
     */
    private static StageConfig createMatureConfig() {
        int matureBrowseSec = getMatureBrowseSec(); // 从云控读取刷新时间
        int matureCountdownSec = getMatureCountdownSec(); // 从云控读取倒计时
        return new StageConfig(
                0,                 // type
                2,                  // rewardType
                matureBrowseSec,  // browseSec: 从云控读取的刷新时间
                1,                  // skipSec
                matureCountdownSec, // countdownSec: 从云控读取的倒计时
                true,               // skippable
                true,               // closable
                "完成任一任务",       // continueText
                "马上就好啦",         // hint
                "完成任务"            // buttonText
        );
    }

    /**
     * 设置当前阶段
     */
    public static void setStage(Stage stage) {
        currentStage = stage;
    }

    /**
     * 获取当前阶段
     */
    public static Stage getStage() {
        return currentStage;
    }

    /**
     * 根据当前曝光次数自动解析阶段
     * [1, cold_max] 为冷启，[cold_max+1, habit_max] 为培养，其余为成熟
     */
    public static Stage resolveStage() {
        // Works on the count the next show would have: with a stored count of 2, the value tested
        // is 3.
        int currentCount = getShowCount();
        int newCount = currentCount + 1;

        int coldMax = 0, habitMax = 0;
        try {
            coldMax = AdTool.getAdTool().getAdxManager().getFeedListColdMax();
            habitMax = AdTool.getAdTool().getAdxManager().getFeedListHabitMax();
        } catch (Throwable ignored) { }

        // 确保合理范围
        if (habitMax < coldMax) {
            // Raising habitMax to coldMax empties the habit band: with coldMax 5 and habitMax 2,
            // shows 1 to 5 are cold and every later show is mature.
            habitMax = coldMax;
        }

        // With coldMax 3 and habitMax 10, next counts 1 to 3 give COLD, 4 to 10 give HABIT and 11
        // onward give MATURE. A coldMax of 0 skips the cold band, and both limits at 0 make every
        // show MATURE.
        if (coldMax > 0 && newCount <= coldMax) {
            return Stage.COLD;
        }

        if (habitMax > 0 && newCount <= habitMax) {
            return Stage.HABIT;
        }

        return Stage.MATURE;
    }

    /**
     * 根据传入的曝光次数解析阶段
     * @param count 曝光次数
     * @param habitMax 曝光次数上限，不超过时直接为成熟阶段
     * @return 对应的阶段
     */
    public static Stage resolveStageByCount(int count, int habitMax) {
        // A count within a positive habitMax goes straight to MATURE. Otherwise the stage comes
        // from the stored counter and the remote limits, and the count argument plays no further
        // part.
        if (habitMax > 0 && count <= habitMax) {
            return Stage.MATURE;
        }
        return resolveStage();
    }

    /**
     * 获取阶段配置
     */
    public static StageConfig getStageConfig(Stage stage) {
        if (stage == null) {
            return createDefaultConfig();
        }
        switch (stage) {
            case COLD:
                return createDefaultConfig();
            case HABIT:
                return createHabitConfig();
            case MATURE:
                return createMatureConfig();
            default:
                return createDefaultConfig();
        }
    }

    /**
     * 获取当前曝光次数
     */
    public static int getShowCount() {
        SharedPreferences sp = getPreferences();
        if (sp == null) {
            return 0;
        }
        // Without preferences the count reads as 0, so resolveStage treats the next show as the
        // first.
        return sp.getInt("feed_list_show_count", 0);
    }

    /**
     * 增加曝光次数
     */
    public static void incrementShowCount() {
        SharedPreferences sp = getPreferences();
        if (sp == null) {
            return;
        }

        int currentCount = sp.getInt("feed_list_show_count", 0);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getShowCount sees the new value right away.
        sp.edit()
          .putInt("feed_list_show_count", currentCount + 1)
          .apply();
    }

    /**
     * 获取 SharedPreferences
     */
    private static SharedPreferences getPreferences() {
        try {
            // A missing AdTool throws into the catch; that and a null context both give null,
            // which the counter methods treat as having no storage.
            Context context = AdTool.getAdTool().getContext();
            if (context == null) {
                return null;
            }
            return context.getSharedPreferences("union_feed_list_stage", Context.MODE_PRIVATE);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
