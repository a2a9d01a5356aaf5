/*
 * Copies the item list when it is set. Each show builds a fresh view tree and wraps it in a new
 * PopupWindow, and hide dismisses that window and drops it. The window field is the shown flag
 * that isShowing, show and setMenuItems check. Items per line and the orientation are read at
 * build time, so changes to them take effect at the next show.
 */
package com.torrora.android.apps.fb.btp.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A grid menu in a pop-up window at the bottom of the anchor view's window. Each cell shows an
 * item's icon above its caption; the number of cells per row follows the current orientation.
 * Tapping a cell reports the item to the {@link OnMenuItemSelectedListener} and, when
 * hide-on-select is set, closes the menu. The views are built in code, so no resources are needed.
 */
public class CustomMenu {

    /** Receives the item of the tapped cell. */
    public interface OnMenuItemSelectedListener {
        void MenuItemSelectedEvent(CustomMenuItem selection);
    }

    private final Context mContext;
    private final OnMenuItemSelectedListener mListener;
    private ArrayList<CustomMenuItem> mMenuItems = new ArrayList<CustomMenuItem>();
    private PopupWindow mPopupWindow;
    /**
     * Read at each tap, so changing it while the menu is open affects the next tap.
     */
    private boolean mHideOnSelect = true;
    /**
     * Both per-line counts are kept at 1 or more by their setters, which keeps the modulo in
     * buildGrid from dividing by zero.
     */
    private int mItemsPerLinePortrait = 3;
    private int mItemsPerLineLandscape = 6;

    /** The inflater is accepted for the callers' sake; the grid is built without layouts. */
    public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater inflater) {
        mContext = context;
        mListener = listener;
    }

    public void setHideOnSelect(boolean hideOnSelect) {
        mHideOnSelect = hideOnSelect;
    }

    public void setItemsPerLineInPortraitOrientation(int count) {
        mItemsPerLinePortrait = Math.max(1, count);
    }

    public void setItemsPerLineInLandscapeOrientation(int count) {
        mItemsPerLineLandscape = Math.max(1, count);
    }

    /** Replaces the items; refused while the menu is showing. */
    public void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
        if (isShowing()) {
            throw new Exception("Menu items may not be changed while the menu is showing.");
        }
        // Copying means later edits to the caller's list do not reach the menu. A null list gives
        // an empty menu, which show then skips.
        mMenuItems = items != null ? new ArrayList<CustomMenuItem>(items) : new ArrayList<CustomMenuItem>();
    }

    public boolean isShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    /** Shows the grid at the bottom of the window that holds {@code anchor}. */
    public void show(View anchor) {
        // A second show would stack another window, and an empty list shows nothing.
        if (isShowing() || mMenuItems.isEmpty()) {
            return;
        }
        // The window is not focusable, so it does not take key focus from the activity; it is
        // closed by hide, which a tap also calls when hide-on-select is set.
        mPopupWindow = new PopupWindow(buildGrid(), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void hide() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            // Dropping the reference lets isShowing report false and lets the next show build a
            // new window.
            mPopupWindow = null;
        }
    }

    private View buildGrid() {
        boolean landscape = mContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // With the defaults, 7 items in portrait give rows of 3, 3 and 1.
        int perLine = landscape ? mItemsPerLineLandscape : mItemsPerLinePortrait;
        int pad = dp(6);

        LinearLayout grid = new LinearLayout(mContext);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setBackgroundColor(0xE0202020);
        grid.setPadding(pad, pad, pad, pad);

        LinearLayout row = null;
        for (int i = 0; i < mMenuItems.size(); i++) {
            // A new row starts at each index divisible by perLine: with 3 per line, at 0, 3 and 6.
            if (i % perLine == 0) {
                row = new LinearLayout(mContext);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // A weight sum of perLine, with weight 1 per cell, gives each cell 1/perLine of
                // the width even in a short last row, so a single cell there stays one column
                // wide.
                row.setWeightSum(perLine);
                grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.addView(buildCell(mMenuItems.get(i)), new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        return grid;
    }

    private View buildCell(final CustomMenuItem item) {
        LinearLayout cell = new LinearLayout(mContext);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(0, dp(6), 0, dp(6));
        TypedValue selectable = new TypedValue();
        // If the theme lacks the attribute, the cell gets no background and shows no press
        // feedback.
        if (mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectable, true)) {
            cell.setBackgroundResource(selectable.resourceId);
        }

        ImageView icon = new ImageView(mContext);
        // An id of 0 means no icon. The ImageView stays empty but keeps its 36 dp square, so the
        // captions stay level with those of other cells.
        if (item.getImageResourceId() != 0) {
            icon.setImageResource(item.getImageResourceId());
        }
        cell.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));

        TextView caption = new TextView(mContext);
        caption.setText(item.getCaption());
        caption.setTextColor(Color.WHITE);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        caption.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.addView(caption, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        cell.setContentDescription(item.getCaption());
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before hide, so during the callback the menu still reports
                // itself as showing.
                if (mListener != null) {
                    mListener.MenuItemSelectedEvent(item);
                }
                if (mHideOnSelect) {
                    hide();
                }
            }
        });
        return cell;
    }

    private int dp(int value) {
        // Converts dp to pixels by screen density, rounded: 6 dp at density 1.5 gives 9 px.
        return Math.round(value * mContext.getResources().getDisplayMetrics().density);
    }
}
