/*
 * Holds the app's colour scheme in one shared instance, starting from built-in defaults. updateAll
 * reloads the colours from the JSON stored in GlobalPreferences and paints the current activity's
 * title bar and status bar. It then calls each registered notifier so views can repaint through
 * the getters. changeAlpha and changeColorSaturation derive variants from any colour.
 */
package net.caldetra.mea.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.interfaces.UpdateColorsNotifier;
import net.caldetra.mea.settings.GlobalPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's colours. updateAll() re-applies them to the title bar and status bar and tells the
 * registered UpdateColorsNotifiers.
 */
public class MeaColor {

    private static MeaColor sInstance;

    /**
     * These listeners are called by updateAll; adding skips a notifier already in the list, so
     * each one is called once per update.
     */
    private final List<UpdateColorsNotifier> mNotifiers = new ArrayList<>();

    /**
     * Defaults used until the configuration sets a colour; loadColors overwrites them key by key.
     */
    private int mBackgroundColor = Color.parseColor("#FFFFFF");
    private int mLighterBackgroundColor = Color.parseColor("#F1F3F6");
    private int mFontColor = Color.parseColor("#1B2B3F");
    private int mLighterFontColor = Color.parseColor("#6B7785");
    private int mCorporateBackgroundColor = Color.parseColor("#1E3A5F");
    private int mCorporateColorDark = Color.parseColor("#142840");
    private int mCorporateContrastColor = Color.parseColor("#FFFFFF");
    private int mCorporateLinkColor = Color.parseColor("#1E6FBF");
    private int mSeparatorColor = Color.parseColor("#D5DAE0");

    public static synchronized MeaColor getInstance() {
        if (sInstance == null) {
            sInstance = new MeaColor();
        }
        return sInstance;
    }

    public void addUpdateColorsNotifier(UpdateColorsNotifier notifier) {
        if (!mNotifiers.contains(notifier)) {
            mNotifiers.add(notifier);
        }
    }

    public void removeUpdateColorsNotifier(UpdateColorsNotifier notifier) {
        mNotifiers.remove(notifier);
    }

    /**
     * Colours are loaded before anything is painted, so the bars and the notifiers see the new
     * values.
     */
    public void updateAll() {
        loadColors();
        updateMainColors();
        // Iterates a copy, so a notifier may add or remove notifiers while it is called without
        // breaking the loop.
        for (UpdateColorsNotifier notifier : new ArrayList<>(mNotifiers)) {
            notifier.updateColorsOnViews();
        }
    }

    /** Takes the colours the configuration delivered (GlobalPreferences.getColors), where set. */
    private void loadColors() {
        try {
            String colors = GlobalPreferences.getInstance().getColors();
            // An empty configuration becomes an empty object, so every colour keeps its current
            // value.
            JSONObject json = new JSONObject(colors.isEmpty() ? "{}" : colors);
            // A missing key falls back to the current colour as #AARRGGBB, e.g. white gives
            // "#FFFFFFFF", which parseColor reads back unchanged.
            mBackgroundColor = Color.parseColor(json.optString("background", toHex(mBackgroundColor)));
            mLighterBackgroundColor = Color.parseColor(json.optString("lighterBackground", toHex(mLighterBackgroundColor)));
            mFontColor = Color.parseColor(json.optString("font", toHex(mFontColor)));
            mLighterFontColor = Color.parseColor(json.optString("lighterFont", toHex(mLighterFontColor)));
            mCorporateBackgroundColor = Color.parseColor(json.optString("corporateBackground", toHex(mCorporateBackgroundColor)));
            mCorporateColorDark = Color.parseColor(json.optString("corporateColorDark", toHex(mCorporateColorDark)));
            mCorporateContrastColor = Color.parseColor(json.optString("corporateContrast", toHex(mCorporateContrastColor)));
            mCorporateLinkColor = Color.parseColor(json.optString("corporateLink", toHex(mCorporateLinkColor)));
            mSeparatorColor = Color.parseColor(json.optString("separator", toHex(mSeparatorColor)));
        } catch (JSONException | IllegalArgumentException e) {
            Log.e("MeaColor", "colours: " + e);
        }
    }

    private static String toHex(int color) {
        return String.format("#%08X", color);
    }

    /** Colours the current activity's title bar and status bar. */
    public void updateMainColors() {
        Activity activity = Controller.getInstance().getCurrentActivity();
        // With no current activity there is nothing to paint.
        if (activity == null) {
            return;
        }
        View titlebar = activity.findViewById(R.id.titlebar);
        if (titlebar != null) {
            titlebar.setBackgroundColor(mCorporateBackgroundColor);
        }
        activity.getWindow().setStatusBarColor(mCorporateColorDark);
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getLighterBackgroundColor() {
        return mLighterBackgroundColor;
    }

    public int getFontColor() {
        return mFontColor;
    }

    public int getLighterFontColor() {
        return mLighterFontColor;
    }

    public int getCorporateBackgroundColor() {
        return mCorporateBackgroundColor;
    }

    public int getCorporateColorDark() {
        return mCorporateColorDark;
    }

    public int getCorporateContrastColor() {
        return mCorporateContrastColor;
    }

    public int getCorporateLinkColor() {
        return mCorporateLinkColor;
    }

    public int getSeparatorColor() {
        return mSeparatorColor;
    }

    /** The colour with the given alpha (0..1). */
    public int changeAlpha(int color, float alpha) {
        // E.g. alpha 0.5 gives round(127.5) = 128, while red, green and blue stay the same.
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour with its HSV saturation scaled by the given factor (0 gives grey). */
    public int changeColorSaturation(int color, float saturation) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the saturation changes; hue, value and the original alpha are kept, e.g. a factor
        // of 0.5 halves the saturation.
        hsv[1] *= saturation;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
