/*
 * Downloads one file twice through FileDownloadController from MeaServer. The file must land under
 * CachedDocuments, named by its path's hashCode. The listener must fire once and the server must
 * see one request, so the second call makes no new download.
 */
package net.caldetra.mea.controll.refac

import net.caldetra.mea.ServerTest
import net.caldetra.mea.ServerTestSupport
import net.caldetra.mea.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileDownloadControllerTest : ServerTest() {

    @Test
    fun fileIsStoredOnceUnderItsTypesFolderAndListenersAreTold() {
        var finished = 0
        val listener = object : FileDownloadListener {
            override fun fileDownloadIsFinished() {
                finished++
            }
        }
        FileDownloadController.setFileDownloadListener(listener)
        FileDownloadController.downloadFileFromCMS("/files/guide.txt", eFileType.DOCUMENT)
        ServerTestSupport.waitFor { finished == 1 }
        // This second call for the same path comes before the listener is removed. The asserts
        // below expect no second callback and no second request.
        FileDownloadController.downloadFileFromCMS("/files/guide.txt", eFileType.DOCUMENT)
        FileDownloadController.removeFileDownloadListener(listener)

        // The stored name is String.hashCode of the path, appended after CachedDocuments/.
        val file = File(AppSettings.rootDir, "CachedDocuments/" + "/files/guide.txt".hashCode())
        assertEquals(File("stubs/data/files/guide.txt").readText(), file.readText())
        assertEquals(1, finished)
        assertEquals(1, server.mockWebServer.requestCount)
    }
}
