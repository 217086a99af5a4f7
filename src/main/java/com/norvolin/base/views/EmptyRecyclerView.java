/*
 * Shows exactly one of itself and the empty view once both an adapter and an empty view are set.
 * It rechecks when either is set, and when the adapter reports a full change or inserted items.
 */
package com.norvolin.base.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that shows the view given to setEmptyView, instead of itself, while its adapter has
 * no items. It follows the adapter's change notifications.
 */
public class EmptyRecyclerView extends RecyclerView {

	private View mEmptyView;

	private final AdapterDataObserver mObserver = new AdapterDataObserver() {
		@Override
		public void onChanged() {
			checkIfEmpty();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			checkIfEmpty();
		}
	};

	public EmptyRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void checkIfEmpty() {
		// Until both an empty view and an adapter exist, nothing is changed. So setEmptyView may
		// come before or after setAdapter, and the second call runs the check.
		if (mEmptyView != null && getAdapter() != null) {
			boolean empty = getAdapter().getItemCount() == 0;
			mEmptyView.setVisibility(empty ? VISIBLE : GONE);
			setVisibility(empty ? GONE : VISIBLE);
		}
	}

	@Override
	public void setAdapter(Adapter adapter) {
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerAdapterDataObserver(mObserver);
		}
		checkIfEmpty();
	}

	public void setEmptyView(View emptyView) {
		mEmptyView = emptyView;
		checkIfEmpty();
	}

}
