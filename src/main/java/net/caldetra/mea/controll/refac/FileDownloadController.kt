package net.caldetra.mea.controll.refac

import java.io.File
import java.util.ArrayList

import net.caldetra.mea.network.core.Endpoints
import net.caldetra.mea.network.core.RestClient
import net.caldetra.mea.settings.AppSettings
import net.caldetra.mea.settings.GlobalPreferences
import net.caldetra.mea.user.UserManager
import net.caldetra.mea.user.UserPreferences
import net.caldetra.mea.util.Log

import okhttp3.Request

object FileDownloadController {

    private val fileDownloadListenerList = ArrayList<FileDownloadListener>()

    /**
     * Downloads a file from a given url to a specific path in dependence of the filetype
     */
    fun downloadFileFromCMS(url: String, fileType: eFileType, withSession: Boolean = false) {

        var filePath = ""

        // build file path based on filetype
        when (fileType) {
            eFileType.FILE -> {
                // The file name is url.hashCode(), so the same url always maps to the same cached
                // file. Different urls with equal hashes share one file.
                filePath = AppSettings.rootDir.toString() + "/GenericContent/" + url.hashCode().toString()
            }
            eFileType.IMAGE -> {
                filePath = AppSettings.rootDir.toString() + "/CachedPictures/" + url.hashCode().toString()
            }
            eFileType.DOCUMENT -> {
                filePath = AppSettings.rootDir.toString() + "/CachedDocuments/" + url.hashCode().toString()
            }
        }

        // download file if it does not exists
        if (!File(filePath).exists()) {
            Log.d("FileDownloadController", "Download File: " + url)

            var saveUrl = url

            // check if url is already complete
            if (!url.contains(Endpoints.C_BASE_URL)) {
                // A relative path is prefixed, e.g. "/files/a" becomes C_BASE_URL +
                // "/conference/api/files/a". A url containing the base url anywhere is used as is.
                saveUrl = Endpoints.C_BASE_URL + "/conference/api" + url
            }
            if(withSession) {

                var sessionId = ""

                // check if user is logged in
                if (UserManager.isLoggedIn()) {
                    // get session id from preferences
                    sessionId = UserPreferences.getSessionIdentifier()
                } else {
                    // get uuid from preferences
                    sessionId = GlobalPreferences.getInstance().uuid
                }

                saveUrl += "?session=" + sessionId
            }



            // create request to download file
            val request = Request.Builder()
                    .url(saveUrl)
                    .build()

            // execute request & bind callback
            RestClient.getClient().getHttpClient().newCall(request).enqueue(FileDownloadCallback(filePath))
        }
    }

    /**
     * Sets a fileDownloadListener
     */
    fun setFileDownloadListener(listener: FileDownloadListener) {
        // Duplicates are ignored, so each listener is notified once per notifyListeners call.
        if (!fileDownloadListenerList.contains(listener)) {
            fileDownloadListenerList.add(listener)
        }
    }

    /*
     * Removes a fileDownloadListener
     */
    fun removeFileDownloadListener(listener: FileDownloadListener) {
        if (fileDownloadListenerList.contains(listener)) {
            fileDownloadListenerList.remove(listener)
        }
    }

    /*
     * Notifies all fileDownloadListeners
     */
    internal fun notifyListeners() {
        for (listener in fileDownloadListenerList) {
            listener.fileDownloadIsFinished()
        }
    }

}
