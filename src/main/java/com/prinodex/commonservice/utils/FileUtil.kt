/*
 * Each directory path is rebuilt from the application's files dir every time it is read.
 * initMediaDirs creates any missing directory and only logs a failure, without throwing.
 */
package com.prinodex.commonservice.utils

import com.prinodex.commonservice.BaseApplication

import java.io.File

/**
 * Media downloaded for chat and music lives in folders under the app's files dir.
 */
object FileUtil {
    private const val TAG = "FileUtil"

    val voiceDir: String get() = mediaDir("voice")
    val photoDir: String get() = mediaDir("photo")
    val videoDir: String get() = mediaDir("video")
    val musicDir: String get() = mediaDir("music")

    fun initMediaDirs() {
        listOf(voiceDir, photoDir, videoDir, musicDir).forEach {
            val dir = File(it)
            // mkdirs also creates missing parents, and an existing directory is left untouched.
            if (!dir.exists() && !dir.mkdirs()) Logger.w(TAG, "cannot create $it")
        }
    }

    private fun mediaDir(name: String): String {
        return File(BaseApplication.getGlobalContext().filesDir, name).path
    }
}
