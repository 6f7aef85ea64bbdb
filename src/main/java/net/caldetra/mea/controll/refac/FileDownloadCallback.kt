package net.caldetra.mea.controll.refac

import android.os.Handler
import android.os.Looper
import net.caldetra.mea.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * Writes a downloaded body to its file (through a temporary file, so a broken download leaves no
 * file behind), then notifies FileDownloadController's listeners on the main looper; a failed
 * download notifies them too, without a file.
 */
class FileDownloadCallback(private val filePath: String) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("FileDownloadCallback", "Download failed: " + e.message)
        Handler(Looper.getMainLooper()).post { FileDownloadController.notifyListeners() }
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (!it.isSuccessful) {
                Log.e("FileDownloadCallback", "Download failed: HTTP " + it.code())
                return@use
            }
            val file = File(filePath)
            file.parentFile?.mkdirs()
            val part = File("$filePath.part")
            part.outputStream().use { out -> it.body()!!.byteStream().copyTo(out) }
            if (!part.renameTo(file)) {
                part.delete()
                return@use
            }
        }
        Handler(Looper.getMainLooper()).post { FileDownloadController.notifyListeners() }
    }
}
