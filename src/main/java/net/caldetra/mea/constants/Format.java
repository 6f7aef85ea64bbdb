package net.caldetra.mea.constants;

import net.caldetra.mea.settings.GlobalPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date formats: the server's (ORIGIN_*, DAY_FORMAT) and the ones shown, which follow the date
 * order preference ("DMY" or month first) and the current language.
 */
public class Format {

    public enum eDateTimeFormats {
        time,
        date
    }

    public static final DateFormat ORIGIN_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final DateFormat ORIGIN_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final DateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat DAY_FORMAT_DE = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
    public static final SimpleDateFormat DAY_FORMAT_EN = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    public static Calendar createCalendarInstance() {
        return Calendar.getInstance();
    }

    public static SimpleDateFormat createSimpleDateFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }

    public static SimpleDateFormat createSimpleDateFormat(String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale);
    }

    /** A server time ("HH:mm:ss") or date ("yyyy-MM-dd") as shown; unparseable values stay as they are. */
    public static String convert(String value, eDateTimeFormats format) {
        boolean dmy = isDayMonthYear();
        if (format == eDateTimeFormats.time) {
            return reformat(value, "HH:mm:ss", dmy ? "HH:mm" : "h:mm a", Locale.US);
        }
        return reformat(value, "yyyy-MM-dd", dmy ? "dd.MM.yyyy" : "MM/dd/yyyy", Locale.US);
    }

    /**
     * A server date ("yyyy-MM-dd") as shown, in the given locale (null: the current language),
     * optionally with the weekday, the month's name and the year.
     */
    public static String convert(String date, Locale locale, boolean withWeekday, boolean withMonthName, boolean withYear) {
        if (locale == null) {
            locale = new Locale(GlobalPreferences.getInstance().getCurrentLanguage());
        }
        boolean dmy = isDayMonthYear();
        String pattern;
        if (withMonthName) {
            pattern = dmy ? "d. MMMM" : "MMMM d";
        } else {
            pattern = dmy ? "dd.MM" : "MM/dd";
        }
        if (withYear) {
            pattern += dmy ? (withMonthName ? " yyyy" : ".yyyy") : (withMonthName ? ", yyyy" : "/yyyy");
        }
        if (withWeekday) {
            pattern = "EEEE, " + pattern;
        }
        return reformat(date, "yyyy-MM-dd", pattern, locale);
    }

    private static boolean isDayMonthYear() {
        return "DMY".equals(GlobalPreferences.getInstance().getDateFormat());
    }

    private static String reformat(String value, String from, String to, Locale locale) {
        try {
            return new SimpleDateFormat(to, locale).format(new SimpleDateFormat(from, Locale.US).parse(value));
        } catch (ParseException e) {
            return value;
        }
    }
}
