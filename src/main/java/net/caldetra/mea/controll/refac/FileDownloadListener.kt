package net.caldetra.mea.controll.refac

/**
 * Told when a download of FileDownloadController has been stored.
 */
interface FileDownloadListener {
    fun fileDownloadIsFinished()
}
