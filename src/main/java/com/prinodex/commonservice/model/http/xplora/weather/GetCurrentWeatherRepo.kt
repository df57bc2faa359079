/*
 * Current weather response; temperature and weather are null when the body omits them, so callers
 * must check both.
 */
package com.prinodex.commonservice.model.http.xplora.weather

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

data class GetCurrentWeatherRepo(
    @SerializedName("temperature")
    val temperature: Int? = null,
    @SerializedName("weather")
    val weather: String? = null
) : BaseResponse<GetCurrentWeatherRepo>()
