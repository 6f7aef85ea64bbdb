package net.caldetra.mea.util.localization;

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

    /** Forgets the loaded texts. */
    public static synchronized void resetLocalization() {
        sTexts.clear();
    }
}
