/*
 * Stand-in for the mobile core, the app's native tunnel engine, which can't be had here.
 * It holds only the members that the app calls. It forwards no traffic, so flow and byte
 * counters stay 0: it reads the config that TunnelConfig.build makes and health-probes one path
 * for each wan and each spoke's transport, by a timed TCP connect to that transport's host:port,
 * reporting engine states through the TunnelCallback. Telemetry, the device context and new
 * sessions are written to android.util.Log under the tag "mobile".
 */
package mobile;

import android.util.Log;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Mobile {
    private static final String TAG = "mobile";

    private static final class Path {
        String name, wan, spoke, protocol, host, state = "probing";
        int port, priority, failCount;
        boolean cordoned;
        double rttMs, jitterMs;
    }

    private static final List<Path> paths = new ArrayList<>();
    private static String mode = "";
    private static Thread prober;
    private static TunnelCallback callback;

    private Mobile() {}

    public static synchronized void startTunnel(int fd, String configJson, TunnelCallback cb) throws Exception {
        stopProber();
        JSONObject config = new JSONObject(configJson);
        JSONObject health = config.getJSONObject("health");
        long interval = millis(health.getString("probe_interval"));
        int timeout = (int) millis(health.getString("probe_timeout"));
        int failAfter = health.getInt("fail_after");
        mode = config.getJSONObject("scheduler").getString("policy");
        paths.clear();
        JSONArray wans = config.getJSONArray("wan");
        JSONArray spokes = config.getJSONArray("spoke");
        for (int w = 0; w < wans.length(); w++) {
            for (int s = 0; s < spokes.length(); s++) {
                JSONObject spoke = spokes.getJSONObject(s);
                for (String protocol : new String[] {"masque", "vless"}) {
                    JSONObject transport = spoke.optJSONObject(protocol);
                    if (transport == null) continue;
                    Path p = new Path();
                    p.wan = wans.getJSONObject(w).getString("name");
                    p.spoke = spoke.getString("name");
                    p.protocol = protocol;
                    p.name = p.wan + "/" + p.spoke + "/" + protocol;
                    String server = transport.getString("server");
                    int colon = server.lastIndexOf(':');
                    p.host = server.substring(0, colon).replace("[", "").replace("]", "");
                    p.port = Integer.parseInt(server.substring(colon + 1));
                    p.priority = paths.size();
                    paths.add(p);
                }
            }
        }
        callback = cb;
        cb.onStateChanged(1, "");
        Thread t = new Thread(() -> probeLoop(cb, interval, timeout, failAfter), "mobile-prober");
        prober = t;
        t.start();
    }

    /** Probes every path each interval until stopped; reports Connected, link changes and Error. */
    private static void probeLoop(TunnelCallback cb, long interval, int timeout, int failAfter) {
        int reported = 1;
        while (!Thread.currentThread().isInterrupted()) {
            List<Path> snapshot;
            synchronized (Mobile.class) { snapshot = new ArrayList<>(paths); }
            for (Path p : snapshot) {
                long start = System.nanoTime();
                boolean ok;
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(p.host, p.port), timeout);
                    ok = true;
                } catch (Exception e) {
                    ok = false;
                }
                if (Thread.currentThread().isInterrupted()) return;
                String change = null;
                synchronized (Mobile.class) {
                    if (ok) {
                        double rtt = (System.nanoTime() - start) / 1e6;
                        p.jitterMs = p.failCount == 0 && p.rttMs > 0 ? Math.abs(rtt - p.rttMs) : 0;
                        p.rttMs = rtt;
                        p.failCount = 0;
                        if (!p.state.equals("up")) change = p.state = "up";
                    } else if (++p.failCount >= failAfter && !p.state.equals("down")) {
                        change = p.state = "down";
                    }
                }
                if (change != null) cb.onStateChanged(change.equals("up") ? 4 : 5, p.name);
            }
            boolean anyUp = false, allDown = true;
            synchronized (Mobile.class) {
                for (Path p : paths) {
                    anyUp |= p.state.equals("up");
                    allDown &= p.state.equals("down");
                }
            }
            if (anyUp && reported != 2) cb.onStateChanged(reported = 2, "");
            else if (allDown && reported != 3) cb.onStateChanged(reported = 3, "all paths down");
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Durations come as a number with a unit: "500ms", "5s", "1m". */
    private static long millis(String duration) {
        if (duration.endsWith("ms")) return Long.parseLong(duration.substring(0, duration.length() - 2));
        long n = Long.parseLong(duration.substring(0, duration.length() - 1));
        return duration.endsWith("m") ? n * 60_000 : n * 1000;
    }

    private static void stopProber() {
        if (prober != null) prober.interrupt();
        prober = null;
    }

    public static void stopTunnel() {
        TunnelCallback cb;
        synchronized (Mobile.class) {
            cb = prober == null ? null : callback;
            stopProber();
            paths.clear();
        }
        if (cb != null) cb.onStateChanged(0, "");
    }

    /** The up, uncordoned path with the lowest RTT, or null. */
    private static Path active() {
        Path best = null;
        for (Path p : paths) {
            if (p.state.equals("up") && !p.cordoned && (best == null || p.rttMs < best.rttMs)) best = p;
        }
        return best;
    }

    public static synchronized String getStatus() throws Exception {
        Path active = active();
        return new JSONObject()
                .put("running", prober != null)
                .put("flow_count", 0)
                .put("mode", mode)
                .put("active_path", active == null ? "" : active.name)
                .toString();
    }

    public static synchronized String getPaths() throws Exception {
        Path active = active();
        JSONArray out = new JSONArray();
        for (Path p : paths) {
            out.put(new JSONObject()
                    .put("name", p.name).put("wan", p.wan).put("spoke", p.spoke)
                    .put("protocol", p.protocol).put("state", p.state).put("cordoned", p.cordoned)
                    .put("rtt_ms", p.rttMs).put("jitter_rtt_ms", p.jitterMs)
                    .put("fail_count", p.failCount).put("priority", p.priority)
                    .put("flows", 0).put("active", p == active)
                    .put("bytes_tx", 0L).put("bytes_rx", 0L));
        }
        return out.toString();
    }

    public static synchronized void setPathCordoned(String name, boolean cordoned) {
        for (Path p : paths) {
            if (p.name.equals(name)) {
                p.cordoned = cordoned;
                return;
            }
        }
        throw new IllegalArgumentException("unknown path: " + name);
    }

    public static void logEvent(String severity, String event, String fieldsJson) {
        Log.i(TAG, "event " + severity + " " + event + " " + fieldsJson);
    }

    public static void setDeviceContext(String json) {
        Log.i(TAG, "device_context " + json);
    }

    public static String newSession() {
        String id = UUID.randomUUID().toString();
        Log.i(TAG, "session " + id);
        return id;
    }
}
