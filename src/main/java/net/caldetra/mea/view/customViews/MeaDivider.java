/*
 * Fills the view with the separator colour from MeaColor, read once at construction, so a later
 * colour change does not repaint it.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.caldetra.mea.util.MeaColor;

/**
 * A line in the app's separator colour.
 */
public class MeaDivider extends View {

    public MeaDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(MeaColor.getInstance().getSeparatorColor());
    }
}
