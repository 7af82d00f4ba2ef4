/* Stand-in for the tunnel core (libbox), which no registry serves: see README. */
package cc.galvefen.libbox;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core on one config: it opens the tun through the platform, resolves the outbounds' servers
 * through the platform's DNS and counts what the tun carries. It has no outbound of its own, so
 * nothing comes back: only what is read from the tun (uplink) is counted.
 */
public final class BoxService {
    static volatile BoxService running;

    final AtomicLong uplink = new AtomicLong();
    final List<String> logs = new CopyOnWriteArrayList<>();
    private final JSONObject config;
    private final JSONObject tun;
    private final PlatformInterface platform;

    BoxService(String configJson, PlatformInterface platform) throws JSONException {
        this.config = new JSONObject(configJson);
        this.platform = platform;
        JSONArray inbounds = config.optJSONArray("inbounds");
        JSONObject found = null;
        for (int i = 0; inbounds != null && i < inbounds.length() && found == null; i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            found = "tun".equals(inbound.optString("type")) ? inbound : null;
        }
        if (found == null) {
            throw new JSONException("no inbound of type tun");
        }
        tun = found;
    }

    public void start() throws Exception {
        int fd = platform.openTun(new TunOptions(tun));
        log("tun opened, fd " + fd);
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            resolve(outbounds.getJSONObject(i));
        }
        InputStream in = new FileInputStream("/proc/self/fd/" + fd);
        Thread reader = new Thread(() -> count(in), "tun-reader");
        reader.setDaemon(true);
        reader.start();
        running = this;
        log("started");
    }

    private void resolve(JSONObject outbound) throws Exception {
        String server = outbound.optString("server");
        if (server.isEmpty() || server.matches("[0-9.]+|.*:.*")) {
            return;
        }
        String strategy = outbound.optString("domain_strategy");
        String network = strategy.equals("ipv4_only") ? "ip4" : strategy.equals("ipv6_only") ? "ip6" : "ip";
        ExchangeContext ctx = new ExchangeContext();
        platform.localDNSTransport().lookup(ctx, network, server);
        if (ctx.errno != 0 || ctx.rcode != 0) {
            throw new IOException("lookup " + server + ": rcode " + ctx.rcode + ", errno " + ctx.errno);
        }
        if (ctx.addresses == null || ctx.addresses.isEmpty()) {
            throw new UnknownHostException(server);
        }
        log("dns: " + server + " is " + ctx.addresses.replace('\n', ' '));
    }

    private void count(InputStream in) {
        byte[] buffer = new byte[65536];
        try (InputStream tunIn = in) {
            int read;
            while ((read = tunIn.read(buffer)) > 0) {
                uplink.addAndGet(read);
            }
        } catch (IOException e) {
            log("tun read failed: " + e.getMessage());
        }
    }

    private void log(String message) {
        logs.add(message);
    }

    /** Stops the core; the tun reader ends when the app closes the tun. */
    public void close() {
        if (running == this) {
            running = null;
        }
        log("closed");
    }
}
