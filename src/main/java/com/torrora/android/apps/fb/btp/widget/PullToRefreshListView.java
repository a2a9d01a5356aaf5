package com.torrora.android.apps.fb.btp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with pull-to-refresh. A header row, hidden while idle, grows as the user drags the
 * list down from its top and reads "Pull to refresh", then "Release to refresh" once the drag
 * passes a threshold. Releasing there switches to "Loading..." with a small spinner and calls
 * {@link OnRefreshListener#onRefresh()}; {@link #onRefreshComplete()} hides the header again.
 * Pulling is enabled only while a listener is set. The header is built in code.
 */
public class PullToRefreshListView extends ListView {

    /** Called when the user releases a pull past the threshold. */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int IDLE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;

    /** Drag distance per pixel of header height: the header follows the finger at half speed. */
    private static final float RESISTANCE = 2f;

    private OnRefreshListener mOnRefreshListener;
    private int mState = IDLE;

    private LinearLayout mHeader;
    private LinearLayout mHeaderContent;
    private TextView mHeaderText;
    private ProgressBar mHeaderProgress;

    private int mTouchSlop;
    private int mReleaseThreshold;
    private float mStartY = -1;
    private boolean mPulling;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mReleaseThreshold = Math.round(64 * density);
        int pad = Math.round(12 * density);

        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderProgress.setIndeterminate(true);
        mHeaderProgress.setVisibility(View.GONE);
        mHeaderText = new TextView(context);
        mHeaderText.setPadding(pad, 0, 0, 0);

        mHeaderContent = new LinearLayout(context);
        mHeaderContent.setOrientation(LinearLayout.HORIZONTAL);
        mHeaderContent.setGravity(Gravity.CENTER);
        mHeaderContent.setPadding(0, pad, 0, pad);
        mHeaderContent.addView(mHeaderProgress);
        mHeaderContent.addView(mHeaderText);
        mHeaderContent.setVisibility(View.GONE);

        // The outer row has no padding, so with its content gone it takes no height.
        mHeader = new LinearLayout(context);
        mHeader.setGravity(Gravity.BOTTOM);
        mHeader.addView(mHeaderContent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeader.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addHeaderView(mHeader, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /** Ends a refresh: back to idle with the header hidden. Harmless when not refreshing. */
    public void onRefreshComplete() {
        setState(IDLE, 0);
    }

    /** True while a refresh started by a pull has not been completed. */
    protected boolean isRefreshing() {
        return mState == REFRESHING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mOnRefreshListener == null || mState == REFRESHING) {
            return super.onTouchEvent(ev);
        }
        float y = ev.getY();
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mStartY = y;
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPulling) {
                    // The pull is measured from the lowest point at which the list was at its top.
                    if (mStartY < 0 || !isAtTop() || y < mStartY) {
                        mStartY = y;
                    } else if (y - mStartY > mTouchSlop) {
                        mPulling = true;
                        cancelSuperGesture(ev);
                    }
                }
                if (mPulling) {
                    int height = (int) ((y - mStartY) / RESISTANCE);
                    if (height <= 0) {
                        setState(IDLE, 0);
                    } else {
                        setState(height >= mReleaseThreshold ? RELEASE_TO_REFRESH : PULL_TO_REFRESH, height);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mStartY = -1;
                if (mPulling) {
                    mPulling = false;
                    boolean release = mState == RELEASE_TO_REFRESH
                            && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP;
                    setState(release ? REFRESHING : IDLE, 0);
                    if (release) {
                        mOnRefreshListener.onRefresh();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    /** Ends the list's own scroll or press, since this drag now belongs to the header. */
    private void cancelSuperGesture(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /** Shows the header for a state; {@code height} is the pulled height while pulling. */
    private void setState(int state, int height) {
        mState = state;
        ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
        lp.height = (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH)
                ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
        mHeader.setLayoutParams(lp);
        mHeaderContent.setVisibility(state == IDLE ? View.GONE : View.VISIBLE);
        mHeaderProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
        if (state == PULL_TO_REFRESH) {
            mHeaderText.setText("Pull to refresh");
        } else if (state == RELEASE_TO_REFRESH) {
            mHeaderText.setText("Release to refresh");
        } else if (state == REFRESHING) {
            mHeaderText.setText("Loading...");
        }
    }
}
