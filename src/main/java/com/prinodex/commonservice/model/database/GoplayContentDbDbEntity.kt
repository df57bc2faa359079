package com.prinodex.commonservice.model.database

/**
 * One downloadable content row (watch face, ringtone...). All values are kept as text.
 */
class GoplayContentDbDbEntity {
    var _id: Long? = null
    var cid: String? = null
    var title: String? = null
    var contentType: String? = null
    var size: String? = null
    var url: String? = null
    var status: String? = null
}
