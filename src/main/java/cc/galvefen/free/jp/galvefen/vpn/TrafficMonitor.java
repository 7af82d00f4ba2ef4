/*
 * Receives libbox command-client callbacks and forwards each status message's uplink and downlink
 * counters to the onTraffic callback. Log entries that arrive are written to Logcat under the tag
 * "sing-box". start() always calls stop() first, so repeated starts leave at most one client.
 * stop() clears the reference even when disconnect throws. The remaining handler callbacks do
 * nothing apart from null-checking their arguments, except disconnected, which logs its message at
 * debug level.
 */
package cc.galvefen.free.jp.galvefen.vpn;

import core.Outcome;
import kotlin.Unit;

import android.util.Log;

import cc.galvefen.libbox.CommandClient;
import cc.galvefen.libbox.CommandClientHandler;
import cc.galvefen.libbox.CommandClientOptions;
import cc.galvefen.libbox.ConnectionEvents;
import cc.galvefen.libbox.Libbox;
import cc.galvefen.libbox.LogIterator;
import cc.galvefen.libbox.OutboundGroupItemIterator;
import cc.galvefen.libbox.OutboundGroupIterator;
import cc.galvefen.libbox.StatusMessage;
import cc.galvefen.libbox.StringIterator;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TrafficMonitor implements CommandClientHandler {
    private static final Companion Companion = new Companion(null);

    @Deprecated
    public static final String TAG = "TrafficMonitor";
    private CommandClient client;
    /**
     * When true, start() also adds command 0 to the options it subscribes with.
     */
    private final boolean mirrorLogs;
    /**
     * Called from writeStatus with the uplink and downlink values boxed as Long.
     */
    private final Function2 onTraffic;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public TrafficMonitor(boolean mirrorLogs, Function2 onTraffic) {
        Intrinsics.checkNotNullParameter(onTraffic, "onTraffic");
        this.mirrorLogs = mirrorLogs;
        this.onTraffic = onTraffic;
    }

    @Override
    public void clearLogs() {
    }

    @Override
    public void connected() {
    }

    @Override
    public void disconnected(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Log.d(TAG, "status client disconnected: " + message);
    }

    @Override
    public void initializeClashMode(StringIterator modeList, String currentMode) {
        Intrinsics.checkNotNullParameter(modeList, "modeList");
        Intrinsics.checkNotNullParameter(currentMode, "currentMode");
    }

    public final void start() {
        // Tearing down any previous client first means a second start() never leaves an older
        // connection running.
        stop();
        CommandClientOptions commandClientOptions = new CommandClientOptions();
        commandClientOptions.addCommand(1);
        if (this.mirrorLogs) {
            commandClientOptions.addCommand(0);
        }
        // The status interval is passed as the literal 1,000,000,000 every time; it is not
        // configurable.
        commandClientOptions.setStatusInterval(1000000000L);
        CommandClient newCommandClient = Libbox.newCommandClient(this, commandClientOptions);
        // The client is stored before connect() so that stop() can still disconnect it if
        // connect() fails.
        this.client = newCommandClient;
        Object result;
        try {
            newCommandClient.connect();
            result = Unit.INSTANCE;
        } catch (Throwable error) {
            result = kotlin.ResultKt.createFailure(error);
        }
        Throwable failure = Outcome.exceptionOf(result);
        // A connect failure is only logged as a warning and is not rethrown, and the client stays
        // stored until the next stop().
        if (failure != null) {
            Log.w(TAG, "status client connect failed", failure);
        }
    }

    public final void stop() {
        try {
            CommandClient commandClient = this.client;
            if (commandClient != null) {
                commandClient.disconnect();
            }
        } catch (Throwable error) {
            // A failure from disconnect() is wrapped and then dropped, so stop() never throws from
            // here.
            kotlin.ResultKt.createFailure(error);
        }
        // The reference is cleared even after a failed disconnect, so the next start() always
        // builds a fresh client.
        this.client = null;
    }

    @Override
    public void updateClashMode(String newMode) {
        Intrinsics.checkNotNullParameter(newMode, "newMode");
    }

    @Override
    public void writeConnectionEvents(ConnectionEvents connectionEvents) {
        Intrinsics.checkNotNullParameter(connectionEvents, "events");
    }

    @Override
    public void writeGroups(OutboundGroupIterator outboundGroupIterator) {
        Intrinsics.checkNotNullParameter(outboundGroupIterator, "message");
    }

    @Override
    public void writeLogs(LogIterator logIterator) {
        Intrinsics.checkNotNullParameter(logIterator, "messageList");
        while (logIterator.hasNext()) {
            // Each entry is written to Logcat at info level, one call per entry, until the
            // iterator is empty.
            Log.i("sing-box", logIterator.next().getMessage());
        }
    }

    @Override
    public void writeOutbounds(OutboundGroupItemIterator outboundGroupItemIterator) {
        Intrinsics.checkNotNullParameter(outboundGroupItemIterator, "message");
    }

    @Override
    public void writeStatus(StatusMessage statusMessage) {
        Intrinsics.checkNotNullParameter(statusMessage, "message");
        // For example, a status with uplink 1024 and downlink 2048 results in
        // onTraffic.invoke(1024L, 2048L).
        this.onTraffic.invoke(Long.valueOf(statusMessage.getUplink()), Long.valueOf(statusMessage.getDownlink()));
    }

    @Override
    public void setDefaultLogLevel(int level) {
    }
}
