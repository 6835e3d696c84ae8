package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's RecyclerView: a vertical scrolling list that creates and
 * binds one row for each item of its adapter, and binds them again when the data changes.
 */
public class RecyclerView extends ScrollView {
	public static final int NO_POSITION = -1;

	private final LinearLayout rows;
	private final List<ViewHolder> holders = new ArrayList<>();
	private Adapter adapter;
	int pendingScrollPosition = NO_POSITION;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * An empty body: RecyclerView uses this hint to skip resizing itself on item changes, but here
	 * it does nothing.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		layoutManager.recyclerView = this;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		rows.removeAllViews();
		holders.clear();
		if (adapter != null) {
			adapter.recyclerView = this;
		}
		bindRows();
	}

	@SuppressWarnings("unchecked")
	void bindRows() {
		int count = adapter != null ? adapter.getItemCount() : 0;
		while (holders.size() > count) {
			holders.remove(holders.size() - 1);
			rows.removeViewAt(rows.getChildCount() - 1);
		}
		// Each item keeps its own row, created once and never recycled, and every row is bound
		// again on each call, where RecyclerView creates only rows in view and reuses them.
		for (int position = 0; position < count; position++) {
			if (position == holders.size()) {
				ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
				holders.add(holder);
				rows.addView(holder.itemView);
			}
			ViewHolder holder = holders.get(position);
			holder.position = position;
			adapter.onBindViewHolder(holder, position);
		}
	}

	View rowAt(int position) {
		return position >= 0 && position < rows.getChildCount() ? rows.getChildAt(position) : null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View row = rowAt(pendingScrollPosition);
		if (row != null) {
			scrollTo(0, row.getTop());
			pendingScrollPosition = NO_POSITION;
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				// Rebinds at once during this call, where RecyclerView waits for its next layout
				// pass.
				recyclerView.bindRows();
			}
		}
	}
}
