package com.prinodex.commonservice.model.http

/**
 * 请求 基类
 */
open class BaseRequest {
}
