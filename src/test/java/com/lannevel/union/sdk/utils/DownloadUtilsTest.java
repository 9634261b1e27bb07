/*
 * Checks how DownloadUtils keeps downloaded but uninstalled apps and hands an install to a
 * network. The first test adds download entries with timestamps, then checks that installed
 * packages are dropped, that re-adding a package replaces its entry, and that the latest entry
 * goes by timestamp. The second test writes per-network download records straight into
 * SharedPreferences and checks that installApp routes to the network with the newer timestamp.
 * Each test starts the SDK and stops its server afterwards.
 */
package com.lannevel.union.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.lannevel.adx.sdk.tracker.report.util.SharedPreferencesHelper;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.AdxServer;
import standin.Switchboard;

/** Downloads are kept newest first, one per package, until installed; an install goes to the newest. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {

    private static final String GAME = "com.example.game";

    private final Application app = RuntimeEnvironment.getApplication();
    private AdxServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() throws Exception {
        server = SdkTestSupport.startSdk();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager, so DownloadUtils now sees it
        // as installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Only download_timestamp is set; the tests order entries by this value alone.
     */
    private static Map<String, String> download(long timestamp) {
        Map<String, String> info = new HashMap<>();
        info.put("download_timestamp", String.valueOf(timestamp));
        return info;
    }

    @Test
    public void theLatestEntryIsTheNewestDownloadNotYetInstalled() throws Exception {
        start();
        install("com.example.installed");
        // The package is installed before this add, so the lookup below returns null for it.
        DownloadUtils.addUninstallInfo("com.example.installed", download(900));
        DownloadUtils.addUninstallInfo("com.example.a", download(100));
        DownloadUtils.addUninstallInfo("com.example.b", download(300));
        DownloadUtils.addUninstallInfo("com.example.c", download(200));
        // Replaces a's timestamp 100 with 400, which beats b's 300 and c's 200 and makes a the
        // latest.
        DownloadUtils.addUninstallInfo("com.example.a", download(400));
        assertNull(DownloadUtils.getUninstallInfo("com.example.installed"));
        assertEquals("com.example.a", DownloadUtils.getLatestUninstallEntry().getKey());

        // Once a is installed, the latest is b at 300, ahead of c at 200.
        install("com.example.a");
        assertEquals("com.example.b", DownloadUtils.getLatestUninstallEntry().getKey());
        assertNull(DownloadUtils.getUninstallInfo("com.example.a"));
        assertEquals("200", DownloadUtils.getUninstallInfo("com.example.c").get("download_timestamp"));
    }

    @Test
    public void installGoesToTheNetworkThatDownloadedLast() throws Exception {
        start();
        // gdt downloaded at 100 and tt at 200, so tt is the newer one.
        HashMap<String, String> gdt = new HashMap<>(download(100));
        HashMap<String, String> tt = new HashMap<>(download(200));
        tt.put("event_id", "7");
        tt.put("event_token", "token-7");
        // Keys follow network name, "_download_", then the package name, as DownloadUtils reads
        // them.
        SharedPreferencesHelper.getInstance(app).putHashMap("gdt_download_" + GAME, gdt);
        SharedPreferencesHelper.getInstance(app).putHashMap("tt_download_" + GAME, tt);

        DownloadUtils.installApp(app, GAME);
        assertTrue(Switchboard.events().contains("tt:install " + GAME));
    }
}
