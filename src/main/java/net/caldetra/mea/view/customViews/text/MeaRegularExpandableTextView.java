package net.caldetra.mea.view.customViews.text;

import android.content.Context;
import android.util.AttributeSet;

import at.blogc.android.views.ExpandableTextView;

import net.caldetra.mea.util.MeaColor;

/**
 * The app's text view that expands from its maxLines to its full text and back (toggle()). Like
 * MeaRegularTextView it takes the app's font colour unless it is given one.
 */
public class MeaRegularExpandableTextView extends ExpandableTextView {

    private boolean mHasOwnColor;

    public MeaRegularExpandableTextView(Context context) {
        this(context, null);
    }

    public MeaRegularExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHasOwnColor = attrs != null && attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor") != null;
    }

    @Override
    public void setTextColor(int color) {
        mHasOwnColor = true;
        super.setTextColor(color);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mHasOwnColor) {
            super.setTextColor(MeaColor.getInstance().getFontColor());
        }
    }
}
