/*
 * Adds one row per subsession to the given layout and leaves its existing children in place, so
 * each call appends rows. A row shows the block's time span in the lighter font colour and the
 * event's name in bold link colour, and a tap opens that event and block in an
 * EventDetailsFragment.
 */
package net.caldetra.mea.util;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import net.caldetra.mea.R;
import net.caldetra.mea.constants.Format;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;
import net.caldetra.mea.view.fragments.EventDetailsFragment;

/**
 * The rows of a block's subsessions: time and name; a tap opens the subsession's details.
 */
public class SubSessionHelper {

    public static void generateSubSessionViewList(List<EventData> events, LinearLayout layout, long parentBlockId) {
        LayoutInflater inflater = LayoutInflater.from(layout.getContext());
        MeaColor colors = MeaColor.getInstance();
        for (final EventData data : events) {
            // The parent block itself can be among the entries; it gets no row, so the list shows
            // only the other blocks.
            if (data.getBlock().getId() == parentBlockId) {
                continue;
            }
            View row = inflater.inflate(R.layout.item_subsession, layout, false);
            MeaRegularTextView time = row.findViewById(R.id.subsessionTime);
            MeaRegularTextView name = row.findViewById(R.id.subsessionName);
            String period = Format.convert(data.getBlock().getStart(), Format.eDateTimeFormats.time);
            // The end time is optional: when it is null or blank, the row shows the start alone
            // instead of "start - end".
            if (Utils.hasContent(data.getBlock().getEnd())) {
                period += " - " + Format.convert(data.getBlock().getEnd(), Format.eDateTimeFormats.time);
            }
            time.setText(period);
            time.setTextColor(colors.getLighterFontColor());
            name.setText(data.getEvent().getName());
            name.setTextColor(colors.getCorporateLinkColor());
            name.setTypeface(TypeFaces.mBold);
            // The row keeps its own EventData, so a tap opens the details of that event on that
            // block.
            row.setOnClickListener(v -> ViewController.getInstance().changeFragment(
                    new EventDetailsFragment(data.getEvent().getId(), data.getBlock().getId()), true, true));
            layout.addView(row);
        }
    }
}
