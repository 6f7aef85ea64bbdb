package net.caldetra.mea.database;

import com.joshdholtz.sentry.Sentry;

import java.util.Iterator;

import net.caldetra.mea.model.greenDao.DashboardItems;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.Languages;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.localization.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports a configuration payload, the global one (conventionId "") or a convention's:
 * "config" holds the settings GlobalPreferences keeps, "colors" the colours (name to "#RRGGBB"),
 * "localization" the texts per language, "languages" the convention's languages, "days",
 * "menu" ({"timestamp", "items"}) and "dashboard" the convention's days, menu and dashboard tiles.
 */
public class ConfigurationData extends EntityData {
    private static final String TAG = ConfigurationData.class.getSimpleName();

    /** A cancelled import skips what is still to store, until the flag is reset. */
    public static void setCancelImport(boolean cancelImport) {
        sCancelImport = cancelImport;
    }

    public void insertConfiguration(String data, String conventionId) {
        Sentry.addBreadcrumb("Imports", "import configuration " + conventionId);
        try {
            JSONObject configuration = new JSONObject(data);
            if (sCancelImport) {
                return;
            }
            if (configuration.has("config")) {
                mGlobalPreferences.setConfiguration(configuration.getJSONObject("config"), conventionId);
            }
            if (configuration.has("colors")) {
                mGlobalPreferences.setColors(configuration.getJSONObject("colors").toString(), conventionId);
            }
            JSONObject localization = configuration.optJSONObject("localization");
            for (Iterator<String> languages = localization == null ? null : localization.keys(); languages != null && languages.hasNext(); ) {
                String language = languages.next();
                L.setLocalization(language, localization.getJSONObject(language));
            }
            if (!conventionId.isEmpty()) {
                insertEntities(configuration.optJSONArray("languages"), mDaoSession.getLanguagesDao(), Languages.class, Long.valueOf(conventionId));
                mGlobalPreferences.setConventionConfigSync(true, conventionId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "insertConfiguration: " + e);
        }
    }

    public void insertDaysFromConfiguration(String data, Long conventionId) {
        try {
            insertEntities(new JSONObject(data).optJSONArray("days"), mDaoSession.getDayDao(), Day.class, conventionId);
        } catch (JSONException e) {
            Log.e(TAG, "insertDaysFromConfiguration: " + e);
        }
    }

    /** The menu is stored only when its timestamp differs from the stored menu's. */
    public void insertMenuFromConfiguration(String data, Long conventionId) {
        try {
            JSONObject menu = new JSONObject(data).optJSONObject("menu");
            String id = String.valueOf(conventionId);
            if (menu != null && !sCancelImport && !menu.optString("timestamp").equals(mGlobalPreferences.getMenuTimestamp(id))) {
                mGlobalPreferences.setMenu(menu.getJSONArray("items").toString(), id);
                mGlobalPreferences.setMenuTimestamp(menu.optString("timestamp"), id);
            }
        } catch (JSONException e) {
            Log.e(TAG, "insertMenuFromConfiguration: " + e);
        }
    }

    public void insertDashboard(String data, Long conventionId) {
        try {
            insertEntities(new JSONObject(data).optJSONArray("dashboard"), mDaoSession.getDashboardItemsDao(), DashboardItems.class, conventionId);
        } catch (JSONException e) {
            Log.e(TAG, "insertDashboard: " + e);
        }
    }
}
