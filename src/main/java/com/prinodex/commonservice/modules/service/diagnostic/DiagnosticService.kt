package com.prinodex.commonservice.modules.service.diagnostic

import android.content.Context

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.http.xplora.file.UploadRepo
import com.prinodex.commonservice.model.http.xplora.log.SaveLogReq
import com.prinodex.commonservice.modules.NotificationManager
import com.prinodex.commonservice.modules.http.FileUploader
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.XPHttpServiceExecutor
import com.prinodex.commonservice.utils.Logger

import java.io.File

/**
 * The diagnostic logs are the files in filesDir/diag. The status is "LOGGING" while logging is on,
 * "UPLOADING" during an upload, "PENDING" while logs wait to be uploaded and "IDLE" otherwise.
 * Every change is shown through the diagnostic notification.
 */
object DiagnosticService {
    private const val TAG = "DiagnosticService"
    private const val KEY_LOGGING = "logging"

    @Volatile
    private var uploading = false

    private val prefs
        get() = BaseApplication.getGlobalContext().getSharedPreferences("diagnostic", Context.MODE_PRIVATE)

    private val logDir: File
        get() = File(BaseApplication.getGlobalContext().filesDir, "diag")

    private fun getLogs(): List<File> = logDir.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()

    fun checkLoggingStatus(): String = when {
        uploading -> "UPLOADING"
        prefs.getBoolean(KEY_LOGGING, false) -> "LOGGING"
        getLogs().isNotEmpty() -> "PENDING"
        else -> "IDLE"
    }

    fun setLogging(logging: Boolean) {
        prefs.edit().putBoolean(KEY_LOGGING, logging).apply()
        onStatusChanged()
    }

    fun deleteLogs() {
        getLogs().forEach { it.delete() }
        onStatusChanged()
    }

    /**
     * Each log is uploaded as a file and saved by its fid; a saved log is deleted. Returns true
     * when every log was saved.
     */
    suspend fun uploadLogs(): Boolean {
        uploading = true
        onStatusChanged()
        var allSaved = true
        for (log in getLogs()) {
            val upload = FileUploader.execute(log.extension, log.path)
            if (upload.ckError != "S000001") {
                allSaved = false
                continue
            }
            val req = SaveLogReq((upload as UploadRepo).fid)
            val save = XPHttpServiceExecutor.execute(null, req, FlowableFactory.getFlowable("/v2/watch/log/save", req, null))
            if (save.ckError == "S000001") {
                log.delete()
            } else {
                allSaved = false
            }
        }
        Logger.d(TAG, "uploadLogs allSaved: $allSaved")
        uploading = false
        onStatusChanged()
        return allSaved
    }

    private fun onStatusChanged() {
        val status = checkLoggingStatus()
        Logger.d(TAG, "status: $status")
        NotificationManager.cancelNotificationDiagnostic()
        when (status) {
            "IDLE" -> {}
            "LOGGING", "UPLOADING" -> NotificationManager.showDiagnosticRunning()
            else -> NotificationManager.showDiagnosticPending()
        }
    }
}
