/* Stand-in for RecyclerView, which no registry here serves: see README. */
package layout;

import android.view.View;
import android.view.ViewGroup;

import recycler.LayoutManager;
import view.orientation.OrientationHelper;

/** Measures along one axis of a layout manager: 0 horizontal, 1 vertical. */
public final class AxisOrientationHelper extends OrientationHelper {
    private final LayoutManager manager;
    private final boolean vertical;

    public AxisOrientationHelper(LayoutManager manager, int orientation) {
        super(manager);
        this.manager = manager;
        // Any orientation other than 1 counts as horizontal here, where RecyclerView's factory
        // throws for an unknown value.
        this.vertical = orientation == 1;
    }

    private static ViewGroup.MarginLayoutParams margins(View view) {
        return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    }

    /**
     * Uses the view's bare edges, so item-decoration insets, which RecyclerView's helper adds, are
     * left out.
     */
    @Override
    public int getDecoratedEnd(View view) {
        return vertical ? view.getBottom() + margins(view).bottomMargin : view.getRight() + margins(view).rightMargin;
    }

    @Override
    public int getDecoratedStart(View view) {
        return vertical ? view.getTop() - margins(view).topMargin : view.getLeft() - margins(view).leftMargin;
    }

    @Override
    public int getEndAfterPadding() {
        return vertical ? manager.getHeight() - manager.getPaddingBottom() : manager.getWidth() - manager.getPaddingRight();
    }

    @Override
    public int getStartAfterPadding() {
        return vertical ? manager.getPaddingTop() : manager.getPaddingLeft();
    }

    @Override
    public int getTotalSpace() {
        return getEndAfterPadding() - getStartAfterPadding();
    }
}
