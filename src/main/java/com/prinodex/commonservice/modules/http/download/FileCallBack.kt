/*
 * Copies an OkHttp ResponseBody into destFileName under destFileDir, creating missing directories,
 * and reports through the abstract callbacks a subclass supplies; saveFile blocks the calling
 * thread and closes both streams in finally.
 */
package com.prinodex.commonservice.modules.http.download

import android.util.Log

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import okhttp3.ResponseBody

abstract class FileCallBack<T>(private val destFileDir: String, private val destFileName: String) {

    fun saveFile(body: ResponseBody) {
        var input: InputStream? = null
        val buf = ByteArray(2048)
        var len = 0
        var fos: FileOutputStream? = null

        try {
            input = body.byteStream()
            val dir = File(destFileDir)
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, destFileName)
            fos = FileOutputStream(file)
            // read returns up to 2048 bytes or -1 at end; only len bytes are written since the
            // last chunk is usually partial.
            while (input!!.read(buf).also { len = it } != -1) {
                fos.write(buf, 0, len)
            }
            fos.flush()
            onSuccess(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            onError(e)
        } catch (e: IOException) {
            e.printStackTrace()
            onError(e)
        } finally {
            try {
                input?.close()
                fos?.close()
            } catch (e: IOException) {
                e.message?.let { Log.e("saveFile", it) }
                // Close failures also reach onError, so one call can yield onSuccess then onError.
                onError(e)
            }
        }
    }

    abstract fun onSuccess(file: File)
    abstract fun onError(e: Throwable)
}
