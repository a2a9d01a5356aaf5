package com.torrora.android.apps.fb.btp.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore once each time the list is scrolled down to its last row. A new call waits
 * until more rows have arrived.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

	private final LinearLayoutManager layoutManager;
	private int previousTotal = 0;
	private boolean loading = false;
	private int currentPage = 1;

	public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		int totalItemCount = layoutManager.getItemCount();
		if (loading && totalItemCount > previousTotal) {
			loading = false;
		}
		if (!loading && dy > 0 && totalItemCount > 0
				&& layoutManager.findLastVisibleItemPosition() >= totalItemCount - 1) {
			loading = true;
			previousTotal = totalItemCount;
			currentPage++;
			onLoadMore(currentPage);
		}
	}

	public abstract void onLoadMore(int current_page);
}
