/*
 * Decodes each incoming websocket text message with Gson into a BaseWSMessage and acts on its
 * msgType. A pong is logged, and a bind-status change refreshes the binding state. A contact
 * change reloads the contact list into the database, and a position command asks for one location
 * fix. Unknown types are ignored.
 */
package com.prinodex.commonservice.modules.ws

import com.google.gson.Gson
import com.prinodex.commonservice.model.database.ContactDbDbEntity
import com.prinodex.commonservice.model.http.sk.GetWristwatchContactPersonRepo
import com.prinodex.commonservice.model.ws.BaseWSMessage
import com.prinodex.commonservice.model.ws.WSConst
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor
import com.prinodex.commonservice.modules.http.sk.SKRetrofitFactory
import com.prinodex.commonservice.modules.service.position.Position
import com.prinodex.commonservice.utils.Logger

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object WSMessageParser {

    @OptIn(DelicateCoroutinesApi::class)
    fun parser(msg: String) {
        val message = Gson().fromJson(msg, BaseWSMessage::class.java)

        when(message.msgType) {
            WSConst.PING_PONG -> {
                Logger.e("ws", "ws -- receive PONG")
            }
            WSConst.BIND_STATUS -> {  // 绑定状态改变
                WatchStateChangeImpl.getBindStatus()
            }
            WSConst.CONTACT -> {  // 亲情通话成员列表更新
                // Contacts are synced only once the watch is activated; until then the message is
                // dropped.
                if(!WatchStateChangeImpl.watchBaseInfo.activated){
                    return
                }
                // The HTTP fetch runs in a global coroutine, so parser returns before any contact
                // is stored, and the work is not tied to any lifecycle.
                GlobalScope.launch {
                    val rs = SKHttpServiceExecutor.execute(SKRetrofitFactory.retrofit().getContact().flowable) as GetWristwatchContactPersonRepo
                    val contacts = rs.persons
                    // Each returned person is converted to a database entity and written one at a
                    // time.
                    for (contact in contacts) {
                        val dbContact = ContactDbDbEntity().from(contact)
                        DatabaseManager.updateContact(dbContact)
                    }
                }
            }
            WSConst.POSITION -> {  // 定位指令
                Position().executePosition(null, Position.MODE_ONCE)
            }
            else -> {

            }
        }
    }
}
