/* Stand-in for the tunnel core (libbox), which no registry serves: see README. */
package cc.galvefen.libbox;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Reports the running core's status (and, with command 0, its new log lines) to a handler. */
public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private volatile Thread thread;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws IOException {
        BoxService box = BoxService.running;
        if (box == null) {
            throw new IOException("no core is running");
        }
        handler.connected();
        Thread poller = new Thread(() -> poll(box), "command-client");
        poller.setDaemon(true);
        thread = poller;
        poller.start();
    }

    public void disconnect() {
        Thread poller = thread;
        thread = null;
        if (poller != null) {
            poller.interrupt();
        }
    }

    private void poll(BoxService box) {
        int logged = 0;
        try {
            while (BoxService.running == box) {
                // In this stub the downlink is always 0 because its core counts only what it reads
                // from the tun, while libbox's client reports the core's real downlink.
                handler.writeStatus(new StatusMessage(box.uplink.get(), 0L));
                List<String> logs = box.logs;
                if (options.commands.contains(0) && logs.size() > logged) {
                    handler.writeLogs(new LogIterator(logs.subList(logged, logs.size())));
                    logged = logs.size();
                }
                TimeUnit.NANOSECONDS.sleep(options.statusInterval);
            }
            handler.disconnected("core stopped");
        } catch (InterruptedException e) {
            handler.disconnected("disconnected");
        }
    }
}
