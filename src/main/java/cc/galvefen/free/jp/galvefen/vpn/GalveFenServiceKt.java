/*
 * Helpers that drain a libbox iterator by passing each element, in order, to a Kotlin callback.
 * The iterator is consumed, so it has no elements left afterwards.
 */
package cc.galvefen.free.jp.galvefen.vpn;

import cc.galvefen.libbox.RoutePrefix;
import cc.galvefen.libbox.RoutePrefixIterator;
import cc.galvefen.libbox.StringIterator;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public final class GalveFenServiceKt {
    static final void forEachPrefix(RoutePrefixIterator routePrefixIterator, Function1 action) {
        while (routePrefixIterator.hasNext()) {
            RoutePrefix next = routePrefixIterator.next();
            // A null element throws here, before the action runs, so the callback never receives
            // null.
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            action.invoke(next);
        }
    }

    static final void forEachString(StringIterator stringIterator, Function1 action) {
        while (stringIterator.hasNext()) {
            String next = stringIterator.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            action.invoke(next);
        }
    }
}
