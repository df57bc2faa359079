package com.prinodex.commonservice.model

/**
 * The telephony carriers row id of an APN this app inserted.
 */
data class ApnIds(val apnId: Long)
