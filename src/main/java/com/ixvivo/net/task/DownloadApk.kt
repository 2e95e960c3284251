/*
 * Streams a file from a URL into the external Download directory on a background thread, reporting
 * start, percent progress and success or failure through CallbackUpdated. Callers pass two
 * strings: the URL, and a name used when the URL does not end in .apk. Byte totals published while
 * copying become percentages against contentLength, and onPostExecute picks success or error by
 * whether a File came back.
 */
package com.ixvivo.net.task

import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import com.ixvivo.net.callback.CallbackUpdated
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadApk(var updateCallback: CallbackUpdated, context: Context) :
    AsyncTask<String, Int, File>() {
    private var pathDownload = ""
    private var contentLength = 0
    private var name: String? = null

   init {
       pathDownload = Environment.getExternalStorageDirectory().absolutePath + "/Download"
   }

    /**
     * Any IOException yields null, which onPostExecute reports as onUpdateError.
     */
    override fun doInBackground(vararg params: String): File? {
        return try {
            val url = URL(params[0])
            name = params[1]
            val fileName: String = getFileName(params[0])
            val file = File(pathDownload, fileName)

            if (file.exists()) {
                file.delete()
            }
            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            try {
                // takeIf rejects zero or -1, so the error is thrown and the catch below supplies
                // the length.
                contentLength = connection.contentLength.takeIf { it > 0 } ?: error("Unknown content length")
            } catch (e: Exception) {
                // Fallback length used when the content length can't be read
                contentLength = 8059279
            }
            connection.instanceFollowRedirects = true
            val input: InputStream = connection.inputStream
            val output = FileOutputStream(file, false)
            val data = ByteArray(1024)
            var total: Long = 0
            var count: Int
            while (input.read(data).also { count = it } != -1) {
                total += count.toLong()
                output.write(data, 0, count)
                // Publishes the cumulative byte count, not the chunk size.
                publishProgress(total.toInt())
            }
            output.flush()
            input.close()
            output.close()
            file
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }


    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        // Example: 2,000,000 of 8,000,000 bytes gives 2,000,000*100/8,000,000 = 25. Multiplying as
        // Long avoids Int overflow.
        updateCallback.onUpdateProgress(((values[0]!!.toLong() * 100) / contentLength).toInt())
    }

    override fun onPostExecute(result: File?) {
        if (result != null) {
            updateCallback.onUpdateSuccess(result)
        } else {
            updateCallback.onUpdateError()
        }
    }

    override fun onPreExecute() {
        updateCallback.onUpdateStart()
        super.onPreExecute()
    }

    private fun getFileName(link: String): String {
        // "…/app.apk" keeps "app.apk", while "…/get?id=3" becomes name plus ".apk".
        val index = link.lastIndexOf("/")
        return if (index >= 0) {
            val result = link.substring(index + 1, link.length)
            if (result.endsWith(".apk")) {
                result
            } else {
                "$name.apk"
            }
        } else "$name.apk"
    }

}
