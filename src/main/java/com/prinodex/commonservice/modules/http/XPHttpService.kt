/*
 * Declares the Retrofit endpoints this client calls on its server. Every annotated path begins
 * with "/", so Retrofit resolves it against the base URL's host root and drops any path in the
 * base URL. Most methods POST a request model and return a CustomFlowable of a response model.
 * Many take an optional H-Push-ID header, which Retrofit omits when the argument is null. Three
 * methods break the pattern: download and init return a plain Call, and xpCb takes its whole URL
 * as an argument.
 */
package com.prinodex.commonservice.modules.http

import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.model.http.NormalResponse
import com.prinodex.commonservice.model.http.xplora.CallLogReq
import com.prinodex.commonservice.model.http.xplora.FcmResultReq
import com.prinodex.commonservice.model.http.xplora.GetAlarmListRepo
import com.prinodex.commonservice.model.http.xplora.GetApnDataRepo
import com.prinodex.commonservice.model.http.xplora.GetContactListRepo
import com.prinodex.commonservice.model.http.xplora.GetEmojiListRepo
import com.prinodex.commonservice.model.http.xplora.GetSilentListRepo
import com.prinodex.commonservice.model.http.xplora.GetWifiRepo
import com.prinodex.commonservice.model.http.xplora.InitRepo
import com.prinodex.commonservice.model.http.xplora.InitReq
import com.prinodex.commonservice.model.http.xplora.PercentReq
import com.prinodex.commonservice.model.http.xplora.SetWatchModelInfoReq
import com.prinodex.commonservice.model.http.xplora.UploadIccidReq
import com.prinodex.commonservice.model.http.xplora.chat.DeleteMsgReq
import com.prinodex.commonservice.model.http.xplora.chat.GetMsgStateRepo
import com.prinodex.commonservice.model.http.xplora.chat.GetMsgStateReq
import com.prinodex.commonservice.model.http.xplora.chat.MsgListRepo
import com.prinodex.commonservice.model.http.xplora.chat.MsgListReq
import com.prinodex.commonservice.model.http.xplora.chat.MsgRepo
import com.prinodex.commonservice.model.http.xplora.chat.MsgReq
import com.prinodex.commonservice.model.http.xplora.chat.SendEmojiReq
import com.prinodex.commonservice.model.http.xplora.chat.SendMsgRepo
import com.prinodex.commonservice.model.http.xplora.chat.SendPhotoReq
import com.prinodex.commonservice.model.http.xplora.chat.SendSmsReq
import com.prinodex.commonservice.model.http.xplora.chat.SendTextReq
import com.prinodex.commonservice.model.http.xplora.chat.SendVideoReq
import com.prinodex.commonservice.model.http.xplora.chat.SendVoiceReq
import com.prinodex.commonservice.model.http.xplora.chat.SetMsgReadReq
import com.prinodex.commonservice.model.http.xplora.content.GetContentRepo
import com.prinodex.commonservice.model.http.xplora.content.GetContentReq
import com.prinodex.commonservice.model.http.xplora.content.ReportContentDownloadStatusReq
import com.prinodex.commonservice.model.http.xplora.etc.FirmwareVersionReq
import com.prinodex.commonservice.model.http.xplora.etc.GetXCoinRepo
import com.prinodex.commonservice.model.http.xplora.etc.SOSReq
import com.prinodex.commonservice.model.http.xplora.file.UploadRepo
import com.prinodex.commonservice.model.http.xplora.friend.FriendAddReq
import com.prinodex.commonservice.model.http.xplora.friend.FriendCodeReq
import com.prinodex.commonservice.model.http.xplora.location.CellLocationReq
import com.prinodex.commonservice.model.http.xplora.location.CombainPositionReq
import com.prinodex.commonservice.model.http.xplora.location.GpsLocationReq
import com.prinodex.commonservice.model.http.xplora.location.LocationTrackingStatusReq
import com.prinodex.commonservice.model.http.xplora.location.MultiPositionRepo
import com.prinodex.commonservice.model.http.xplora.location.MultiPositionReq
import com.prinodex.commonservice.model.http.xplora.log.SaveLogRepo
import com.prinodex.commonservice.model.http.xplora.log.SaveLogReq
import com.prinodex.commonservice.model.http.xplora.power.GetSavingModeRepo
import com.prinodex.commonservice.model.http.xplora.power.PowerSetReq
import com.prinodex.commonservice.model.http.xplora.power.SetSavingModeReq
import com.prinodex.commonservice.model.http.xplora.status.StatusGetRepo
import com.prinodex.commonservice.model.http.xplora.status.StatusInfoReq
import com.prinodex.commonservice.model.http.xplora.status.StatusSetReq
import com.prinodex.commonservice.model.http.xplora.step.StepCountReq
import com.prinodex.commonservice.model.http.xplora.weather.GetCurrentWeatherRepo
import com.prinodex.commonservice.model.http.xplora.weather.GetForecastWeatherRepo
import com.prinodex.commonservice.model.http.xplora.weather.GetWeatherReq
import com.prinodex.commonservice.modules.http.converter.CustomFlowable

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Every method must keep a Retrofit HTTP annotation. A method without one makes Retrofit throw
 * when the proxy method is first called.
 */
interface XPHttpService {

    @POST("/v2/mode/power/saving/get")
    fun getPowerSavingMode(@Header("H-Push-ID") pushId: String?): CustomFlowable<GetSavingModeRepo>

    @POST("/v2/mode/power/saving/info")
    fun uploadPowerSavingMode(
        @Header("H-Push-ID") pushId: String?,
        @Body body: SetSavingModeReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * Unlike most uploads, this one returns a specific response model rather than
     * BaseResponse<NormalResponse>.
     */
    @POST("/v2/location/multi")
    fun uploadMultiPosition(
        @Header("H-Push-ID") pushId: String?,
        @Body body: MultiPositionReq
    ): CustomFlowable<MultiPositionRepo>

    /**
     * This method takes no H-Push-ID parameter, so the header is never set on this request.
     */
    @POST("/v2/call/log")
    fun uploadCallLog(@Body body: CallLogReq): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/location/tracking/status")
    fun reportLocationTrackingStatus(
        @Header("H-Push-ID") pushId: String?,
        @Body req: LocationTrackingStatusReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/watch/wifi/get")
    fun getWifi(): CustomFlowable<GetWifiRepo>

    /**
     * Multipart request where type travels as a URL query parameter and the file as a part.
     * Retrofit skips a null part, and a multipart body needs at least one part to be built.
     */
    @Multipart
    @POST("/v2/file/upload")
    fun uploadFile(
        @Query("type") type: Int,
        @Part file: MultipartBody.Part?,
    ): CustomFlowable<UploadRepo>

    /**
     * This fetches a single chat message. Lists go through getChatMsgList instead.
     */
    @POST("/v2/chat/msg")
    fun getChatMsg(
        @Header("H-Push-ID") pushId: String?,
        @Body body: MsgReq
    ): CustomFlowable<MsgRepo>

    /**
     * Forecast and current weather share the same request model and differ only in path and
     * response type.
     */
    @POST("/v2/weather/forecast")
    fun getForecastWeather(@Body body: GetWeatherReq): CustomFlowable<GetForecastWeatherRepo>

    @POST("/v2/weather/current")
    fun getCurrentWeather(@Body body: GetWeatherReq): CustomFlowable<GetCurrentWeatherRepo>

    @POST("/v2/silent/list")
    fun getSilentList(
        @Header("H-Push-ID") pushId: String?
    ): CustomFlowable<GetSilentListRepo>

    /**
     * All the send* chat methods return SendMsgRepo; the delete and mark-read calls return
     * BaseResponse<NormalResponse>.
     */
    @POST("/v2/chat/sms")
    fun sendSmsMsg(@Body body: SendSmsReq): CustomFlowable<SendMsgRepo>

    @POST("/v2/content/download/result")
    fun reportContentDownloadResult(@Body body: ReportContentDownloadStatusReq): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/watch/power/set")
    fun setPowerStatus(
        @Header("H-Push-ID") pushId: String?,
        @Body body: PowerSetReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * Neither friend endpoint takes a push ID.
     */
    @POST("/v2/friend/add")
    fun addFriend(@Body body: FriendAddReq): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/friend/code")
    fun registerFriendCode(@Body body: FriendCodeReq): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/chat/voice")
    fun sendVoiceMsg(@Body body: SendVoiceReq): CustomFlowable<SendMsgRepo>

    @POST("/v2/alarm/list")
    fun getAlarm(@Header("H-Push-ID") pushId: String?): CustomFlowable<GetAlarmListRepo>

    @POST("/v2/contact/list")
    fun getContactList(@Header("H-Push-ID") pushId: String?): CustomFlowable<GetContactListRepo>

    @Streaming
    @GET
    fun download(@Url url: String): Call<ResponseBody>

    /**
     * The push ID here sits next to a body, and Retrofit sends both whether or not the header is
     * null.
     */
    @POST("/v2/content/get")
    fun getGoplayContent(
        @Header("H-Push-ID") pushId: String?,
        @Body body: GetContentReq
    ): CustomFlowable<GetContentRepo>

    @POST("/v2/etc/coin/count")
    fun getXCoin(
        @Header("H-Push-ID") pushId: String?
    ): CustomFlowable<GetXCoinRepo>

    @POST("/v2/emoji/list")
    fun getEmojiList(@Header("H-Push-ID") pushId: String?): CustomFlowable<GetEmojiListRepo>

    @POST("/v2/chat/emoji")
    fun sendEmojiMsg(@Body body: SendEmojiReq): CustomFlowable<SendMsgRepo>

    /**
     * There is no H-Push-ID on this endpoint, unlike most status reports.
     */
    @POST("/v2/etc/sos")
    fun reportSosStatus(
        @Body req: SOSReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/etc/watch/model/set")
    fun uploadWatchModel(
        @Header("H-Push-ID") pushId: String?,
        @Body body: SetWatchModelInfoReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * Reports back the outcome of a push message, with the push ID carried as a header.
     */
    @POST("/v2/fcm/result")
    fun pushResult(
        @Header("H-Push-ID") pushId: String?,
        @Body body: FcmResultReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/watch/log/save")
    fun saveLog(@Body body: SaveLogReq): CustomFlowable<SaveLogRepo>

    @POST("/v2/chat/photo")
    fun sendPhotoMsg(@Body body: SendPhotoReq): CustomFlowable<SendMsgRepo>

    /**
     * Each location upload (cell, GPS, combined) has its own path and request model. Only the
     * multi-position one returns a dedicated response type.
     */
    @POST("/v2/location/cell")
    fun uploadCellPosition(
        @Header("H-Push-ID") pushId: String?,
        @Body req: CellLocationReq,
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * This sends only the optional header and an empty POST body, so the request itself carries
     * the status.
     */
    @POST("/v2/watch/network/status/set")
    fun uploadNetworkStatus(
        @Header("H-Push-ID") pushId: String?
    ): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/location/gps")
    fun uploadGPSPosition(
        @Header("H-Push-ID") pushId: String?,
        @Body req: GpsLocationReq,
    ): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/chat/video")
    fun sendVideoMsg(@Body body: SendVideoReq): CustomFlowable<SendMsgRepo>

    /**
     * Setting status takes no push ID, while the info and get variants below do.
     */
    @POST("/v2/watch/status/set")
    fun setStatus(
        @Body req: StatusSetReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/watch/status/info")
    fun infoStatus(
        @Header("H-Push-ID") pushId: String?,
        @Body req: StatusInfoReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/watch/status/get")
    fun getStatus(
        @Header("H-Push-ID") pushId: String?
    ): CustomFlowable<StatusGetRepo>

    /**
     * Lists messages from a request model and takes no push ID header.
     */
    @POST("/v2/chat/msg/list")
    fun getChatMsgList(@Body body: MsgListReq): CustomFlowable<MsgListRepo>

    @POST("/v2/battery/percent")
    fun uploadBattery(@Body body: PercentReq): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/chat/text")
    fun sendTextMsg(@Body body: SendTextReq): CustomFlowable<SendMsgRepo>

    @POST("/v2/chat/msg/remove")
    fun deleteChatMsg(@Body body: DeleteMsgReq): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/apn/data")
    fun getApnList(@Header("H-Push-ID") pushId: String?): CustomFlowable<GetApnDataRepo>

    @POST("/v2/etc/watch/firmware/version")
    fun uploadWatchVersion(
        @Header("H-Push-ID") pushId: String?,
        @Body body: FirmwareVersionReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * This sends only an empty POST body plus the optional push ID.
     */
    @POST("/v2/watch/factory/reset")
    fun factoryReset(@Header("H-Push-ID") pushId: String?): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * The path comes entirely from url, and tid is appended as an encoded query parameter. The
     * String response type needs a converter that can produce a String.
     */
    @POST
    fun xpCb(
        @Url url: String,
        @Query("tid") tid: String
    ): CustomFlowable<String>

    @POST("/v2/step/count")
    fun uploadStepCount(
        @Header("H-Push-ID") pushId: String?,
        @Body req: StepCountReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * Sends the SIM details in the body and takes no push ID.
     */
    @POST("/v2/watch/updateSIM")
    fun uploadIccid(@Body body: UploadIccidReq): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/chat/msg/read")
    fun setChatMsgRead(@Body body: SetMsgReadReq): CustomFlowable<BaseResponse<NormalResponse>>

    @POST("/v2/location")
    fun uploadCombainPosition(
        @Header("H-Push-ID") pushId: String?,
        @Body body: CombainPositionReq
    ): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * Trailing commas after the last parameter are valid Kotlin and don't change the request.
     */
    @POST("/v2/chat/msg/state")
    fun getChatMsgState(
        @Header("H-Push-ID") pushId: String?,
        @Body body: GetMsgStateReq,
    ): CustomFlowable<GetMsgStateRepo>

    /**
     * Returns a Call rather than CustomFlowable, so the caller chooses between execute() and
     * enqueue(). A Call can run only once, so a retry needs clone().
     */
    @POST("/v2/init")
    fun init(
        @Header("H-Push-ID") pushId: String?,
        @Body initReq: InitReq,
    ): Call<InitRepo>
}
