package net.caldetra.mea.constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date formats of the CMS data.
 */
public class Format {

    /** A day as the CMS writes it, e.g. a convention's end: "2024-05-31". */
    public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static Calendar createCalendarInstance() {
        return Calendar.getInstance();
    }
}
