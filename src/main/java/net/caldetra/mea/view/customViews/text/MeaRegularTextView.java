/*
 * A TextView that records whether its colour came from the layout or from code. If neither gave
 * one and recolouring is not disabled, it applies MeaColor's font colour each time it is attached.
 * It also reports every layout pass to an optional listener.
 */
package net.caldetra.mea.view.customViews.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import net.caldetra.mea.util.MeaColor;

/**
 * The app's text view. Unless its layout or code gives it a colour, or disableColorChange() was
 * called, it takes the app's font colour when it is shown.
 */
public class MeaRegularTextView extends TextView {

    private boolean mColorChangeDisabled;
    private boolean mHasOwnColor;
    private OnLayoutListener mOnLayoutListener;

    public MeaRegularTextView(Context context) {
        this(context, null);
    }

    public MeaRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:textColor from the view's attributes; recycle() returns the TypedArray
        // once the flag is taken.
        TypedArray layoutColor = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        mHasOwnColor = layoutColor.hasValue(0);
        layoutColor.recycle();
    }

    public void disableColorChange() {
        mColorChangeDisabled = true;
    }

    @Override
    public void setTextColor(int color) {
        // Any colour set from code pins the view, so later attaches leave that colour alone.
        mHasOwnColor = true;
        super.setTextColor(color);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mColorChangeDisabled && !mHasOwnColor) {
            // Calling super.setTextColor keeps mHasOwnColor false, so every reattach picks up the
            // current font colour again.
            super.setTextColor(MeaColor.getInstance().getFontColor());
        }
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        mOnLayoutListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The listener is called after every layout pass, not only when the bounds changed.
        if (mOnLayoutListener != null) {
            mOnLayoutListener.onLayouted(this);
        }
    }

    public interface OnLayoutListener {
        void onLayouted(TextView view);
    }
}
