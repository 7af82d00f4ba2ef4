/* Stand-in for RecyclerView, which no registry here serves: see README. */
package recycler;

import android.view.ViewGroup;

public class LayoutParams extends ViewGroup.MarginLayoutParams {
    public LayoutParams(int width, int height) {
        super(width, height);
    }
}
