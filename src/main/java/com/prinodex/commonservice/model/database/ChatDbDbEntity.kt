package com.prinodex.commonservice.model.database

import com.prinodex.commonservice.model.http.xplora.chat.MsgData

/**
 * One chat message row. type is the chat type code as text ("20" text, "21" video, "22" voice,
 * "23" emoji, "24" photo); localState "3" is sent and "4" failed.
 */
class ChatDbDbEntity {
    var _id: Long? = null
    var msgId: String? = null
    var type: String? = null
    var senderUserId: String? = null
    var receiverId: String? = null
    var text: String? = null
    var fid: String? = null
    var dur: String? = null
    var emojiId: String? = null
    var url: String? = null
    var name: String? = null
    var time: Long? = null
    var filePath: String? = null
    var videoPath: String? = null
    var localState: String? = null

    /**
     * Copies a fetched message into this entity; a null message leaves it unchanged.
     */
    fun from(data: MsgData?): ChatDbDbEntity {
        data?.let {
            msgId = it.msgId
            type = it.type
            senderUserId = it.senderUserId
            receiverId = it.receiverId
            text = it.text
            fid = it.fid
            dur = it.dur
            emojiId = it.emojiId
            url = it.url
            name = it.name
            time = it.time
        }
        return this
    }
}
