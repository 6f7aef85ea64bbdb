package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A card of the dashboard. Before Lollipop a card draws its shadow inside its bounds; there the
 * card is given margins instead (setPreLollipopElevation).
 */
public class MeaCardView extends CardView {

    /** The sides that get the margins. */
    public enum eMarginSets {
        all
    }

    public MeaCardView(Context context) {
        super(context);
    }

    public MeaCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeaCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Margins from two dimension resources: vertical (top, bottom) and horizontal (left, right). */
    public void setPreLollipopElevation(int verticalDimenRes, int horizontalDimenRes, eMarginSets marginSet) {
        int vertical = (int) getResources().getDimension(verticalDimenRes);
        int horizontal = (int) getResources().getDimension(horizontalDimenRes);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (marginSet == eMarginSets.all) {
            params.setMargins(horizontal, vertical, horizontal, vertical);
        }
        setLayoutParams(params);
    }
}
