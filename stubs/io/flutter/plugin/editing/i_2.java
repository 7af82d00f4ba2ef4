/* Stand-in for the tooltip helper of API 26+ under its recovered name, which no registry serves: see README. */
package io.flutter.plugin.editing;

import android.view.View;

public final class i_2 {
    private i_2() {
    }

    /** Sets the view's tooltip text (API 26+). */
    public static void q(CharSequence tooltipText, View view) {
        view.setTooltipText(tooltipText);
    }
}
