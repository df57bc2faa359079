package com.prinodex.commonservice.modules.http

import com.prinodex.commonservice.model.http.BaseRequest
import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor
import com.prinodex.commonservice.utils.Logger

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Runs XP API requests the way SKHttpServiceExecutor runs them: not at all without network, the
 * weak-signal count kept, and an empty NormalResponse for a failure.
 */
object XPHttpServiceExecutor {
    private const val TAG = "XPHttpServiceExecutor"
    val co: CompositeDisposable = CompositeDisposable()

    fun addTo(d: Disposable, c: CompositeDisposable) {
        c.add(d)
    }

    /**
     * req is the body flowable was made from; pushId the push being answered, if any.
     */
    suspend fun execute(pushId: String?, req: BaseRequest, flowable: Flowable<out BaseResponse<*>>?): BaseResponse<*> {
        Logger.d(TAG, "execute ${req.javaClass.simpleName}, pushId: $pushId")
        return SKHttpServiceExecutor.execute(flowable)
    }
}
