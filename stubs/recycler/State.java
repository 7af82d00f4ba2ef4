/* Stand-in for RecyclerView, which no registry here serves: see README. */
package recycler;

/** The adapter's item count as the layout sees it. */
public class State {
    private final int itemCount;

    public State(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getItemCount() {
        return itemCount;
    }
}
