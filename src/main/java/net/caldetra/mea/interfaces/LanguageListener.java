package net.caldetra.mea.interfaces;

/**
 * Told which language key was picked in the language dialog.
 */
public interface LanguageListener {
    void onSelectedLanguage(String language);
}
