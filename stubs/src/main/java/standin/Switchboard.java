/*
 * Stand-in, not part of any ad network's SDK: the switchboard that every stand-in ad SDK under
 * stubs/ answers from. A test or the example sets, per network, whether a load fills or fails
 * (with a code and message), the eCPM it reports and what a show does; a network that nobody set
 * answers no-fill. Win/loss notices, reports, installs and tt's requests are recorded here for a
 * test to read.
 *
 * Network keys are the SDK's own source names: tt (CSJ), gm (GroMore), gdt, ks, ssp (Baidu),
 * smb (Sigmob), vv (vivo), op (OPPO), tpo (TopOn), noah, mep (PTG), wbl.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Switchboard {

    /** What one network answers. */
    public static final class Net {
        public boolean fill;
        public int errorCode = 20001;
        public String errorMessage = "no fill";
        /** eCPM in fen (1/100 yuan), as the networks report it. */
        public int ecpm;
        /** A show grants the reward (reward and full-screen formats). */
        public boolean reward = true;
        /** A show also clicks the ad once. */
        public boolean click;
        /** A show plays to the end (video complete) before it closes. */
        public boolean complete = true;
        /** Apps the network downloaded and has not installed yet (package names). */
        public final List<String> downloaded = new ArrayList<>();

        public Net fill(int ecpm) {
            this.fill = true;
            this.ecpm = ecpm;
            return this;
        }

        public Net fail(int code, String message) {
            this.fill = false;
            this.errorCode = code;
            this.errorMessage = message;
            return this;
        }
    }

    private static final Map<String, Net> NETS = new ConcurrentHashMap<>();
    private static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    private Switchboard() {
    }

    /** Sets (and returns, for chaining) a fresh answer for the network. */
    public static Net set(String network) {
        Net net = new Net();
        NETS.put(network, net);
        return net;
    }

    /** The network's answer; no-fill when nobody set it. */
    public static Net get(String network) {
        Net net = NETS.get(network);
        return net != null ? net : new Net();
    }

    public static void reset() {
        NETS.clear();
        EVENTS.clear();
    }

    /** Records what a stand-in was told, as "network:event detail". */
    public static void record(String network, String event) {
        EVENTS.add(network + ":" + event);
    }

    public static List<String> events() {
        return new ArrayList<>(EVENTS);
    }

    /** Answers on the main looper, as the real SDKs do. */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
