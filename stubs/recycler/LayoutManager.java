/* Stand-in for RecyclerView, which no registry here serves: see README. */
package recycler;

import android.view.ViewGroup;

/** Lays out the children of a host view group: its size, padding and children. */
public class LayoutManager {
    private final ViewGroup host;

    public LayoutManager(ViewGroup host) {
        this.host = host;
    }

    public int getChildCount() {
        return host.getChildCount();
    }

    public int getWidth() {
        return host.getWidth();
    }

    public int getHeight() {
        return host.getHeight();
    }

    public int getPaddingLeft() {
        return host.getPaddingLeft();
    }

    public int getPaddingTop() {
        return host.getPaddingTop();
    }

    public int getPaddingRight() {
        return host.getPaddingRight();
    }

    public int getPaddingBottom() {
        return host.getPaddingBottom();
    }
}
