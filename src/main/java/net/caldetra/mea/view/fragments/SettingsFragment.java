/*
 * Builds one radio button per language from L.getLanguages(), each named in its own language, and
 * checks the current one. Choosing another writes it to the global preferences at once; there is
 * no separate save step. The close control asks the view controller to close this fragment.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.caldetra.mea.R;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

import java.util.List;
import java.util.Locale;

/**
 * The app's settings, shown over the current screen: the language of the app's texts. Closing it
 * tells the ModalListeners (ViewController).
 */
public class SettingsFragment extends MeaFragment {

    /**
     * Static, so every SettingsFragment instance shares one name.
     */
    private static String mName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.settings_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        layout.findViewById(R.id.settingsHeader).setBackgroundColor(mColors.getCorporateBackgroundColor());
        ((MeaRegularTextView) layout.findViewById(R.id.settingsTitle)).setText(L.get(LKey.SETTINGS_NAV_ITEM_TITLE));
        ((MeaRegularTextView) layout.findViewById(R.id.languageLabel)).setText(L.get(LKey.SETTINGS_LBL_LANGUAGES_DESC));
        layout.findViewById(R.id.settingsClose).setOnClickListener(v -> mViewController.closeFragment(this));

        RadioGroup group = layout.findViewById(R.id.languageGroup);
        List<String> languages = L.getLanguages();
        String current = mGlobalPreferences.getCurrentLanguage();
        for (int i = 0; i < languages.size(); i++) {
            Locale locale = new Locale(languages.get(i));
            RadioButton button = new RadioButton(mActivity);
            // Ids are the list index plus one, so the listener maps them back with minus one; with
            // ["de", "en"], English gets id 2 and maps to index 1.
            button.setId(i + 1);
            // Each language is named in itself, e.g. "de" shows as "Deutsch" whatever the current
            // language is.
            button.setText(locale.getDisplayLanguage(locale));
            button.setTextColor(mColors.getFontColor());
            group.addView(button);
            // If the stored language is not in the list, no button starts checked.
            if (languages.get(i).equals(current)) {
                group.check(button.getId());
            }
        }
        // The listener is set only after the loop, so checking the current language above does not
        // write the preference again.
        group.setOnCheckedChangeListener((radioGroup, checkedId) ->
                mGlobalPreferences.setCurrentLanguage(languages.get(checkedId - 1), ""));
        return layout;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
