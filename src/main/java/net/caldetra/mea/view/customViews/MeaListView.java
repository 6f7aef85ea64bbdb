/*
 * A ListView with only the attribute constructor, so it is made from XML layouts.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The app's list view.
 */
public class MeaListView extends ListView {

    public MeaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
