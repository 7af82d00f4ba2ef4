/*
 * Process-wide holder of the VPN status and the last traffic counters, all kept in static fields
 * behind the single INSTANCE. Each status change, and each traffic update while connected, pushes
 * a fresh snapshot map to the one registered listener. Counters are zeroed whenever the status
 * becomes anything other than CONNECTED.
 */
package cc.galvefen.free.jp.galvefen.vpn;

import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;
import java.util.Map;

public final class VpnStatusManager {
    public static final VpnStatusManager INSTANCE = new VpnStatusManager();
    private static Function1 listener;
    /**
     * The status starts as DISCONNECTED with both counters at zero.
     */
    private static Status status = Status.DISCONNECTED;
    private static long uplink;
    private static long downlink;

    public enum Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        ERROR;

        private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

        public static kotlin.enums.EnumEntries getEntries() {
            return entries;
        }
    }

    private VpnStatusManager() {
    }

    private final void resetTraffic() {
        uplink = 0L;
        downlink = 0L;
    }

    public final Function1 getListener() {
        return listener;
    }

    public final Status getStatus() {
        return status;
    }

    /**
     * Produces the snapshot sent to the listener. For example, CONNECTED with uplink 10 and
     * downlink 20 gives status "connected", isConnected true, uplink 10 and downlink 20.
     */
    public final Map<String, Object> getStatusMap() {
        // Locale.ROOT keeps the lowercased name independent of the device locale.
        String lowerCase = status.name().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return MapsKt.mapOf(new kotlin.Pair("status", lowerCase), new kotlin.Pair("isConnected", Boolean.valueOf(status == Status.CONNECTED)), new kotlin.Pair("uplink", Long.valueOf(uplink)), new kotlin.Pair("downlink", Long.valueOf(downlink)));
    }

    /**
     * This method can only set CONNECTED or DISCONNECTED; any other state has to go through
     * setStatus.
     */
    public final void setConnected(boolean connected) {
        status = connected ? Status.CONNECTED : Status.DISCONNECTED;
        if (!connected) {
            resetTraffic();
        }
        Function1 currentListener = listener;
        if (currentListener != null) {
            currentListener.invoke(INSTANCE.getStatusMap());
        }
    }

    /**
     * Only one listener is kept; a new one replaces the old, and null stops notifications.
     */
    public final void setListener(Function1 newListener) {
        listener = newListener;
    }

    public final void setStatus(Status newStatus) {
        Intrinsics.checkNotNullParameter(newStatus, "newStatus");
        status = newStatus;
        // Moving to CONNECTING, DISCONNECTING, ERROR or DISCONNECTED zeroes the counters, while
        // setting CONNECTED again keeps the current values.
        if (newStatus != Status.CONNECTED) {
            resetTraffic();
        }
        Function1 currentListener = listener;
        if (currentListener != null) {
            currentListener.invoke(INSTANCE.getStatusMap());
        }
    }

    public final void setTraffic(long newUplink, long newDownlink) {
        // Updates are dropped silently unless the status is CONNECTED, and no notification is sent
        // for them.
        if (status == Status.CONNECTED) {
            uplink = newUplink;
            downlink = newDownlink;
            Function1 currentListener = listener;
            if (currentListener != null) {
                currentListener.invoke(INSTANCE.getStatusMap());
            }
        }
    }
}
