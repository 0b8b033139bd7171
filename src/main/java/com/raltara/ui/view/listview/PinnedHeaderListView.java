/*
 * Shows the group header of the top row as a floating view that is measured, laid out and drawn by
 * hand rather than added as a child. It takes its state from WifiListAdapter on each layout or
 * update call, and the next group's header slides it upward.
 */
package com.raltara.ui.view.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that draws the header of the first visible row's group pinned at its top; the next
 * group's header pushes it up.
 */
public class PinnedHeaderListView extends ListView {
    /**
     * This view is never added to the list's children, so only onMeasure, onLayout and
     * dispatchDraw below give it a size, a position and pixels.
     */
    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        // Drawn by hand, so the list keeps the edge fade off to leave the header sharp.
        setFadingEdgeLength(0);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // The header is measured with the list's own specs each pass, and its size is cached
            // for layout and placement.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            // Each layout pass places the header again for the first visible row, because rows may
            // have moved.
            updatePinnedHeader(getFirstVisiblePosition());
        }
    }

    public void updatePinnedHeader(int position) {
        ListAdapter adapter = getAdapter();
        // Only WifiListAdapter supplies pinned-header states, so with any other adapter the header
        // keeps its last state.
        if (headerView == null || !(adapter instanceof WifiListAdapter)) {
            return;
        }
        WifiListAdapter wifiAdapter = (WifiListAdapter) adapter;
        switch (wifiAdapter.getPinnedHeaderState(position)) {
            case 0:
                headerVisible = false;
                break;
            case 1:
                wifiAdapter.configurePinnedHeader(headerView, position);
                placeHeader(0);
                break;
            case 2:
                wifiAdapter.configurePinnedHeader(headerView, position);
                View first = getChildAt(0);
                // This is the push-up case. If headerHeight is 40 and the first row ends at 25,
                // the header is placed at top -15, so its bottom meets that row's bottom. A bottom
                // of 40 or more keeps it at 0.
                int bottom = first != null ? first.getBottom() : headerHeight;
                placeHeader(bottom < headerHeight ? bottom - headerHeight : 0);
                break;
        }
        // invalidate makes dispatchDraw run again, so a changed headerVisible or position takes
        // effect.
        invalidate();
    }

    private void placeHeader(int top) {
        // The header is laid out again only when its top moves, which avoids a layout on every
        // scroll step.
        if (headerView.getTop() != top) {
            headerView.layout(0, top, headerWidth, headerHeight + top);
        }
        headerVisible = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // The header is drawn after the rows, so it covers them.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
