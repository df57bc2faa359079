/*
 * Compile-time integer codes grouped by tens: 1 ping-pong, 20s chat media, 30s binding, friends,
 * contacts, alarms, class mode and unknown-call rejection, 40s video-call answer and hang-up, 50
 * real-time position, 60s reboot and shutdown.
 */
package com.prinodex.commonservice.model.ws

object WSConst {

    const val PING_PONG = 1
    const val CHAT_TEXT = 20
    const val CHAT_VIDEO = 21
    const val CHAT_VOICE = 22
    const val CHAT_EMOJI = 23
    const val CHAT_PIC = 24

    const val BIND_STATUS = 30 // 绑定解绑
    const val ADD_FRIEND = 32 // 添加好友通知
    const val CONTACT = 33 // 联系人
    const val ALARM = 34 // 手表通知
    const val CLASS_MODE = 35 // 上课模式
    const val VC_INCALL = 40 // 接听视频
    const val VC_HUNGUP = 41 // 挂断视频

    const val REJECT_UNKNOWN = 38 // 拒绝陌生号码来电

    const val POSITION = 50 // 获取实时位置

    const val REBOOT = 60 // 重启
    const val SHUTDOWN = 61 // 关机
}
