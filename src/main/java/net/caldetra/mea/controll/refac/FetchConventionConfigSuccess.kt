/*
 * Saves a non-empty convention configuration string through ConfigurationData, refreshes MeaColor,
 * then passes the string to successHandler.
 */
package net.caldetra.mea.controll.refac

import kotlinx.coroutines.experimental.CoroutineScope
import net.caldetra.mea.database.ConfigurationData
import net.caldetra.mea.util.MeaColor
import net.caldetra.mea.util.Utils

fun CoroutineScope.fetchConventionConfigSuccess(conventionId: String, successHandler : (String) -> Unit, code: Int, data: String) {
    if (Utils.hasContent(data)) {
        val configurationData = ConfigurationData();
        configurationData.insertConfiguration(data, conventionId);
        // Long.valueOf parses conventionId as a decimal, e.g. "42" gives 42L; a non-numeric ID
        // throws NumberFormatException after the first insert has already run.
        configurationData.insertDaysFromConfiguration(data, java.lang.Long.valueOf(conventionId));
        configurationData.insertMenuFromConfiguration(data, java.lang.Long.valueOf(conventionId));
        configurationData.insertDashboard(data, java.lang.Long.valueOf(conventionId));

        MeaColor.getInstance().updateAll();

        // Empty data skips this block, so successHandler is never called in that case.
        successHandler.invoke(data);
    }
}
