package net.caldetra.mea.view.customViews.text;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A text view that shows one icon glyph (rendered with the default typeface).
 */
public class MeaIcoMoonTextView extends MeaRegularTextView {

    public MeaIcoMoonTextView(Context context) {
        super(context);
    }

    public MeaIcoMoonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
