/*
 * Maps an API path string to one call on the Retrofit service from RetrofitFactory.retrofit() and
 * returns that call's flowable, which the caller subscribes to for a BaseResponse. The caller
 * passes a loosely typed BaseRequest and an optional pushId. Each branch casts the body to the
 * exact request class its endpoint takes, and decides which of the two arguments that endpoint
 * receives. Paths that are not listed return null, so callers have to treat null as an unsupported
 * route rather than as a failed request.
 */
package com.prinodex.commonservice.modules.http

import com.prinodex.commonservice.model.http.BaseRequest
import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.model.http.xplora.CallLogReq
import com.prinodex.commonservice.model.http.xplora.FcmResultReq
import com.prinodex.commonservice.model.http.xplora.PercentReq
import com.prinodex.commonservice.model.http.xplora.SetWatchModelInfoReq
import com.prinodex.commonservice.model.http.xplora.UploadIccidReq
import com.prinodex.commonservice.model.http.xplora.chat.DeleteMsgReq
import com.prinodex.commonservice.model.http.xplora.chat.GetMsgStateReq
import com.prinodex.commonservice.model.http.xplora.chat.MsgListReq
import com.prinodex.commonservice.model.http.xplora.chat.MsgReq
import com.prinodex.commonservice.model.http.xplora.chat.SendEmojiReq
import com.prinodex.commonservice.model.http.xplora.chat.SendPhotoReq
import com.prinodex.commonservice.model.http.xplora.chat.SendSmsReq
import com.prinodex.commonservice.model.http.xplora.chat.SendTextReq
import com.prinodex.commonservice.model.http.xplora.chat.SendVideoReq
import com.prinodex.commonservice.model.http.xplora.chat.SendVoiceReq
import com.prinodex.commonservice.model.http.xplora.chat.SetMsgReadReq
import com.prinodex.commonservice.model.http.xplora.content.GetContentReq
import com.prinodex.commonservice.model.http.xplora.content.ReportContentDownloadStatusReq
import com.prinodex.commonservice.model.http.xplora.etc.FirmwareVersionReq
import com.prinodex.commonservice.model.http.xplora.etc.SOSReq
import com.prinodex.commonservice.model.http.xplora.friend.FriendAddReq
import com.prinodex.commonservice.model.http.xplora.friend.FriendCodeReq
import com.prinodex.commonservice.model.http.xplora.location.CellLocationReq
import com.prinodex.commonservice.model.http.xplora.location.CombainPositionReq
import com.prinodex.commonservice.model.http.xplora.location.GpsLocationReq
import com.prinodex.commonservice.model.http.xplora.location.LocationTrackingStatusReq
import com.prinodex.commonservice.model.http.xplora.location.MultiPositionReq
import com.prinodex.commonservice.model.http.xplora.log.SaveLogReq
import com.prinodex.commonservice.model.http.xplora.power.PowerSetReq
import com.prinodex.commonservice.model.http.xplora.power.SetSavingModeReq
import com.prinodex.commonservice.model.http.xplora.status.StatusInfoReq
import com.prinodex.commonservice.model.http.xplora.status.StatusSetReq
import com.prinodex.commonservice.model.http.xplora.step.StepCountReq
import com.prinodex.commonservice.model.http.xplora.weather.GetWeatherReq

import io.reactivex.Flowable

/**
 * A stateless singleton with no fields, so getFlowable needs no setup call before it is used.
 */
internal object FlowableFactory {
    /**
     * The path must equal a key exactly, with no prefix or trailing-slash matching, so
     * "/v2/location" and "/v2/location/multi" are separate routes. The requestBody must be an
     * instance of the class its branch casts to, or the `as` cast throws ClassCastException before
     * the Retrofit method is invoked. Because the casts target non-null types, a null body also
     * throws in every branch that casts it. Branches such as factory reset, status get, alarm list
     * and wifi get never read requestBody.
     */
    fun getFlowable(path: String, requestBody: BaseRequest?, pushId: String?): Flowable<out BaseResponse<*>>? {
        // The service is fetched before the path is matched, so a path that falls through to null
        // still makes this call.
        val retrofit = RetrofitFactory.retrofit()
        // The branches differ in which arguments they forward. For example,
        // "/v2/watch/status/info" sends both pushId and the StatusInfoReq, while
        // "/v2/watch/status/set" sends only the StatusSetReq and drops pushId. "/v2/fcm/result" is
        // the only branch that force-unwraps pushId, so calling it with a null pushId throws
        // NullPointerException; the other branches pass pushId through as nullable. Both weather
        // routes take GetWeatherReq, so the same body can be sent to either the current or the
        // forecast endpoint.
        when (path) {
            "/v2/watch/factory/reset" -> return retrofit.factoryReset(pushId).flowable
            "/v2/watch/status/set" -> return retrofit.setStatus(requestBody as StatusSetReq).flowable
            "/v2/watch/status/info" -> return retrofit.infoStatus(pushId, requestBody as StatusInfoReq).flowable
            "/v2/watch/status/get" -> return retrofit.getStatus(pushId).flowable
            "/v2/watch/power/set" -> return retrofit.setPowerStatus(pushId, requestBody as PowerSetReq).flowable
            "/v2/watch/wifi/get" -> return retrofit.getWifi().flowable
            "/v2/watch/log/save" -> return retrofit.saveLog(requestBody as SaveLogReq).flowable
            "/v2/fcm/result" -> return retrofit.pushResult(pushId!!, requestBody as FcmResultReq).flowable

            "/v2/chat/emoji" -> return retrofit.sendEmojiMsg(requestBody as SendEmojiReq).flowable
            "/v2/chat/photo" -> return retrofit.sendPhotoMsg(requestBody as SendPhotoReq).flowable
            "/v2/chat/text" -> return retrofit.sendTextMsg(requestBody as SendTextReq).flowable
            "/v2/chat/msg" -> return retrofit.getChatMsg(pushId, requestBody as MsgReq).flowable
            "/v2/chat/voice" -> return retrofit.sendVoiceMsg(requestBody as SendVoiceReq).flowable
            "/v2/chat/video" -> return retrofit.sendVideoMsg(requestBody as SendVideoReq).flowable
            "/v2/chat/sms" -> return retrofit.sendSmsMsg(requestBody as SendSmsReq).flowable
            "/v2/chat/msg/list" -> return retrofit.getChatMsgList(requestBody as MsgListReq).flowable
            "/v2/chat/msg/state" -> return retrofit.getChatMsgState(pushId, requestBody as GetMsgStateReq).flowable
            "/v2/chat/msg/read" -> return retrofit.setChatMsgRead(requestBody as SetMsgReadReq).flowable
            "/v2/chat/msg/remove" -> return retrofit.deleteChatMsg(requestBody as DeleteMsgReq).flowable



            "/v2/alarm/list" -> return retrofit.getAlarm(pushId).flowable

            "/v2/emoji/list" -> return retrofit.getEmojiList(pushId).flowable

            "/v2/contact/list" -> return retrofit.getContactList(pushId).flowable
            "/v2/friend/code" -> return retrofit.registerFriendCode(requestBody as FriendCodeReq).flowable
            "/v2/friend/add" -> return retrofit.addFriend(requestBody as FriendAddReq).flowable
            "/v2/call/log" -> return retrofit.uploadCallLog(requestBody as CallLogReq).flowable

            "/v2/location/multi" -> return retrofit.uploadMultiPosition(pushId, requestBody as MultiPositionReq).flowable
            "/v2/location" -> return retrofit.uploadCombainPosition(pushId, requestBody as CombainPositionReq).flowable
            "/v2/location/cell" -> return retrofit.uploadCellPosition(pushId, requestBody as CellLocationReq).flowable
            "/v2/location/gps" -> return retrofit.uploadGPSPosition(pushId, requestBody as GpsLocationReq).flowable

            "/v2/step/count" -> return retrofit.uploadStepCount(pushId, requestBody as StepCountReq).flowable
            "/v2/watch/network/status/set" -> return retrofit.uploadNetworkStatus(pushId).flowable
            "/v2/battery/percent" -> return retrofit.uploadBattery(requestBody as PercentReq).flowable
            "/v2/etc/watch/firmware/version" -> return retrofit.uploadWatchVersion(pushId, requestBody as FirmwareVersionReq).flowable
            "/v2/watch/updateSIM" -> return retrofit.uploadIccid(requestBody as UploadIccidReq).flowable
            "/v2/etc/watch/model/set" -> return retrofit.uploadWatchModel(pushId, requestBody as SetWatchModelInfoReq).flowable
            "/v2/etc/sos" -> return retrofit.reportSosStatus(requestBody as SOSReq).flowable
            "/v2/location/tracking/status" -> return retrofit.reportLocationTrackingStatus(pushId, requestBody as LocationTrackingStatusReq).flowable

            "/v2/etc/coin/count" -> return retrofit.getXCoin(pushId).flowable
            "/v2/weather/current" -> return retrofit.getCurrentWeather(requestBody as GetWeatherReq).flowable
            "/v2/weather/forecast" -> return retrofit.getForecastWeather(requestBody as GetWeatherReq).flowable

            "/v2/apn/data" -> return retrofit.getApnList(pushId).flowable

            "/v2/silent/list" -> return retrofit.getSilentList(pushId).flowable

            "/v2/mode/power/saving/get" -> return retrofit.getPowerSavingMode(pushId).flowable
            "/v2/mode/power/saving/info" -> return retrofit.uploadPowerSavingMode(pushId, requestBody as SetSavingModeReq).flowable

            "/v2/content/get" -> return retrofit.getGoplayContent(pushId, requestBody as GetContentReq).flowable
            "/v2/content/download/result" -> return retrofit.reportContentDownloadResult(requestBody as ReportContentDownloadStatusReq).flowable
            else -> {
            }
        }
        // Reached only through the empty else branch, meaning the path matched none of the keys
        // above; the null return is how an unknown route is reported.
        return null
    }
}
