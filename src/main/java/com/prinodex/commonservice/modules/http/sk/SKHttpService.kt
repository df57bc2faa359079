package com.prinodex.commonservice.modules.http.sk

import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.model.http.NormalResponse
import com.prinodex.commonservice.model.http.sk.AddFriendReq
import com.prinodex.commonservice.model.http.sk.DeviceWristwatchBindingRepo
import com.prinodex.commonservice.model.http.sk.DeviceWristwatchExchangeRepo
import com.prinodex.commonservice.model.http.sk.GenerateFriendCodeRepo
import com.prinodex.commonservice.model.http.sk.GenerateFriendCodeReq
import com.prinodex.commonservice.model.http.sk.GetAlarmRepo
import com.prinodex.commonservice.model.http.sk.GetBlockUnknownCallRepo
import com.prinodex.commonservice.model.http.sk.GetSchoolModeRepo
import com.prinodex.commonservice.model.http.sk.GetWristwatchContactPersonRepo
import com.prinodex.commonservice.model.http.sk.PositionIotReq
import com.prinodex.commonservice.model.http.sk.SKUploadRepo
import com.prinodex.commonservice.modules.http.converter.CustomFlowable

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * 接口统一描述
 *
 */
interface SKHttpService {
    /**
     * 位置上报
     */
    @POST("/api/v2/locatectx/location/iot")
    fun positionIot(@Body positionIot: PositionIotReq): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * 获取联系人
     */
    @GET("/api/v2/userctx/user/child/contacts/wristwatch/get")
    fun getContact(): CustomFlowable<GetWristwatchContactPersonRepo>

    /**
     * 生成好友码
     */
    @POST("/api/v2/userctx/user/child/contacts/wristwatch/friend/generate-code")
    fun generateFriendCode(@Body generateFriendCodeReq: GenerateFriendCodeReq): CustomFlowable<GenerateFriendCodeRepo>

    /**
     * Adds the friend whose friend code AddFriendReq carries.
     */
    @POST("/api/v2/userctx/user/child/contacts/wristwatch/friend/add")
    fun addFriend(@Body addFriendReq: AddFriendReq): CustomFlowable<BaseResponse<NormalResponse>>

    /**
     * 交换ticket
     */
    @GET("/api/v2/userctx/user/child/device/wristwatch/exchange")
    fun exchangeTicket(@Query("hc") hc: String): CustomFlowable<DeviceWristwatchExchangeRepo>

    /**
     * 获取绑定状态
     */
    @GET("/api/v2/userctx/user/child/device/wristwatch/binding")
    fun getBindingStatus(@Query("ticket") ticket: String): CustomFlowable<DeviceWristwatchBindingRepo>


    /**
     * 获取闹钟
     */
    @GET("/api/v2/userctx/user/alarm-clock/wristwatch/getall")
    fun getAlarm(): CustomFlowable<GetAlarmRepo>

    /**
     * 上传文件
     */
    @Multipart
    @POST("/api/v2/userctx/file/upload")
    fun uploadFile(
        @Part file: MultipartBody.Part?,
        @Part("fileType") fileType: RequestBody?
    ): CustomFlowable<SKUploadRepo>

    /**
     * 获取禁用拦截设置
     */
    @GET("/api/v2/userctx/user/child/school-disable/wristwatch/getall")
    fun getSchoolMode(): CustomFlowable<GetSchoolModeRepo>


    /**
     * 获取拦截设置
     */
    @GET("/api/v2/userctx/user/child/block-unknown-call/get")
    fun getBlockUnknownCall(@Query("cid") cid: String): CustomFlowable<GetBlockUnknownCallRepo>
}
