/* Stand-in for the tunnel core (libbox), which no registry serves: see README. */
package cc.galvefen.libbox;

import java.util.Iterator;
import java.util.List;

public final class StringIterator {
    private final Iterator<String> items;

    StringIterator(List<String> items) {
        this.items = items.iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public String next() {
        return items.next();
    }
}
