package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import net.caldetra.mea.util.MeaColor;

/**
 * The app's button: the corporate colour with its contrast colour as text.
 */
public class MeaButton extends Button {

    public MeaButton(Context context) {
        this(context, null);
    }

    public MeaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(MeaColor.getInstance().getCorporateBackgroundColor());
        setTextColor(MeaColor.getInstance().getCorporateContrastColor());
    }
}
