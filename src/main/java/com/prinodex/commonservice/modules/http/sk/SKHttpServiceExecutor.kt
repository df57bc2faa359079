/*
 * Turns a Flowable request into a suspending call and keeps shared failure counters that drive the
 * global setting xp_weak_signal_flag: three failures set it to 1 and successes wind the count back
 * to reset it to 0. Errors and the no-network case return an empty NormalResponse rather than
 * throwing.
 */
package com.prinodex.commonservice.modules.http.sk

import android.provider.Settings

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.NetworkType
import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.model.http.NormalResponse
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.http.XPHttpServiceExecutor
import com.prinodex.commonservice.utils.Logger

import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object SKHttpServiceExecutor {
    const val TAG = "SKHttpServiceExecutor"
    @Volatile
    internal var firstNetExceptionTime: Long = 0
    @Volatile
    internal var lastNetExceptionTime: Long = 0
    @Volatile
    internal var netExceptionTimes = 0

    @Suppress("UNCHECKED_CAST")
    suspend fun execute(flowable: Flowable<out BaseResponse<*>?>?): BaseResponse<*> {
        // With no network the request is never subscribed.
        if (WatchStateChangeImpl.watchBaseInfo.networkType != NetworkType.NETWORK_NO) {
            return suspendCoroutine { continuation ->
                val disposable = flowable?.subscribeOn(Schedulers.io())?.subscribe({ response ->
                    if (netExceptionTimes > 0)
                        netExceptionTimes--
                    val time = System.currentTimeMillis()
                    // Full reset once the count reaches zero or the window began over 5 s ago:
                    // after failures at 0, 1 and 2 s, a success at 3 s leaves 2 and the flag at 1,
                    // another at 6 s resets and writes 0.
                    if (netExceptionTimes <= 0 || (time - lastNetExceptionTime) > 5000) {
                        netExceptionTimes = 0
                        lastNetExceptionTime = 0
                        firstNetExceptionTime = 0
                        Settings.Global.putInt(
                            BaseApplication.globalContext.contentResolver,
                            "xp_weak_signal_flag",
                            0
                        )
                    }
                    continuation.resume(response as BaseResponse<out Any?>)
                }, { error ->
                    Logger.w(TAG, "error -> ${error.message}")
                    val time = System.currentTimeMillis()
                    // Failures within 60 s of the window start add one; a later failure opens a
                    // new window at 1.
                    if (time - lastNetExceptionTime <= 60000) {
                        netExceptionTimes++
                    } else {
                        if (time - firstNetExceptionTime > 5000) {
                            netExceptionTimes = 1
                            lastNetExceptionTime = time
                            firstNetExceptionTime = time
                        }
                    }
                    if(netExceptionTimes >= 3){
                        netExceptionTimes = 3
                        Settings.Global.putInt(
                            BaseApplication.globalContext.contentResolver,
                            "xp_weak_signal_flag",
                            1
                        )
                    }
                    continuation.resume(NormalResponse())
                })
                disposable?.let { XPHttpServiceExecutor.addTo(it, XPHttpServiceExecutor.co) }
            }
        } else {
            return NormalResponse()
        }
    }
}
