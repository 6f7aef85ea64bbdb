package net.caldetra.mea.util.localization;

import android.content.Context;
import android.content.SharedPreferences;

import net.caldetra.mea.Main;
import net.caldetra.mea.settings.GlobalPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's texts. They arrive with the global configuration, one set per language, and are kept
 * in the "localization" preferences. get() gives the text of the current language, else of any
 * stored language, else the key's name.
 */
public class L {

    private static final String PREFS = "localization";
    private static Map<String, JSONObject> sTexts;
    private static SharedPreferences sLoadedFrom;

    public static String get(LKey key) {
        Map<String, JSONObject> texts = texts();
        JSONObject current = texts.get(GlobalPreferences.getInstance().getCurrentLanguage());
        if (current != null && current.has(key.name())) {
            return current.optString(key.name());
        }
        for (JSONObject other : texts.values()) {
            if (other.has(key.name())) {
                return other.optString(key.name());
            }
        }
        return key.name();
    }

    /** Stores the texts (key name to text) of one language. */
    public static void setLocalization(String language, JSONObject languageTexts) {
        texts().put(language, languageTexts);
        prefs().edit().putString(language, languageTexts.toString()).apply();
    }

    /** The languages that have texts, sorted. */
    public static List<String> getLanguages() {
        List<String> languages = new ArrayList<>(texts().keySet());
        Collections.sort(languages);
        return languages;
    }

    public static void resetLocalization() {
        texts().clear();
        prefs().edit().clear().apply();
    }

    private static synchronized Map<String, JSONObject> texts() {
        if (sTexts == null || sLoadedFrom != prefs()) {
            sTexts = new HashMap<>();
            sLoadedFrom = prefs();
            for (Map.Entry<String, ?> entry : sLoadedFrom.getAll().entrySet()) {
                try {
                    sTexts.put(entry.getKey(), new JSONObject(String.valueOf(entry.getValue())));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sTexts;
    }

    private static SharedPreferences prefs() {
        return Main.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
