/* Stand-in for appcompat's tooltip handler, which no registry here serves: see README. */
package tooltip;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/** Shows the anchor's tooltip on a long click or hover; at most one is active at a time. */
public class TooltipHandler implements View.OnLongClickListener, View.OnHoverListener {
    public static TooltipHandler pendingHandler;
    public static TooltipHandler activeHandler;
    public final View anchor;
    private final CharSequence tooltipText;

    public TooltipHandler(CharSequence tooltipText, View anchor) {
        this.tooltipText = tooltipText;
        this.anchor = anchor;
        anchor.setOnLongClickListener(this);
        anchor.setOnHoverListener(this);
    }

    public static void setPendingHandler(TooltipHandler handler) {
        pendingHandler = handler;
    }

    @Override
    public boolean onLongClick(View view) {
        show();
        return true;
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            hide();
        } else if (activeHandler != this) {
            // Shows at once on hover, where appcompat's pending handler waits a delay before
            // showing.
            setPendingHandler(this);
            show();
        }
        return false;
    }

    private void show() {
        if (activeHandler != null) {
            activeHandler.hide();
        }
        activeHandler = this;
        // A short Toast stands in for the popup that appcompat draws beside the anchor.
        Toast.makeText(anchor.getContext(), tooltipText, Toast.LENGTH_SHORT).show();
    }

    public void hide() {
        if (activeHandler == this) {
            activeHandler = null;
        }
        if (pendingHandler == this) {
            setPendingHandler(null);
        }
    }
}
