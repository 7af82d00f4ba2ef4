package view.orientation;

import android.view.View;

/**
 * The empty extras that ExtrasCopy(int) starts from: built with the no-arg constructor, so its
 * data is an empty map. Like ExtrasCopy it holds no layout.
 */
final class EmptyExtras extends OrientationHelper {
    static final EmptyExtras INSTANCE = new EmptyExtras();

    private EmptyExtras() {
        super();
    }

    @Override
    public int getDecoratedEnd(View view) {
        throw new AbstractMethodError();
    }

    @Override
    public int getDecoratedStart(View view) {
        throw new AbstractMethodError();
    }

    @Override
    public int getEndAfterPadding() {
        throw new AbstractMethodError();
    }

    @Override
    public int getStartAfterPadding() {
        throw new AbstractMethodError();
    }

    @Override
    public int getTotalSpace() {
        throw new AbstractMethodError();
    }
}
