package net.caldetra.mea.util.localization;

import net.caldetra.mea.settings.GlobalPreferences;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's texts: the localization data delivered with the configuration. A key without a text
 * shows its name.
 */
public class L {

    private static final Map<LKey, String> sTexts = new HashMap<>();

    public static synchronized String get(LKey key) {
        String text = sTexts.get(key);
        return text != null ? text : key.name();
    }

    /** Stores the texts (key name to text) of one language; those of the current language are used. */
    public static synchronized void setLocalization(String language, JSONObject languageTexts) {
        if (language.equals(GlobalPreferences.getInstance().getCurrentLanguage()) || sTexts.isEmpty()) {
            for (LKey key : LKey.values()) {
                if (languageTexts.has(key.name())) {
                    sTexts.put(key, languageTexts.optString(key.name()));
                }
            }
        }
    }

    /** Forgets the loaded texts. */
    public static synchronized void resetLocalization() {
        sTexts.clear();
    }
}
