package com.lannevel.union.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannevel.adx.sdk.InstallCallbackListener;
import com.lannevel.adx.sdk.ReportEngine;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.utils.DownloadUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AdxServer;
import standin.Switchboard;

/**
 * Job 15: an app a network downloaded is handed to the host, which prompts for it (one prompt at a
 * time); the prompt installs it through that network, silences further prompts for a while, and
 * the install broadcast is tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallPromptManagerTest {

    private static final String GAME = "com.example.game";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private AdxServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadedAppIsPromptedInstalledAndTracked() throws Exception {
        server = SdkTestSupport.startSdk(AdxServer.sampleConfig(), new ReportEngine() {
            @Override
            public void onEvent(String eventName, Map<String, String> params) {
                if ("installed_callback".equals(eventName)) {
                    calls.add(eventName + " " + params.get("download_pkg_name"));
                }
            }
        }, new InstallCallbackListener() {
            @Override
            public void onAdEvent(int type, String source, HashMap<String, String> info) {
                // The host's part: prompt for the downloaded app.
                calls.add(type + " " + source);
                InstallPromptManager.getInstance().showPrompt(info.get("package_name"), info);
            }
        });
        Switchboard.set("gdt").downloaded.add(GAME);
        // The downloads are listed when an activity comes to the front, and handed on after the
        // config's installed_status_time.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SdkTestSupport.idleUntil(() -> !calls.isEmpty());
        assertEquals("[101 gdt]", calls.toString());

        // A prompt for another app waits its turn; one without a package is no prompt.
        HashMap<String, String> other = new HashMap<>();
        other.put("app_name", "Other");
        InstallPromptManager.getInstance().showPrompt("com.example.other", other);
        InstallPromptManager.getInstance().showPrompt("", other);
        SdkTestSupport.idle();
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        TextView title = decor.findViewById(R.id.union_uninstall_title);
        assertEquals("点击安装app " + GAME + "App，开启赚钱加速", title.getText().toString());

        decor.findViewById(R.id.union_uninstall_button).performClick();
        assertTrue(Switchboard.events().contains("gdt:install " + GAME));
        assertNull(decor.findViewById(R.id.union_uninstall_title));
        assertNull(DownloadUtils.getUninstallInfo(GAME));
        // After an answer, neither kind of prompt shows for a while.
        InstallPromptManager.getInstance().showQuestionPrompt(new JSONObject().put("package_name", "com.example.q"));
        InstallPromptManager.getInstance().showPrompt("com.example.other", other);
        SdkTestSupport.idle();
        assertNull(decor.findViewById(R.id.union_uninstall_title));

        PackageInfo installed = new PackageInfo();
        installed.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(installed);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        SdkTestSupport.idle();
        assertEquals("[101 gdt, installed_callback " + GAME + "]", calls.toString());
    }
}
