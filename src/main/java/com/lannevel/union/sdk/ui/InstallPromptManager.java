/*
 * Shows a single bottom-anchored panel over the current activity's decor view in one of two forms:
 * a prompt to install a downloaded package, or a prompt that copies a question to the clipboard
 * and opens an installed app. The public entry points only check their input and post the real
 * work to the main looper, so view building and the shared currentView/showingPackage pair are
 * touched only from posted work. Each path first checks a cooldown stored under
 * "last_dismiss_time" and drops the request if a panel is still live. It then inflates the shared
 * layout, sets texts and click handlers, and adds the panel to the decor. Every click or close
 * writes a fresh timestamp to that key, which blocks both prompt kinds for the next ten minutes,
 * and then removes the panel through dismiss.
 */
package com.lannevel.union.sdk.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.adx.sdk.tracker.report.util.SharedPreferencesHelper;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.utils.DownloadUtils;
import com.lannevel.union.sdk.utils.PkgInstallUtils;
import com.lannevel.union.sdk.utils.UnionActivityUtils;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Callers reach the shared instance through getInstance, and the live-panel state sits in instance
 * fields, so only the instance that added a panel can see or remove it.
 */
public class InstallPromptManager {
    private static volatile InstallPromptManager sInstance;
    /**
     * Bound to the main looper, so work posted by showPrompt and showQuestionPrompt runs on the UI
     * thread whatever thread the caller is on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Shared cooldown: 10 minutes (600000ms)
    private final long PROMPT_COOLDOWN_MS = 10 * 60 * 1000L;

    public InstallPromptManager() {
    }

    public static InstallPromptManager getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // threads that both saw null from each creating an instance. volatile makes the finished
        // object visible to other threads.
        if (sInstance == null) {
            synchronized (InstallPromptManager.class) {
                if (sInstance == null) {
                    sInstance = new InstallPromptManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * currentView and showingPackage are set together when a prompt is added and cleared together
     * in dismiss, or once the activity holding the prompt is finishing or destroyed. While a live
     * prompt is held, every new prompt is dropped.
     */
    private View currentView;
    private String showingPackage;

    /**
     * Looks up the current activity afresh rather than using the panel's own context. With no
     * current activity, or one that is finishing, it returns and keeps both fields set;
     * clearIfOwnerGone resets them later if the panel's own activity has gone. Exceptions are
     * swallowed, so click handlers can call it unconditionally.
     */
    public void dismiss() {
        try {
            Activity activity = UnionActivityUtils.getInstance().getCurrentActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (currentView == null) return;
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.removeView(currentView);
            currentView = null;
            showingPackage = null;
        } catch (Exception e) {
        }
    }

    /**
     * Forgets a panel whose context, the activity it was inflated with, is finishing or destroyed,
     * so a prompt left on a closed screen does not block every later prompt. It only resets the
     * fields and does not call removeView.
     */
    private void clearIfOwnerGone() {
        if (currentView == null) return;
        Context ctx = currentView.getContext();
        if (ctx instanceof Activity && (((Activity) ctx).isFinishing() || ((Activity) ctx).isDestroyed())) {
            currentView = null;
            showingPackage = null;
        }
    }

    /**
     * Rejects an empty package name and a null or empty info map. Everything else runs later on
     * the main thread, so the caller gets no result and failures are only logged.
     */
    public void showPrompt(String packageName, Map<String, String> info) {
        if (TextUtils.isEmpty(packageName) || info == null || info.isEmpty()) return;
        mainHandler.post(() -> doShowPromptByPkg(packageName, info));
    }

    private void doShowPromptByPkg(String packageName, Map<String, String> info) {
        try {
            Activity activity = UnionActivityUtils.getInstance().getCurrentActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            SharedPreferencesHelper mSharedPreferencesHelper = SharedPreferencesHelper.getInstance(activity.getApplicationContext());
            long lastTime = mSharedPreferencesHelper.getLong("last_dismiss_time", 0);
            // Worked example: with the last dismissal at T, a call at T+5 min sees an elapsed
            // 300000 < 600000 and is skipped, while at T+10 min the elapsed 600000 is not below
            // the limit and the prompt shows. A stored 0 means never dismissed and skips the
            // check.
            if (lastTime > 0 && (System.currentTimeMillis() - lastTime) < PROMPT_COOLDOWN_MS) {
                BLogger.d("UAD_INSTALL_LOG", "skip prompt by global cooldown, elapsed=%dms, need=%dms", System.currentTimeMillis() - lastTime, PROMPT_COOLDOWN_MS);
                return;
            }

            // Stale state is dropped first so a panel from a closed activity does not count as
            // live. After that, at most one panel exists, and a second request is discarded rather
            // than queued.
            clearIfOwnerGone();
            if (currentView != null) {
                BLogger.d("UAD_INSTALL_LOG", "already showing for %s, skip new prompt for %s", showingPackage, packageName);
                return;
            }
            dismiss(); // ensure clean state for first-show

            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflating against decor with attachToRoot false gives the root view layout params
            // from decor without attaching it. The panel is added only at the end, after every
            // handler is wired.
            View container = inflater.inflate(R.layout.union_uninstall_prompt, decor, false);

            ImageView imgLogo = container.findViewById(R.id.union_uninstall_app_icon);
            TextView tvTitle = container.findViewById(R.id.union_uninstall_title);
            TextView tvDec = container.findViewById(R.id.union_uninstall_dec);
            TextView tvBtn = container.findViewById(R.id.union_uninstall_button);
            ImageView btnClose = container.findViewById(R.id.uninstall_close_btn);

            final String app_name = getValue(info, "app_name");
            // Falls back to a generic title when app_name is missing, empty or the text "null",
            // since getValue maps all three to null.
            String title = TextUtils.isEmpty(app_name) ? "点击安装应用，开启赚钱加速" : ("点击安装" + app_name + "App，开启赚钱加速");

            if (tvTitle != null) tvTitle.setText(title);

            // Prepare positioning
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
            if (lp == null) lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            int navH = getNavigationBarHeight(activity);
            // The bottom margin equals the navigation bar height, which keeps the panel above the
            // bar. With gravity BOTTOM and MATCH_PARENT width, it spans the foot of the screen.
            lp.bottomMargin = navH;
            lp.gravity = Gravity.BOTTOM;
            container.setLayoutParams(lp);

            final String source = getValue(info, "download_source");
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // true marks a click report; the same call with false reports the show once
                    // the panel is attached.
                    AdEventReporter.reportGuideClickOrShow(info, source, packageName, true);

                    // update snooze
                    SharedPreferencesHelper.getInstance(activity.getApplicationContext()).putLong("last_dismiss_time", System.currentTimeMillis());
                    // 广点通与其他来源分开处理
                    if ("gdt".equals(source)) {
                        // A download_source of "gdt" installs through GdtAdHelper and then clears
                        // its downloaded file there. Any other source, including a missing one,
                        // installs through ToutiaoAdLoader.
                        GdtAdHelper.installApp(packageName);
                        GdtAdHelper.removeDownloadedApk(packageName);
                    } else {
                        ToutiaoAdLoader.installApp(activity.getApplicationContext(), packageName, true);
                    }
                    DownloadUtils.removeUninstallInfo(packageName);
                    dismiss();
                }
            };

            // Title, description, icon and button share one handler, so tapping anywhere except
            // the close icon counts as an install click.
            if (tvBtn != null) tvBtn.setOnClickListener(click);
            if (tvTitle != null) tvTitle.setOnClickListener(click);
            if (tvDec != null) tvDec.setOnClickListener(click);
            if (imgLogo != null) imgLogo.setOnClickListener(click);

            if (btnClose != null) {
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mark snooze
                        SharedPreferencesHelper.getInstance(activity.getApplicationContext()).putLong("last_dismiss_time", System.currentTimeMillis());
                        // Closing starts the cooldown, clears the package record and GdtAdHelper's
                        // downloaded file whatever the source, but installs nothing and reports no
                        // click.
                        DownloadUtils.removeUninstallInfo(packageName);
                        GdtAdHelper.removeDownloadedApk(packageName);
                        dismiss();
                    }
                });
            }
            // The panel is attached before the fields are set and the show is reported, so an
            // exception from addView leaves no live state and sends no show report.
            decor.addView(container, lp);
            currentView = container;
            showingPackage = packageName;
            AdEventReporter.reportGuideClickOrShow(info, source, packageName, false);
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "show error:%s", e.getMessage());
        }
    }

    public void showQuestionPrompt(JSONObject downGuideInfo) {
        if (downGuideInfo == null)
            return;
        // Runs on the main thread later; the posted method checks for null again before reading
        // any fields.
        mainHandler.post(() -> doShowQuestionPrompt(downGuideInfo));
    }

    private void doShowQuestionPrompt(JSONObject downGuideInfo) {
        if (downGuideInfo == null) {
            return;
        }

        try {
            // optString gives an empty string for a missing key, so a missing package_name ends
            // the call at the check below.
            String packageName = downGuideInfo.optString("package_name");
            String appName = downGuideInfo.optString("app_name");
            final String source = downGuideInfo.optString("source");
            if (TextUtils.isEmpty(packageName)) return;

            Activity activity = UnionActivityUtils.getInstance().getCurrentActivity();
            if (activity == null || activity.isFinishing()) return;

            SharedPreferencesHelper mSharedPreferencesHelper = SharedPreferencesHelper.getInstance(activity.getApplicationContext());
            long lastTime = mSharedPreferencesHelper.getLong("last_dismiss_time", 0);
            if (lastTime > 0 && (System.currentTimeMillis() - lastTime) < PROMPT_COOLDOWN_MS) {
                BLogger.d("UAD_INSTALL_LOG", "skip question prompt by global cooldown, elapsed=%dms, need=%dms", System.currentTimeMillis() - lastTime, PROMPT_COOLDOWN_MS);
                return;
            }
            clearIfOwnerGone();
            if (currentView != null) {
                BLogger.d("UAD_INSTALL_LOG", "already showing for %s, skip question prompt for %s", showingPackage, packageName);
                return;
            }

            dismiss();
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            LayoutInflater inflater = LayoutInflater.from(activity);
            View container = inflater.inflate(R.layout.union_uninstall_prompt, decor, false);

            ImageView imgLogo = container.findViewById(R.id.union_uninstall_app_icon);
            TextView tvTitle = container.findViewById(R.id.union_uninstall_title);
            TextView tvDec = container.findViewById(R.id.union_uninstall_dec);
            TextView tvBtn = container.findViewById(R.id.union_uninstall_button);
            ImageView btnClose = container.findViewById(R.id.uninstall_close_btn);

            boolean hasName = !TextUtils.isEmpty(appName);
            if (tvTitle != null) {
                // Two title variants, with and without the app name; the text size is set to 14
                // here, while the install prompt keeps the layout's size.
                String title = hasName ? ("打开" + appName + "去提问,开启赚钱加速") : "去提问,开启赚钱加速";
                tvTitle.setText(title);
                tvTitle.setTextSize(14);
            }
            // Only this prompt replaces the description and button texts; the install prompt
            // leaves the layout's own texts in place.
            if (tvDec != null) tvDec.setText("问题已复制，打开即可粘贴提问");
            if (tvBtn != null) tvBtn.setText("粘贴提问");

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
            if (lp == null) lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            int navH = getNavigationBarHeight(activity);
            lp.bottomMargin = navH;
            lp.gravity = Gravity.BOTTOM;
            container.setLayoutParams(lp);

            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdEventReporter.reportGuideOpenOrShow(downGuideInfo, source, packageName, true);
                    // A random question from the ADX manager's list. With none available it is
                    // null, so copyToClipboard does nothing, but the app is still opened.
                    String question = getRandomQuestionTitle();
                    copyToClipboard(activity.getApplicationContext(), question);
                    SharedPreferencesHelper.getInstance(activity.getApplicationContext()).putLong("last_dismiss_time", System.currentTimeMillis());
                    // The clipboard and cooldown are written before the launch, so the question is
                    // already in place when the other app comes up.
                    PkgInstallUtils.startApp(packageName);
                    dismiss();
                }
            };

            if (tvTitle != null) tvTitle.setOnClickListener(click);
            if (tvDec != null) tvDec.setOnClickListener(click);
            if (tvBtn != null) tvBtn.setOnClickListener(click);
            if (imgLogo != null) imgLogo.setOnClickListener(click);

            if (btnClose != null) {
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //保存消失时间
                        SharedPreferencesHelper.getInstance(activity.getApplicationContext()).putLong("last_dismiss_time", System.currentTimeMillis());
                        dismiss();
                    }
                });
            }

            decor.addView(container, lp);
            currentView = container;
            showingPackage = packageName;
            AdEventReporter.reportGuideOpenOrShow(downGuideInfo, source, packageName, false);
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "show question prompt error:%s", e.getMessage());
        }
    }

    /**
     * Uses the decor view's bottom stable inset when root insets exist, even if that inset is 0.
     * Only when insets are null, as before the view is attached, does it read the platform dimen
     * navigation_bar_height, and it returns 0 if both fail. Throwable is caught so a missing
     * method or resource cannot break the prompt.
     */
    public static int getNavigationBarHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        try {
            Window window = activity.getWindow();
            View decorView = window != null ? window.getDecorView() : null;
            if (decorView != null) {
                WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(decorView);
                if (rootInsets != null) {
                    return rootInsets.getStableInsetBottom();
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            Resources res = activity.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return res.getDimensionPixelSize(resourceId);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private String getRandomQuestionTitle() {
        try {
            List<String> questions = null;
            if (AdTool.getAdTool() != null && AdTool.getAdTool().getAdxManager() != null) {
                questions = AdTool.getAdTool().getAdxManager().getQuestions();
            }
            // A null or empty list yields null rather than throwing from nextInt(0).
            if (questions == null || questions.isEmpty()) return null;
            Random rnd = new Random();
            // With three questions, nextInt(3) picks index 0, 1 or 2 with equal chance. An empty
            // entry is still turned into null.
            String q = questions.get(rnd.nextInt(questions.size()));
            return TextUtils.isEmpty(q) ? null : q;
        } catch (Throwable ignore) {
            return null;
        }
    }

    private void copyToClipboard(Context context, CharSequence text) {
        // A null context or empty text is ignored, which covers a null result from
        // getRandomQuestionTitle.
        if (context == null || TextUtils.isEmpty(text)) return;
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("question", text);
                clipboard.setPrimaryClip(clip);
            }
        } catch (Throwable ignore) {
        }
    }


    /**
     * Collapses absent values, empty strings and the literal "null" in any letter case into one
     * null, so callers test a single case.
     */
    private String getValue(Map<String, String> info, String key) {
        if (info == null) return null;
        String v = info.get(key);
        if (TextUtils.isEmpty(v)) return null;
        if ("null".equalsIgnoreCase(v)) return null;
        return v;
    }
}
