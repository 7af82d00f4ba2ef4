package cc.galvefen.free.jp.galvefen.vpn;

import collect.MapFactory;

import functions.Callback;

import intrinsics.NullChecks;

import java.util.Locale;
import java.util.Map;

/**
 * Status and traffic are process-wide statics shared by every caller of INSTANCE.
 */
public final class VpnStatusManager {
    public static final VpnStatusManager INSTANCE = new VpnStatusManager();
    private static Callback listener;
    private static Status status = Status.DISCONNECTED;
    private static long uplink;
    private static long downlink;

    public enum Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        ERROR;

        /**
         * Cached once, so getEntries returns the same list on every call.
         */
        private static final enums.EntryList entries = support.RuntimeSupport.enumEntries(values());

        public static enums.EntryList getEntries() {
            return entries;
        }
    }

    private VpnStatusManager() {
    }

    private final void resetTraffic() {
        uplink = 0L;
        downlink = 0L;
    }

    public final Callback getListener() {
        return listener;
    }

    public final Status getStatus() {
        return status;
    }

    /**
     * For example, while connected: status "connected", isConnected true, and the current uplink
     * and downlink. A new map is built on each call.
     */
    public final Map<String, Object> getStatusMap() {
        // ROOT keeps this locale-independent. Under a Turkish locale, "I" would lower to a dotless
        // i.
        String lowerCase = status.name().toLowerCase(Locale.ROOT);
        NullChecks.requireValue(lowerCase, "toLowerCase(...)");
        return MapFactory.mapOf(new core.ValuePair("status", lowerCase), new core.ValuePair("isConnected", Boolean.valueOf(status == Status.CONNECTED)), new core.ValuePair("uplink", Long.valueOf(uplink)), new core.ValuePair("downlink", Long.valueOf(downlink)));
    }

    /**
     * Can only yield CONNECTED or DISCONNECTED, never the other states.
     */
    public final void setConnected(boolean connected) {
        status = connected ? Status.CONNECTED : Status.DISCONNECTED;
        if (!connected) {
            resetTraffic();
        }
        // The listener is read once into a local, so a concurrent setListener(null) can't null it
        // between the check and the call.
        Callback currentListener = listener;
        if (currentListener != null) {
            currentListener.call(INSTANCE.getStatusMap());
        }
    }

    public final void setListener(Callback newListener) {
        listener = newListener;
    }

    public final void setStatus(Status newStatus) {
        NullChecks.requireParameter(newStatus, "newStatus");
        status = newStatus;
        // Leaving CONNECTED always zeroes the counters, so they are non-zero only while connected.
        if (newStatus != Status.CONNECTED) {
            resetTraffic();
        }
        Callback currentListener = listener;
        if (currentListener != null) {
            currentListener.call(INSTANCE.getStatusMap());
        }
    }

    public final void setTraffic(long newUplink, long newDownlink) {
        // Updates are dropped unless CONNECTED, so late traffic can't refill counters after a
        // disconnect.
        if (status == Status.CONNECTED) {
            uplink = newUplink;
            downlink = newDownlink;
            Callback currentListener = listener;
            if (currentListener != null) {
                currentListener.call(INSTANCE.getStatusMap());
            }
        }
    }
}
