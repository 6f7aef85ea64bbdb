/*
 * Paints an oval in the corporate background colour, with the filter icon tinted in the contrast
 * colour at its centre. A counter badge sits over the top end corner with those two colours
 * swapped. The badge starts hidden, and setCounter() decides when it shows.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.caldetra.mea.R;
import net.caldetra.mea.util.MeaColor;

/**
 * The round filter button of a list, with a badge that counts the active filters (hidden at 0).
 */
public class MeaFilterButton extends FrameLayout {

    private final TextView mCounter;

    public MeaFilterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        MeaColor colors = MeaColor.getInstance();

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(colors.getCorporateBackgroundColor());
        setBackground(circle);

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.filter_icon);
        icon.setColorFilter(colors.getCorporateContrastColor());
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mCounter = new TextView(context);
        // The swapped colours set the badge apart from the circle beneath it.
        mCounter.setTextColor(colors.getCorporateBackgroundColor());
        mCounter.setBackgroundColor(colors.getCorporateContrastColor());
        mCounter.setGravity(Gravity.CENTER);
        mCounter.setVisibility(View.GONE);
        addView(mCounter, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /** Shows the number of active filters; 0 hides the badge. */
    public void setCounter(int count) {
        mCounter.setText(String.valueOf(count));
        // Only counts above zero show the badge; zero and negative counts hide it, though its text
        // is still set.
        mCounter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
