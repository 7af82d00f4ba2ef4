/*
 * Abstract base for measuring views along one layout axis through decorated start and end
 * positions, padding bounds and total space. create() builds the axis-specific helper around a
 * LayoutManager, while the no-argument constructor gives a map-backed instance.
 */
package view.orientation;

import android.view.View;

import layout.AxisOrientationHelper;

import java.util.LinkedHashMap;

import recycler.LayoutManager;

public abstract class OrientationHelper {
    /**
     * Holds a LinkedHashMap when built with the no-arg constructor, and the LayoutManager otherwise.
     * Check which constructor was used before casting.
     */
    public final Object data;

    public OrientationHelper() {
        data = new LinkedHashMap<>();
    }

    /**
     * Orientation 0 and 1 each produce an AxisOrientationHelper for that axis. Any other value,
     * such as 2, throws IllegalArgumentException.
     */
    public static OrientationHelper create(LayoutManager layoutManager, int orientation) {
        if (orientation == 0) {
            return new AxisOrientationHelper(layoutManager, 0);
        }
        if (orientation == 1) {
            return new AxisOrientationHelper(layoutManager, 1);
        }
        throw new IllegalArgumentException("invalid orientation");
    }

    public OrientationHelper(LayoutManager layoutManager) {
        this.data = layoutManager;
    }

    public abstract int getDecoratedEnd(View view);

    public abstract int getDecoratedStart(View view);

    public abstract int getEndAfterPadding();

    public abstract int getStartAfterPadding();

    public abstract int getTotalSpace();
}
