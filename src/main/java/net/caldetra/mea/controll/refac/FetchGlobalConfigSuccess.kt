package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.database.ConfigurationData
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.util.MeaColor
import net.caldetra.mea.util.Utils

/**
 * success-method which gets called if the global config was fetched successfully
 *
 * @param code HTTP status code of the call
 * @param data String containing the fetched configuration data
 */
fun CoroutineScope.fetchGlobalConfigSuccess(code: Int, data: String, successHandler : (String) -> Unit) {
    if (Utils.hasContent(data)) {
        val configurationData = ConfigurationData();
        // Stored with the same id that the global error paths pass to resetVersionCode.
        configurationData.insertConfiguration(data, "");
        MeaColor.getInstance().updateAll();

        //Start downloading the splashscreen-Image
        val globalPreferences = GlobalPreferences.getInstance()
        // Skips the download when no splashscreen image is set.
        if(Utils.hasContent(globalPreferences.splashscreenImage)) {
            FileDownloadController.downloadFileFromCMS(GlobalPreferences.getInstance().splashscreenImage, eFileType.IMAGE);
        }
    }

    // Unlike the convention success path, this always runs, even when data is empty and nothing
    // was stored.
    successHandler.invoke(data);
}
