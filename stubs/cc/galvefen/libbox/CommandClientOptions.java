/* Stand-in for the tunnel core (libbox), which no registry serves: see README. */
package cc.galvefen.libbox;

import java.util.HashSet;
import java.util.Set;

/** Command 0 subscribes to the core's logs, command 1 to its status. */
public final class CommandClientOptions {
    final Set<Integer> commands = new HashSet<>();
    long statusInterval = 1_000_000_000L;

    public void addCommand(int command) {
        commands.add(command);
    }

    public void setStatusInterval(long nanos) {
        statusInterval = nanos;
    }
}
