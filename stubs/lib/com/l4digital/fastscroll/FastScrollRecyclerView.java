package com.l4digital.fastscroll;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Stand-in for FastScroll for Android (com.l4digital.fastscroll), which is not served: a
 * RecyclerView that accepts the fast scroller's colour settings and whether its scrollbar hides
 * while idle. It draws no scroller of its own. Only the members the app calls.
 */
public class FastScrollRecyclerView extends RecyclerView {

    private int mBubbleColor;
    private int mBubbleTextColor;
    private int mHandleColor;
    private boolean mHideScrollbar;

    public FastScrollRecyclerView(Context context) {
        super(context);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBubbleColor(int color) {
        mBubbleColor = color;
    }

    public void setBubbleTextColor(int color) {
        mBubbleTextColor = color;
    }

    public void setHandleColor(int color) {
        mHandleColor = color;
    }

    public void setHideScrollbar(boolean hideScrollbar) {
        mHideScrollbar = hideScrollbar;
    }
}
