package net.caldetra.mea.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.view.animation.Interpolator;
import android.widget.Toast;

import net.caldetra.mea.Main;
import net.caldetra.mea.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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

    // ---- profile picture and profile input ----

    private static volatile boolean sSelectingImg = false;

    /** Set while the user picks or crops a picture in another activity. */
    public static void setSelectingImg(boolean selecting) {
        sSelectingImg = selecting;
    }

    public static boolean isSelectingImg() {
        return sSelectingImg;
    }

    /** A username: 3 to 30 letters, digits, dots, dashes or underscores. */
    public static boolean validateUsername(String username) {
        return username != null && username.matches("[A-Za-z0-9._-]{3,30}");
    }

    /** Runs the block on the main thread: at once when called there, else posted to it. */
    public static void runInUiThread(Runnable block) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block.run();
        } else {
            new Handler(Looper.getMainLooper()).post(block);
        }
    }

    /**
     * A file path for a picked document: a file URI's own path, or a copy of a content URI's
     * data in the cache directory.
     */
    public static String realFile(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Context context = Main.getContext();
        File copy = new File(context.getCacheDir(), "picked_image");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return copy.getPath();
    }

    /** The photo turned upright as its EXIF orientation says; null when it is upright already. */
    public static Bitmap rotateImage(String path, Bitmap bitmap) throws IOException {
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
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
