package com.prinodex.commonservice.modules.http.converter

import io.reactivex.Flowable

/**
 * What the service methods return: the request as a Flowable of the decoded reply.
 */
class CustomFlowable<T>(val flowable: Flowable<T>)
