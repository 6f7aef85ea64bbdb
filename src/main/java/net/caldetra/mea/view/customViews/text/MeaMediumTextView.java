/*
 * Gives the app's text view the platform's medium sans-serif face; colour handling comes from
 * MeaRegularTextView.
 */
package net.caldetra.mea.view.customViews.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * The app's text view in the platform's medium face.
 */
public class MeaMediumTextView extends MeaRegularTextView {

    public MeaMediumTextView(Context context) {
        this(context, null);
    }

    public MeaMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This runs after super, so it replaces any typeface the layout gave.
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }
}
