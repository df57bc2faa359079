/*
 * Runs the init request synchronously and turns its outcome into one BaseResponse. That response
 * starts as a generic failure and is overwritten only when the server answers with the success
 * code S000001.
 */
package com.prinodex.commonservice.modules.http

import com.prinodex.commonservice.model.Config
import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.model.http.xplora.InitRepo
import com.prinodex.commonservice.model.http.xplora.InitReq
import com.prinodex.commonservice.utils.Logger

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import retrofit2.Response

internal object RefreshToken {
    private const val TAG = "Init"
    val co: CompositeDisposable = CompositeDisposable()

    //region DSL
    fun Disposable.addTo(c: CompositeDisposable) {
        // This is a member extension, so it can only be called inside RefreshToken's scope; it
        // adds the receiver subscription to the given composite, such as co.
        c.add(this)
    }
    //endregion

    fun refresh(pushId: String?, initReq: InitReq): BaseResponse<*> {
        // This default failure is what the caller gets back for a missing IMEI, a thrown
        // exception, an HTTP error, an empty body, or any ckError other than S000001.
        val result = BaseResponse<Any?>(
                "-1",
                "E000001",
                "Failure. Failure not specifically defined.",
                null
        )
        Logger.d(TAG, "before synchronized")
        // Without an IMEI the server must not be contacted
        if (Config.IMEI.isEmpty()) {
            Logger.e(
                    TAG,
                    "IMEI MISSING DO NOT CONNECT SERVER!!!"
            )
            return result
        }
        try {
            // execute() blocks the calling thread until the network round trip finishes.
            val r = RetrofitFactory.initRetrofit(initReq.secret).init(pushId, initReq).execute()
            if (r.isSuccessful && r.body() != null && r.body()!!.ckError == "S000001") {
                result.ckError = r.body()!!.ckError
                result.ckMessage = r.body()!!.ckMessage
                // mData holds the entire init response body, not a field nested inside it.
                result.mData = r.body()

            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e(
                    TAG,
                    "Exception when init: ${e.message}"
            )
        }
        return result
    }

}
