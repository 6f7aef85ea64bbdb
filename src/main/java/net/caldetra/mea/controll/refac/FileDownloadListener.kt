package net.caldetra.mea.controll.refac

/**
 * Told when a download of FileDownloadController has ended, stored or failed.
 */
interface FileDownloadListener {
    fun fileDownloadIsFinished()
}
