/*
 * Runs the example as a single Robolectric JUnit test started from main, which hands its arguments
 * over through a system property. Host.run reads them back: settings tell Switchboard how each
 * network answers, and names pick the ad types to load. It starts AdxServer, initializes the SDK
 * against the server's base URL and waits for the config callback. It then builds an Activity
 * holding a FrameLayout and loads each named type in turn through UnionAdManager. Every listener
 * is a printing proxy that logs each callback and sets the shared done flag on an ending one.
 * waitDone drives the main looper until that flag is set, so each load starts only after the
 * previous type has ended or timed out.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.ConfigBackListener;
import com.lannevel.adx.sdk.InstallCallbackListener;
import com.lannevel.adx.sdk.ReportEngine;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import standin.AdxServer;
import standin.Switchboard;

/**
 * The example host: starts the ADX stand-in server with the sample config, sets the stand-in networks
 * from its arguments (network=eCPM fills, network=fail answers no-fill), starts the SDK, and in a plain
 * Activity loads and shows each ad type named (splash reward fullscreen interstitial banner feed draw
 * feedlist), printing every callback. Android runs under Robolectric, hence the JUnit runner.
 */
public class ExampleHost {
    /**
     * Arguments are joined with single spaces, so run sees the same tokens: network=eCPM or
     * network=fail pairs, and ad type names in the order they will be loaded.
     */
    public static void main(String[] args) {
        // Robolectric loads the host class anew in its sandbox: the arguments go over as a property.
        System.setProperty("example.ads", String.join(" ", args).trim());
        // JUnitCore runs Host under RobolectricTestRunner, and main blocks here until run returns
        // or fails.
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the test passed, and it is set after every failure's
        // stack trace has been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The SDK and Android calls run inside this test class so that Robolectric supplies the
     * application, the activities and the main looper, emulating API level 35.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Host {
        /**
         * Built only after the config wait, so while it is null waitDone skips the check for
         * started pages.
         */
        private Activity activity;
        /**
         * Root view of the activity: splash and banner ads render into it, and show swaps feed and
         * draw views into it.
         */
        private FrameLayout container;
        /**
         * Set by the printing proxies on an ending callback, and by load for an unknown type;
         * cleared before each load and polled by waitDone.
         */
        private boolean done;
        /**
         * The report lambda passed to init adds one per report event, and run prints the total at
         * the end.
         */
        private int reports;

        @Test
        public void run() throws Exception {
            System.setProperty(AdxServer.KEY_PROPERTY, "example-aes-key1");
            System.setProperty(AdxServer.IV_PROPERTY, "example-aes-iv-1");
            AdxServer server = AdxServer.start(AdxServer.sampleConfig());
            // Tokens are split on runs of whitespace. For example "a=30 b=fail reward" makes
            // network a fill at eCPM 30 and network b answer no fill, then loads one reward ad.
            String[] arguments = System.getProperty("example.ads", "").split("\\s+");
            for (String arg : arguments) {
                // Only tokens with exactly one '=' count as settings, and a value other than fail
                // must parse as an int, or the NumberFormatException fails the test.
                String[] kv = arg.split("=");
                if (kv.length == 2) {
                    if ("fail".equals(kv[1])) {
                        // Every failing network gets the same error: code 40004 with the message
                        // "no fill".
                        Switchboard.set(kv[0]).fail(40004, "no fill");
                    } else {
                        Switchboard.set(kv[0]).fill(Integer.parseInt(kv[1]));
                    }
                }
            }
            // The report lambda only counts events and the install listener only prints. The
            // config listener's then sets done on onConfigLoaded, and onConfigFailed also sets
            // done through printing's list of ending callbacks.
            AdUnionTool.getAdTool().init(RuntimeEnvironment.getApplication(), server.baseUrl(), null, "example-oaid",
                    "example-device", false, "example", (event, params) -> reports++,
                    false, printing(InstallCallbackListener.class, "install", null), true,
                    printing(ConfigBackListener.class, "config", a -> done = true));
            // Blocks until the config has loaded or failed, or until 30 s of looper time have
            // passed, so the loads below see the config's slots and splash timeout.
            waitDone();
            // setup drives the Activity through create, start and resume, so it can host views and
            // start the SDK's pages.
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            container = new FrameLayout(activity);
            activity.setContentView(container);
            UnionAdManager manager = AdUnionTool.getAdTool().getAdManager();
            for (String arg : arguments) {
                // The first loop already used the settings, and empty tokens are skipped, so only
                // ad type names are loaded here.
                if (arg.isEmpty() || arg.contains("=")) {
                    continue;
                }
                System.out.println("== " + arg);
                // Cleared before each load, because the previous type's ending callback left it
                // true and waitDone would otherwise return at once.
                done = false;
                load(manager, arg);
                waitDone();
            }
            System.out.println("report events handed to the host's ReportEngine: " + reports);
            server.stop();
        }

        private void load(UnionAdManager manager, String type) {
            switch (type) {
                case "splash":
                    // The third argument is how long the SDK waits for the networks, in ms: the config's splash_timeout.
                    manager.loadSplashAd(slot(1000), printing(UnionSplashAd.UnionSplashAdListener.class, "splash", a -> {
                        UnionSplashAd ad = (UnionSplashAd) a[0];
                        ad.setInteractionListener(printing(UnionSplashAd.InteractionListener.class, "splash", null));
                        ad.render(container);
                    }), AdTool.getAdTool().getAdxManager().getSplashTimeout());
                    break;
                case "feedlist":
                    // The feed-list page competes for a reward slot once the feed list is preloaded.
                    manager.preloadFeedListWf(0);
                    for (int i = 0; i < 20; i++) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    }
                    // fall through
                case "reward":
                    // Two listeners are passed. The first shows a loaded reward ad in activity;
                    // the second shows a full-screen ad through showFullScreen if the manager
                    // answers with one. Both tag their output with type.
                    manager.loadRewardVideoAd(slot("reward".equals(type) ? 2000 : 2002),
                            printing(UnionRewardVideoAd.UnionRewardVideoAdListener.class, type, a -> {
                                UnionRewardVideoAd ad = (UnionRewardVideoAd) a[0];
                                ad.setUnionRewardAdInteractionListener(printing(UnionRewardVideoAd.UnionRewardAdInteractionListener.class, type, null));
                                ad.showRewardVideoAd(activity);
                            }), printing(UnionFullScreenVideoAd.UnionFullScreenVideoAdListener.class, type, a -> showFullScreen(type, a)));
                    break;
                case "fullscreen":
                    manager.loadFullScreenVideoAd(slot(3000), printing(UnionFullScreenVideoAd.UnionFullScreenVideoAdListener.class, type, a -> showFullScreen(type, a)));
                    break;
                case "interstitial":
                    manager.loadInteractionAd(slot(4000), printing(UnionInteractionAd.UnionInteractionAdListener.class, type, a -> {
                        // The loaded ads arrive as a List and, with an ad count of 1, only the
                        // first is shown; an empty list would throw IndexOutOfBoundsException
                        // here.
                        UnionInteractionAd ad = ((List<UnionInteractionAd>) a[0]).get(0);
                        ad.setInteractionListener(printing(UnionInteractionAd.InteractionListener.class, type, null));
                        ad.render();
                    }));
                    break;
                case "banner":
                    manager.fetchBannerAd(slot(5000), printing(UnionBannerAd.UnionBannerAdListener.class, type, a -> {
                        UnionBannerAd ad = ((List<UnionBannerAd>) a[0]).get(0);
                        ad.setInteractionListener(printing(UnionBannerAd.InteractionListener.class, type, null));
                        ad.render(container);
                    }));
                    break;
                case "feed":
                    manager.loadFeedAd(slot(6000), printing(UnionFeedAd.UnionFeedAdListener.class, type, a -> {
                        UnionFeedAd ad = ((List<UnionFeedAd>) a[0]).get(0);
                        ad.setInteractionListener(printing(UnionFeedAd.InteractionListener.class, type, null));
                        ad.render();
                        // The feed view is placed only after render, and show ignores a null view.
                        show(ad.getFeedAdView());
                    }));
                    break;
                case "draw":
                    manager.loadDrawVideoAd(slot(7000), printing(UnionDrawVideoAd.UnionDrawVideoAdListener.class, type, a -> {
                        UnionDrawVideoAd ad = ((List<UnionDrawVideoAd>) a[0]).get(0);
                        ad.setInteractionListener(printing(UnionDrawVideoAd.InteractionListener.class, type, null));
                        // Besides the interaction listener, the draw ad gets a printing video
                        // listener, whose onVideoAdComplete is one of the ending callbacks.
                        ad.setVideoListener(printing(UnionDrawVideoAd.VideoListener.class, type, null));
                        ad.render();
                        show(ad.getDrawView());
                    }));
                    break;
                default:
                    System.out.println("unknown ad type " + type);
                    // With done already true, waitDone's loop condition fails at once, so it
                    // returns without idling.
                    done = true;
            }
        }

        private void showFullScreen(String type, Object[] args) {
            // args[0] is the loaded full-screen ad, shown in activity with a printing interaction
            // listener so that its close or skip ends the wait.
            UnionFullScreenVideoAd ad = (UnionFullScreenVideoAd) args[0];
            ad.setUnionFullScreenAdInteractionListener(printing(UnionFullScreenVideoAd.UnionFullScreenAdInteractionListener.class, type, null));
            ad.showFullScreenVideoAd(activity);
        }

        private void show(View view) {
            if (view != null) {
                // Only one ad view is kept in container at a time.
                container.removeAllViews();
                container.addView(view);
            }
        }

        private static UnionAdSlot slot(long slotId) {
            // Each ad type uses a fixed slot id (splash 1000, reward 2000, feed-list reward 2002,
            // fullscreen 3000, interstitial 4000, banner 5000, feed 6000, draw 7000) and asks for
            // one ad.
            return new UnionAdSlot.Builder().setSlotId(slotId).setAdCount(1).build();
        }

        /** A listener that prints each callback; onLoad (or the config's end) also runs then. */
        @SuppressWarnings("unchecked")
        private <T> T printing(Class<T> type, String tag, Consumer<Object[]> then) {
            // The proxy implements just the one interface type. Each call is printed with its
            // arguments, may then run then, and may set done.
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    // equals is identity on the proxy, while hashCode and toString are answered by
                    // the Host instance, so they neither print nor end the wait.
                    return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
                }
                // deepToString prints array arguments element by element, and callbacks with no
                // arguments print only their name.
                System.out.println(tag + ": " + method.getName() + (args == null ? "" : " " + Arrays.deepToString(args)));
                String name = method.getName();
                // then runs on any callback whose name starts with onLoad, and on onConfigLoaded,
                // and receives the raw callback arguments.
                if (then != null && (name.startsWith("onLoad") || name.equals("onConfigLoaded"))) {
                    then.accept(args);
                }
                // Because && binds tighter than ||, onAdShow ends the wait only for the feed and
                // banner tags. Every other listed name, and any name containing Close, ends it for
                // any tag.
                if (name.equals("onError") || name.equals("onTimeout") || name.contains("Close") || name.equals("onAdSkip")
                        || name.equals("onAdTimeOver") || name.equals("onConfigFailed") || name.equals("onConfigLoaded")
                        || name.equals("onVideoAdComplete") || name.equals("onAdShow") && (tag.equals("feed") || tag.equals("banner"))) {
                    done = true;
                }
                // A proxy that returns null for a primitive return type throws
                // NullPointerException, so boolean answers false and int and long answer 0;
                // reference types answer null.
                Class<?> r = method.getReturnType();
                if (r == boolean.class) {
                    return Boolean.FALSE;
                }
                return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
            });
        }

        /**
         * Runs the main looper until the current ad type ends (or 30 s of its clock pass), opening each
         * page the SDK starts, as the system would, and leaving it as a user would.
         */
        private void waitDone() throws Exception {
            Activity page = null;
            // 300 steps of 100 ms make the 30 s of looper time, and the loop stops at the first
            // check after done is set.
            for (int i = 0; i < 300 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Only the next started Intent is taken at each step. activity is null during the
                // config wait, so no pages are opened then.
                Intent started = activity == null ? null : shadowOf(activity).getNextStartedActivity();
                if (started != null && started.getComponent() != null) {
                    System.out.println("page: " + started.getComponent().getShortClassName());
                    // The started component is built from its own Intent and set up like a real
                    // launch; a later start replaces page.
                    page = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                }
                // Steps 99, 199 and 299 fall every 10 s of looper time, so an open page is left
                // after about 10 s, and again every 10 s until done.
                if (page != null && i % 100 == 99) {
                    // The user leaves the page after its countdown: back, or the page's own close control.
                    System.out.println("page: close");
                    page.onBackPressed();
                    // Back is tried first, then each named close control that the page's layout
                    // holds; getIdentifier looks the ids up by resource name in the page's
                    // package.
                    for (String close : new String[]{"feed_list_close_btn", "feed_mature_back"}) {
                        View button = page.findViewById(page.getResources().getIdentifier(close, "id", page.getPackageName()));
                        if (button != null) {
                            button.performClick();
                        }
                    }
                }
                // A page counts its countdown in real time.
                Thread.sleep(page != null ? 60 : 5);
            }
            // Reached after the 300th step with no ending callback; run then goes on to the next
            // type anyway.
            if (!done) {
                System.out.println("(no end after 30 s)");
            }
        }
    }
}
