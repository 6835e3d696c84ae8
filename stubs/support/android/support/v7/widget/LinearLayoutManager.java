package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Stand-in for the support library's LinearLayoutManager: the scroll position of a RecyclerView. */
public class LinearLayoutManager {
	RecyclerView recyclerView;

	public LinearLayoutManager(Context context) {
	}

	/**
	 * Brings the row to the top even if it is already fully visible, unlike LinearLayoutManager.
	 */
	public void scrollToPosition(int position) {
		if (recyclerView != null) {
			recyclerView.pendingScrollPosition = position;
			recyclerView.requestLayout();
		}
	}

	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView != null) {
			int top = recyclerView.getScrollY();
			int bottom = top + recyclerView.getHeight();
			for (int position = 0; recyclerView.rowAt(position) != null; position++) {
				View row = recyclerView.rowAt(position);
				if (row.getTop() >= top && row.getBottom() <= bottom) {
					return position;
				}
			}
		}
		return RecyclerView.NO_POSITION;
	}
}
