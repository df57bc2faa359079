package com.prinodex.commonservice.model.database

/**
 * One music message row. path is "0" or "1" until the file is downloaded, then the local file path.
 * The field names match ChatDbDbEntity, so a music chat entity's JSON reads into this class.
 */
class MusicDbDbEntity {
    var _id: Long? = null
    var msgId: String? = null
    var senderUserId: String? = null
    var name: String? = null
    var url: String? = null
    var path: String? = null
}
