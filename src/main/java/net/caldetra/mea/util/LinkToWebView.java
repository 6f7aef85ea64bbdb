/*
 * Intercepts taps on links in a TextView. On finger-up it finds the URLSpan under the touch point,
 * logs it with the category and label, and passes its URL to ViewController.changeFragment instead
 * of the default handling. Other touches go to LinkMovementMethod.
 */
package net.caldetra.mea.util;

import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import net.caldetra.mea.controll.ViewController;

/**
 * Makes the links of a text open in the browser. The category and label name where the link sits
 * (e.g. "Event: 12", "ConventionId: 3") are logged with each opened link.
 */
public class LinkToWebView extends LinkMovementMethod {

    private static final String TAG = "LinkToWebView";

    private final String mCategory;
    private final String mLabel;

    public LinkToWebView(FragmentManager fragmentManager, String category, String label) {
        mCategory = category;
        mLabel = label;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Touch coordinates are made relative to the text layout by removing the padding and
            // adding the scroll, e.g. a tap at x 50 with 16 left padding and no scroll hits layout
            // x 34.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = widget.getLayout().getLineForVertical(y);
            int offset = widget.getLayout().getOffsetForHorizontal(line, x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            // Only the first span at that offset is used.
            if (links.length > 0) {
                Log.d(TAG, mCategory + " | " + mLabel + " | " + links[0].getURL());
                ViewController.getInstance().changeFragment(links[0].getURL(), true, true, true);
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
