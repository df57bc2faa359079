package com.prinodex.commonservice.model.vm

/**
 * diagnosticUploadStatus is null while nothing has been asked of the logs.
 */
data class DiagnosticStatus(val diagnosticUploadStatus: DiagnosticUploadStatus?)

/**
 * ATTENTION_LATER: an upload failed, the logs are kept and wait for a later upload.
 */
enum class DiagnosticUploadStatus {
    UPLOADING, UPLOADED, ATTENTION_LATER
}
