/*
 * Lists a convention's languages in a single-choice dialog, each shown by its own name, with the
 * stored language pre-checked. Picking one stores it for that convention, passes the language code
 * to the listener and closes the dialog.
 */
package net.caldetra.mea.util;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;

import net.caldetra.mea.controll.Controller;
import net.caldetra.mea.database.customQueries.LanguageQueries;
import net.caldetra.mea.interfaces.LanguageListener;
import net.caldetra.mea.model.greenDao.Languages;
import net.caldetra.mea.settings.GlobalPreferences;

import java.util.List;
import java.util.Locale;

/**
 * The dialog to pick one of a convention's languages: the pick is stored as the convention's
 * language and handed to the listener.
 */
public class LanguageDialogHelper {

    public static Dialog createDialog(final LanguageListener listener, final String conventionId, String title) {
        final List<Languages> languages = LanguageQueries.getInstance().getConventionLanguages(conventionId);
        String current = GlobalPreferences.getInstance().getCurrentLanguage(conventionId);
        String[] names = new String[languages.size()];
        // Stays -1, meaning nothing is checked, when the stored language is not among the
        // convention's languages.
        int checked = -1;
        for (int i = 0; i < languages.size(); i++) {
            Locale locale = new Locale(languages.get(i).getLanguage());
            // The name is given in that language itself, e.g. "de" shows as "Deutsch".
            names[i] = locale.getDisplayLanguage(locale);
            if (languages.get(i).getLanguage().equals(current)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(Controller.getInstance().getCurrentActivity())
                .setTitle(title)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    String language = languages.get(which).getLanguage();
                    // The language is stored before the listener runs, so the listener already
                    // finds the new choice in the preferences.
                    GlobalPreferences.getInstance().setCurrentLanguage(language, conventionId);
                    listener.onSelectedLanguage(language);
                    dialog.dismiss();
                })
                .create();
    }
}
