/*
 * Draws five star glyphs in equal-width columns and colours the first mRating of them with the
 * filter colour, the rest light grey. Touches set the rating on release, and setRating() sets it
 * from code. Both paths go through the private setRating(int, boolean), which stores the value,
 * repaints and notifies the listener.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of five stars. A touch sets the rating to the star under the finger; the listener hears
 * of every change, with isTouched telling a touch from a rating set by code.
 */
public class CustomRatingBar extends LinearLayout {

    private static final int STARS = 5;
    private static final int EMPTY_COLOR = Color.LTGRAY;

    private final TextView[] mStars = new TextView[STARS];
    private int mFilterColor = Color.DKGRAY;
    /**
     * 0 means no star is filled. paint() treats the value as a count, so 0 or less fills none and
     * 5 or more fills all.
     */
    private int mRating = 0;
    private OnBarChangeListener mListener;

    public interface OnBarChangeListener {
        void onRatingChanged(CustomRatingBar ratingBar, int rating, boolean isTouched);
    }

    public CustomRatingBar(Context context) {
        this(context, null);
    }

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < STARS; i++) {
            TextView star = new TextView(context);
            star.setText("\u2605");
            star.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            star.setGravity(Gravity.CENTER);
            addView(star, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            mStars[i] = star;
        }
        paint();
    }

    public void setFilterColor(int color) {
        mFilterColor = color;
        paint();
    }

    public int getRating() {
        return mRating;
    }

    public void setRating(int rating) {
        setRating(rating, false);
    }

    public void setOnBarChangeListener(OnBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes every touch away from the star views so that onTouchEvent() sees it.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release counts, so a drag ends on the star where the finger lifts. A zero width
        // would divide by zero and is skipped.
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            // Maps x to one of five equal slices: with width 500 and x 230, 230*5/500 gives 2,
            // plus one is star 3. A lift past either edge is clamped to 1..5 below.
            int star = (int) (event.getX() * STARS / getWidth()) + 1;
            setRating(Math.max(1, Math.min(STARS, star)), true);
        }
        return true;
    }

    /**
     * The listener fires even when the rating does not change.
     */
    private void setRating(int rating, boolean isTouched) {
        mRating = rating;
        paint();
        if (mListener != null) {
            mListener.onRatingChanged(this, rating, isTouched);
        }
    }

    private void paint() {
        for (int i = 0; i < STARS; i++) {
            mStars[i].setTextColor(i < mRating ? mFilterColor : EMPTY_COLOR);
        }
    }
}
