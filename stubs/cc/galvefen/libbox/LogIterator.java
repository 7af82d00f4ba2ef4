/* Stand-in for the tunnel core (libbox), which no registry serves: see README. */
package cc.galvefen.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LogIterator {
    private final Iterator<String> lines;

    LogIterator(List<String> lines) {
        this.lines = new ArrayList<>(lines).iterator();
    }

    public boolean hasNext() {
        return lines.hasNext();
    }

    public Entry next() {
        return new Entry(lines.next());
    }

    public static final class Entry {
        private final String message;

        Entry(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
