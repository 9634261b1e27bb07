/*
 * Tests install reporting for an app that comes from a clicked ad. The test starts the SDK with a
 * ReportEngine that records install events, reports a click on a tt ad for a package, and installs
 * that package in the shadow package manager. The lifecycle check and a package-added broadcast
 * then both see the same install, and the test expects one ad_installed report for it. A broadcast
 * for a package nobody clicked gives only the installed callback.
 */
package com.lannevel.union.sdk.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.lannevel.adx.sdk.ReportEngine;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.ui.SdkTestSupport;
import com.lannevel.union.sdk.utils.InstallDetectionHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AdxServer;

/** A clicked ad's install is reported once, whether the lifecycle check or the broadcast sees it first. */
@RunWith(RobolectricTestRunner.class)
public class InstalledReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList lets the report engine add entries from another thread while the test
     * reads the list.
     */
    private final List<String> reported = new CopyOnWriteArrayList<>();
    private AdxServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends the package-added broadcast and idles, so the receiver has handled it before the next
     * step.
     */
    private void added(String packageName) {
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        SdkTestSupport.idle();
    }

    @Test
    public void aClickedAdsInstallIsReportedOnce() throws Exception {
        server = SdkTestSupport.startSdk(AdxServer.sampleConfig(), new ReportEngine() {
            @Override
            public void onEvent(String eventName, Map<String, String> params) {
                // Keeps ad_install events and installed_callback; "install_sr" is null on the
                // callback, as the expected list shows.
                if (eventName.startsWith("ad_install") || eventName.equals("installed_callback")) {
                    reported.add(eventName + " " + params.get("download_pkg_name") + " " + params.get("install_sr"));
                }
            }
        }, null);
        // The click is reported before the package exists, so the install is pending when the
        // check runs.
        UnionAdInfo clicked = new UnionAdInfo(2000, "tt-rw-2000-1");
        clicked.setSource("tt");
        clicked.setPackageName("com.example.game");
        AdEventReporter.reportAdClick(clicked);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        // Installing in the shadow package manager makes the package look present to the lifecycle
        // check.
        shadowOf(app.getPackageManager()).installPackage(info);

        // The lifecycle check finds it first; no network claims the click, so it is a market install.
        new InstallDetectionHelper(app).checkPendingInstalls();
        // The broadcast comes after the check has reported the install, so it adds only the
        // callback and no second ad_installed.
        added("com.example.game");
        // A package nobody clicked only gets the callback.
        added("com.example.other");

        // "0" is the install source for a market install, and the callback entries carry no
        // source.
        assertEquals("[ad_installed com.example.game 0, installed_callback com.example.game null,"
                + " installed_callback com.example.other null]", reported.toString());
    }
}
