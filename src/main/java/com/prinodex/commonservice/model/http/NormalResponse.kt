/*
 * Response carrying only the base status fields plus an optional na value.
 */
package com.prinodex.commonservice.model.http

data class NormalResponse(val na: Any? = null) : BaseResponse<NormalResponse>()
