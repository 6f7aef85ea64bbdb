/*
 * Clips the usual ImageView drawing to the largest circle centred in the view.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows its image (loaded with Glide) cut to a circle.
 */
public class RoundedImageViewGlide extends ImageView {

    private final Path mClip = new Path();

    public RoundedImageViewGlide(Context context) {
        super(context);
    }

    public RoundedImageViewGlide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is rebuilt on every draw so it follows size changes; a 200 by 100 view gets
        // radius 50 centred at (100, 50).
        mClip.reset();
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Save and restore keep the clip from reaching anything drawn after the image.
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
