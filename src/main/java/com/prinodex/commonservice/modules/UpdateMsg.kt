/*
 * Handles a chat push by fetching the full message and then either notifying about it or storing
 * it, holding a partial wake lock for at most 10 seconds so the device stays awake meanwhile.
 * Messages whose msgId is already in the database are dropped before any request. On a successful
 * response, type 104 messages only produce a music notification with a sender name from the
 * contact list. Every other type is saved or updated, raises the sender's unread count, triggers a
 * chat notification and is handed to ChatMsgManager.download. Any other response code leaves the
 * database untouched.
 */
package com.prinodex.commonservice.modules

import android.content.Context
import android.os.PowerManager
import com.google.gson.Gson
import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.R
import com.prinodex.commonservice.model.MusicDownloadStatus
import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.model.http.xplora.chat.MsgRepo
import com.prinodex.commonservice.model.http.xplora.chat.MsgReq
import com.prinodex.commonservice.model.mqtt.BaseMessage
import com.prinodex.commonservice.model.ws.WSConst
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor
import com.prinodex.commonservice.utils.Logger

/**
 * 收到推送消息后：拉取消息内容，保存并通知
 * */
suspend fun updateMsg(pushMsg: BaseMessage<*>) {
    Logger.d("ChatMsgManager", "updateMsg")

    val context = BaseApplication.globalContext
    val powerManager: PowerManager =
        context.getSystemService(Context.POWER_SERVICE) as PowerManager

    val wl = powerManager.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "ChatMsgManager:updateMsg"
    )

    // The 10000 ms timeout releases the lock by itself if this function never reaches a release
    // call.
    wl.acquire(10000)
    Logger.d("ChatMsgManager", "updateMsg wl.acquire")

    //数据库去重
    val cacheMsgInfo = DatabaseManager.queryChatMsgByMsgId(pushMsg.data!!.msgId!!)
    if (cacheMsgInfo != null) {
        Logger.w("ChatMsgManager", "msgId already exist, donot download again!!!")

        if (wl.isHeld) {
            wl.release()
        }

        return
    }

    //请求消息
    val newMsgResponse =
        SKHttpServiceExecutor.execute(
            FlowableFactory.getFlowable(
                "/v2/chat/msg",
                MsgReq(pushMsg.data!!.msgId!!),
                pushMsg.data!!.xpPushId
            )
        )

    // Only this response code is treated as success; any other code skips straight to releasing
    // the lock.
    if (newMsgResponse.ckError == "S000001") {
        newMsgResponse as MsgRepo
        Logger.d("ChatMsgManager", "updateMsg CkError.SUCCESS")

        val chatDbEntity = ChatDbDbEntity().from(newMsgResponse.data)

        //保存新消息
        //对于消息是音乐的，则开启独立的消息通知，并且消息不存放在数据库
        if (newMsgResponse.data!!.type!!.toInt() == 104) {

            // The first contact whose userId matches the sender supplies the name, and with no
            // match the notification text is empty.
            var senderName: String? = null
            for (item in DatabaseManager.queryContact()) {
                if (item.userId == chatDbEntity.senderUserId) {
                    senderName = item.name
                    break
                }
            }
            val notificationText = if (senderName != null) {
                String.format(BaseApplication.globalContext.getString(R.string.music_new), senderName)
            } else {
                ""
            }
            //通知栏显示新音乐
            NotificationManager.showMusicNotification(
                Gson().toJson(chatDbEntity),
                MusicDownloadStatus.NEW,
                notificationText
            )

            //不存放数据库

        } else {
            chatDbEntity.filePath = "1"
            if (newMsgResponse.data!!.type!!.toInt() == WSConst.CHAT_VIDEO) {
                chatDbEntity.videoPath = "1"
            }
            //存放数据库
            val localMsgInfo =
                DatabaseManager.queryChatMsgByMsgId(chatDbEntity.msgId!!)
            if (localMsgInfo != null) {
                chatDbEntity._id = localMsgInfo._id
                DatabaseManager.updateChatMsg(chatDbEntity)
            } else {
                //新增插入
                chatDbEntity._id =
                    DatabaseManager.insertChatMsg(chatDbEntity)

                Logger.d("ChatMsgManager", "updateMsg insertChatMsg")
            }

            //联系人列表未读数刷新
            Logger.d("ChatMsgManager","updateMsg before queryContact")
            val contacts = DatabaseManager.queryContact()
            Logger.d("ChatMsgManager","updateMsg after queryContact")
            // Every contact with the sender's userId is incremented, since the loop does not stop
            // at the first match.
            for (contact in contacts) {
                //刷新对方的未读消息
                if (contact.userId == chatDbEntity.senderUserId) {
                    // unRead is kept as a string, so "3" is parsed, incremented and stored as "4".
                    contact.unRead = (contact.unRead.toInt() + 1).toString()
                    DatabaseManager.updateContact(contact)
                }
            }

            //发送本地通知
            Logger.d("ChatMsgManager","updateMsg before showChatNotification")
            NotificationManager.showChatNotification(chatDbEntity)

            Logger.d("ChatMsgManager","updateMsg after showChatNotification")

            // The entity passed here carries the _id assigned by the insert or update above.
            ChatMsgManager.download(newMsgResponse.data!!.type!!.toInt(), chatDbEntity)
        }
    }

    // isHeld guards the release, because the timed lock may already have expired.
    if (wl.isHeld) {
        wl.release()
    }

    Logger.d("ChatMsgManager","updateMsg after wl.release")
}
