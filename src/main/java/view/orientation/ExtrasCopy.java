/*
 * An OrientationHelper that uses its data as a map of extras, starting as a copy of another
 * helper's entries. Changes made to the copy do not touch the source map. The layout queries are
 * not supported.
 */
package view.orientation;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;

public final class ExtrasCopy extends OrientationHelper {
    public ExtrasCopy(int size) {
        this(EmptyExtras.INSTANCE);
    }

    public ExtrasCopy(OrientationHelper initialExtras) {
        super();
        // initialExtras must also hold the map form of data; a helper built around a LayoutManager
        // fails the cast with ClassCastException.
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        ((LinkedHashMap) data).putAll((LinkedHashMap) initialExtras.data);
    }

    // Extras hold no layout; these fail as a call to a missing abstract method would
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
