package com.prinodex.commonservice.model.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.prinodex.commonservice.modules.service.diagnostic.DiagnosticService
import com.prinodex.commonservice.utils.Logger

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * State behind the diagnostic attention screen. It is shared by key (shareViewModels), so an
 * upload started from the screen keeps running after the screen closes.
 */
class DiagnosticViewModel : ViewModel() {

    private val _status = MutableLiveData<DiagnosticStatus?>(DiagnosticStatus(null))
    val status: LiveData<DiagnosticStatus?> = _status

    private val _lockKey = MutableLiveData(false)
    /**
     * True while the screen holds the keys.
     */
    val lockKey: LiveData<Boolean> = _lockKey

    fun lockKey(lock: Boolean) {
        _lockKey.value = lock
    }

    /**
     * The user has seen that the upload is left for later.
     */
    fun onCancel() {
        _status.value = DiagnosticStatus(null)
    }

    fun deleteLog() {
        DiagnosticService.deleteLogs()
    }

    fun resetStatus(logging: Boolean) {
        DiagnosticService.setLogging(logging)
        _status.value = DiagnosticStatus(null)
    }

    /**
     * Uploads every log; any failure keeps the logs and leaves the status at ATTENTION_LATER.
     */
    fun uploadNow() {
        _status.value = DiagnosticStatus(DiagnosticUploadStatus.UPLOADING)
        GlobalScope.launch {
            val uploaded = DiagnosticService.uploadLogs()
            Logger.d(TAG, "uploadNow uploaded: $uploaded")
            _status.postValue(
                DiagnosticStatus(
                    if (uploaded) DiagnosticUploadStatus.UPLOADED else DiagnosticUploadStatus.ATTENTION_LATER
                )
            )
        }
    }

    companion object {
        private const val TAG = "DiagnosticViewModel"
    }
}
