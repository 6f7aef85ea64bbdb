/*
 * Builds an ACTION_INSERT intent for the calendar provider's events and starts it from the given
 * activity. The intent carries the event's name, the block's room and the description as plain
 * text. Begin and end times are parsed from the day's date joined to the block's times.
 */
package net.caldetra.mea.util.exporter;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import java.text.ParseException;

import net.caldetra.mea.constants.Format;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

/**
 * Exports a block of an event to the device's calendar: the calendar app opens a new entry with
 * the event's name, room, description and the block's start and end.
 */
public class EventExporter {

    private static final String TAG = "EventExporter";

    public static void export(Activity activity, EventData eventData) {
        Block block = eventData.getBlock();
        String day = eventData.getDay().getDay_date();
        // The description can hold HTML; prepareContent renders it, and toString keeps only the
        // text, without markup.
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, eventData.getEvent().getName())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, block.getRoom())
                .putExtra(CalendarContract.Events.DESCRIPTION, Utils.prepareContent(eventData.getEvent().getDesc()).toString());
        try {
            // The text parsed is the day's date and the block's start time joined by a space,
            // which must match ORIGIN_DATE_TIME_FORMAT.
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Format.ORIGIN_DATE_TIME_FORMAT.parse(day + " " + block.getStart()).getTime());
            // An end time is added only when the block has one that is not blank; otherwise the
            // intent carries no end time.
            if (Utils.hasContent(block.getEnd())) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Format.ORIGIN_DATE_TIME_FORMAT.parse(day + " " + block.getEnd()).getTime());
            }
        } catch (ParseException e) {
            // If parsing fails, the error is only logged and the entry still opens. It has no
            // times when the start fails, or a begin time without an end when only the end fails.
            Log.e(TAG, "export: " + e);
        }
        activity.startActivity(intent);
    }
}
