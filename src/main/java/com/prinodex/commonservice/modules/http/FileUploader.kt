package com.prinodex.commonservice.modules.http

import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.model.http.NormalResponse
import com.prinodex.commonservice.model.ws.WSConst
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor
import com.prinodex.commonservice.utils.Logger

import java.io.File

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

object FileUploader {
    private const val TAG = "FileUploader"

    /**
     * The upload type is the chat message type the file is sent with: 24 photo, 22 voice, 21
     * video.
     */
    private val types = mapOf("png" to WSConst.CHAT_PIC, "amr" to WSConst.CHAT_VOICE, "mp4" to WSConst.CHAT_VIDEO)

    /**
     * Uploads the file as the multipart part "file". Returns the server's UploadRepo, or an empty
     * NormalResponse when the file is missing or the upload fails.
     */
    suspend fun execute(fileType: String, filePath: String): BaseResponse<*> {
        val file = File(filePath)
        if (!file.isFile) {
            Logger.w(TAG, "no file: $filePath")
            return NormalResponse()
        }
        val part = MultipartBody.Part.createFormData(
            "file", file.name, file.asRequestBody("application/octet-stream".toMediaType())
        )
        val flowable = RetrofitFactory.fileRetrofit(filePath).uploadFile(types[fileType] ?: 0, part).flowable
        return SKHttpServiceExecutor.execute(flowable)
    }
}
