package com.prinodex.commonservice.model.http.xplora.weather

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

import java.util.ArrayList

/**
 * One entry per coming day: date (yyyy-MM-dd), low and high temperature and weather.
 */
data class GetForecastWeatherRepo(
    @SerializedName("list")
    val list: ArrayList<Day>? = null
) : BaseResponse<GetForecastWeatherRepo>() {
    data class Day(
        @SerializedName("date")
        val date: String,
        @SerializedName("low")
        val low: Int,
        @SerializedName("high")
        val high: Int,
        @SerializedName("weather")
        val weather: String
    )
}
