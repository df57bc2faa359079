/*
 * Generic response envelope that Gson fills from the ckTid, ckError and ckMessage JSON fields.
 * Their defaults mark a failure until the server supplies values. Subclasses add their payload
 * fields and pass themselves as T.
 */
package com.prinodex.commonservice.model.http

import android.util.Log

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.utils.Logger

/**
 * 返回 基类
 * @param T RESPONSE 反序列化后的 类
 * @param ckTid ckTid
 * @param ckError ckError
 * @param ckMessage ckMessage
 * @param mData mData
 */
open class BaseResponse<T> (
    @SerializedName("ckTid" ) var ckTid: String? = "",
    @SerializedName("ckError") var ckError: String? = "E000001",
    @SerializedName("ckMessage") var ckMessage: String? = "Failure. Failure not specifically defined.",
    var mData:T? = null) {
    companion object {
        /**
         * Builds a default failure response that carries the throwable's message and keeps the
         * default error code, then logs the full stack trace.
         */
        fun <T> unknownError(error: Throwable): BaseResponse<T> {
            val baseModel = BaseResponse<T>()
            baseModel.ckMessage = error.message
            Logger.e("BaseResponse", "unknownError: ${Log.getStackTraceString(error)}")
            return baseModel
        }
    }

    override fun toString(): String {
        return ("BaseModel(ckTid=" + ckTid + ", ckError=" + ckError + ", ckMessage='" + ckMessage + "')")
    }

}
