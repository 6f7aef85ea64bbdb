package net.caldetra.mea.util;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Base64;
import android.view.animation.Interpolator;
import android.widget.Toast;

import net.caldetra.mea.Main;
import net.caldetra.mea.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Small helpers shared by the app.
 */
public class Utils {

    private static final String TAG = "Utils";

    public static boolean hasContent(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * The sort key of a name: lower case, accents removed, so "Élise" sorts with "elise".
     */
    public static String replaceNameForSorting(String name) {
        if (name == null) {
            return "";
        }
        String plain = Normalizer.normalize(name.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT);
    }

    /** The ids of the old list that the new list no longer holds, each once. */
    public static List<Long> getDifferencesListLong(List<Long> oldIds, List<Long> newIds, String name) {
        Set<Long> kept = new HashSet<>(newIds);
        Set<Long> seen = new HashSet<>();
        List<Long> missing = new ArrayList<>();
        for (Long id : oldIds) {
            if (!kept.contains(id) && seen.add(id)) {
                missing.add(id);
            }
        }
        return missing;
    }

    /** The constant of the enum with exactly this name; null for a name it does not have. */
    public static <E extends Enum<E>> E getEnumFromString(Class<E> enumClass, String name) {
        try {
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The object in Java serialisation, as Base64 text. */
    public static String serialiseToString(Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e(TAG, "serialise: " + e);
            return "";
        }
    }

    /** The object that serialiseToString wrote; null for text it did not write. */
    public static Object deSerialiseFromString(String text) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            Log.e(TAG, "deserialise: " + e);
            return null;
        }
    }

    // screens (convention list, imprint)

    /** Tablets (smallest width of 600 dp and more) show grids where phones show lists. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A text of the configuration, which may hold HTML, ready to show. */
    public static CharSequence prepareContent(String content) {
        return Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
    }

    /** The flag of a language key ("de", "en" ...): the drawable flag_<key>, else flag_default. */
    public static int getFlagDrawableFromName(String languageKey) {
        Context context = Main.getContext();
        int id = context.getResources().getIdentifier("flag_" + languageKey, "drawable", context.getPackageName());
        return id != 0 ? id : R.drawable.flag_default;
    }

    public static float convertDpToPixel(float dp) {
        return dp * Main.getContext().getResources().getDisplayMetrics().density;
    }

    // ---- event details and schedule ----

    /**
     * Where now lies against a period: 0 past, 1 running, 2 upcoming, -1 when a time is missing
     * or the period ends before it starts.
     */
    public static int isInTime(Date start, Date end) {
        if (start == null || end == null || end.before(start)) {
            return -1;
        }
        Date now = new Date();
        if (now.after(end)) {
            return 0;
        }
        return now.before(start) ? 2 : 1;
    }

    public static void showToastMessage(String message, Activity activity) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /** Plays an animation backwards. */
    public static class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            return Math.abs(input - 1f);
        }
    }
}
