/*
 * Gives the app's text view the platform's light sans-serif face; colour handling comes from
 * MeaRegularTextView.
 */
package net.caldetra.mea.view.customViews.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * The app's text view in the platform's light face.
 */
public class MeaLightTextView extends MeaRegularTextView {

    public MeaLightTextView(Context context) {
        this(context, null);
    }

    public MeaLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This runs after super, so it replaces any typeface the layout gave.
        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
}
