package com.prinodex.commonservice.modules.http.converter

import com.google.gson.reflect.TypeToken

import io.reactivex.Flowable

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * Adapts CustomFlowable<T> by wrapping RxJava2's Flowable<T> adapter, so a failed request (HTTP
 * error or IOException) reaches the subscriber's onError.
 */
class RespAdapterFactory : CallAdapter.Factory() {
    private val rxFactory = RxJava2CallAdapterFactory.create()

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != CustomFlowable::class.java) return null
        val bodyType = getParameterUpperBound(0, returnType as ParameterizedType)
        val flowableType = TypeToken.getParameterized(Flowable::class.java, bodyType).type
        @Suppress("UNCHECKED_CAST")
        val delegate = rxFactory.get(flowableType, annotations, retrofit) as CallAdapter<Any, Any>
        return object : CallAdapter<Any, CustomFlowable<Any>> {
            override fun responseType(): Type = delegate.responseType()

            @Suppress("UNCHECKED_CAST")
            override fun adapt(call: Call<Any>): CustomFlowable<Any> =
                CustomFlowable(delegate.adapt(call) as Flowable<Any>)
        }
    }
}
