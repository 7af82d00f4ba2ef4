package cc.galvefen.free.jp.galvefen.vpn;

import cc.galvefen.libbox.RoutePrefix;
import cc.galvefen.libbox.RoutePrefixIterator;
import cc.galvefen.libbox.StringIterator;

import functions.Callback;

import intrinsics.NullChecks;

public final class GalveFenServiceKt {
    /**
     * Drains the iterator, so it is spent afterwards. A null element throws before action runs, so
     * action never gets null.
     */
    private static final void forEachPrefix(RoutePrefixIterator routePrefixIterator, Callback action) {
        while (routePrefixIterator.hasNext()) {
            RoutePrefix next = routePrefixIterator.next();
            NullChecks.requireValue(next, "next(...)");
            action.call(next);
        }
    }

    /**
     * Same as forEachPrefix for strings.
     */
    private static final void forEachString(StringIterator stringIterator, Callback action) {
        while (stringIterator.hasNext()) {
            String next = stringIterator.next();
            NullChecks.requireValue(next, "next(...)");
            action.call(next);
        }
    }
}
