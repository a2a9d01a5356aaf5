package com.torrora.android.apps.fb.btp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A {@link PullToRefreshListView} that also loads more at the end. When the last data row comes
 * into view, and neither a load nor a refresh is running, a footer with a small spinner is shown
 * and {@link OnLoadMoreListener#onLoadMore()} is called; {@link #onLoadMoreComplete()} hides the
 * footer. After a load the list asks again only once its row count has changed or the user has
 * scrolled, so an exhausted feed is not requested over and over while the end stays in view.
 */
public class PullAndLoadListView extends PullToRefreshListView implements AbsListView.OnScrollListener {

    /** Called when the end of the list comes into view. */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    private OnScrollListener mUserScrollListener;
    private ProgressBar mFooterProgress;
    private boolean mLoadingMore;
    private boolean mUserScrolled;
    private int mCountAtLastLoad = -1;

    public PullAndLoadListView(Context context) {
        super(context);
        init(context);
    }

    public PullAndLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullAndLoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mFooterProgress.setIndeterminate(true);
        mFooterProgress.setPadding(0, pad, 0, pad);
        mFooterProgress.setVisibility(View.GONE);

        // With the spinner gone the footer row takes no height.
        LinearLayout footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        footer.addView(mFooterProgress);
        footer.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    /** Ends a load: hides the footer so the end of the list can trigger the next one. */
    public void onLoadMoreComplete() {
        mLoadingMore = false;
        mFooterProgress.setVisibility(View.GONE);
    }

    /** Keeps a caller's scroll listener working next to the load-more check. */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mUserScrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            mUserScrolled = true;
        }
        if (mUserScrollListener != null) {
            mUserScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mUserScrollListener != null) {
            mUserScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        int lastDataRow = totalItemCount - getFooterViewsCount();
        boolean hasData = lastDataRow > getHeaderViewsCount();
        boolean lastRowVisible = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= lastDataRow;
        boolean askAgain = totalItemCount != mCountAtLastLoad || mUserScrolled;
        if (mOnLoadMoreListener != null && hasData && lastRowVisible && askAgain
                && !mLoadingMore && !isRefreshing()) {
            mLoadingMore = true;
            mUserScrolled = false;
            mCountAtLastLoad = totalItemCount;
            mFooterProgress.setVisibility(View.VISIBLE);
            mOnLoadMoreListener.onLoadMore();
        }
    }
}
