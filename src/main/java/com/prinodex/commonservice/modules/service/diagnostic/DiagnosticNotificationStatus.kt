package com.prinodex.commonservice.modules.service.diagnostic

enum class DiagnosticNotificationStatus {
    RUNNING, PENDING
}
