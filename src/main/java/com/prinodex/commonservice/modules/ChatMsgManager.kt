package com.prinodex.commonservice.modules

import com.prinodex.commonservice.model.MusicDownloadStatus
import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.model.database.MusicDbDbEntity
import com.prinodex.commonservice.model.http.xplora.chat.MsgListRepo
import com.prinodex.commonservice.model.http.xplora.chat.MsgListReq
import com.prinodex.commonservice.modules.callbacks.ProgressListener
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.download.FileCallBack
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor
import com.prinodex.commonservice.modules.http.sk.SKRetrofitFactory
import com.prinodex.commonservice.utils.FileUtil
import com.prinodex.commonservice.utils.Logger

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Media downloads of chat messages and music, and catching up on messages.
 */
object ChatMsgManager {
    private const val TAG = "ChatMsgManager"

    private const val TYPE_VIDEO = 21
    private const val TYPE_VOICE = 22
    private const val TYPE_PHOTO = 24
    private const val TYPE_MUSIC = 104

    /**
     * msgIds of the music downloads running now, so a second request for one is dropped.
     */
    private val musicDownloading = HashSet<String>()

    /**
     * Downloads the media of a voice, photo or video message into the media folders and stores the
     * local paths in the message row. The media is named by url, or else by fid, each relative to
     * the media server or a full URL; a video's "cover,video" pair is split at the comma. A
     * failed file keeps its "1" (not downloaded).
     */
    suspend fun download(type: Int, entity: ChatDbDbEntity) {
        val dir = when (type) {
            TYPE_VOICE -> FileUtil.voiceDir
            TYPE_PHOTO -> FileUtil.photoDir
            TYPE_VIDEO -> FileUtil.videoDir
            else -> return
        }
        val sources = (entity.url?.takeIf { it.isNotBlank() } ?: entity.fid ?: "").split(",")
        withContext(Dispatchers.IO) {
            when (type) {
                TYPE_VOICE -> saveTo(sources[0], dir, "${entity.msgId}.amr", null)?.let { entity.filePath = it.path }
                TYPE_PHOTO -> saveTo(sources[0], dir, "${entity.msgId}.jpg", null)?.let { entity.filePath = it.path }
                TYPE_VIDEO -> {
                    saveTo(sources[0], dir, "${entity.msgId}.jpg", null)?.let { entity.filePath = it.path }
                    sources.getOrNull(1)?.let { video ->
                        saveTo(video, dir, "${entity.msgId}.mp4", null)?.let { entity.videoPath = it.path }
                    }
                }
            }
        }
        DatabaseManager.updateChatMsg(entity)
    }

    /**
     * Downloads a music message into the music folder, showing its progress. The row's path is "1"
     * while it is not downloaded (retried on Wi-Fi) and the file's path afterwards.
     */
    fun downloadMP3(entity: MusicDbDbEntity) {
        val msgId = entity.msgId ?: ""
        synchronized(musicDownloading) {
            if (!musicDownloading.add(msgId)) {
                Logger.w(TAG, "downloadMP3 $msgId already running")
                return
            }
        }
        entity.path = "1"
        DatabaseManager.updateMusic(entity)
        NotificationManager.showMusicDownloadingNotification(0)
        GlobalScope.launch(Dispatchers.IO) {
            val listener = object : ProgressListener {
                override fun onProgress(progress: Int) {
                    NotificationManager.showMusicDownloadingNotification(progress)
                }
            }
            val file = saveTo(entity.url ?: "", FileUtil.musicDir, "$msgId.mp3", listener)
            if (file != null) {
                entity.path = file.path
                DatabaseManager.updateMusic(entity)
            }
            NotificationManager.showMusicNotification(
                null,
                if (file != null) MusicDownloadStatus.DONE else MusicDownloadStatus.Failed,
                entity.name ?: ""
            )
            synchronized(musicDownloading) { musicDownloading.remove(msgId) }
        }
    }

    /**
     * Fetches the kept message list (/v2/chat/msg/list) and stores the messages not stored yet, as
     * a pushed message would be: unread count raised, media downloaded, one chat notification for
     * the newest. Music is not stored.
     */
    fun refreshMsgListBySelf() {
        GlobalScope.launch {
            val response = SKHttpServiceExecutor.execute(
                FlowableFactory.getFlowable("/v2/chat/msg/list", MsgListReq(), null)
            )
            if (response.ckError != "S000001" || response !is MsgListRepo) {
                Logger.w(TAG, "refreshMsgListBySelf: ${response.ckError}")
                return@launch
            }
            var newest: ChatDbDbEntity? = null
            response.list.orEmpty().forEach { data ->
                val type = data.type?.toIntOrNull()
                if (data.msgId == null || type == null || type == TYPE_MUSIC ||
                    DatabaseManager.queryChatMsgByMsgId(data.msgId) != null
                ) return@forEach
                val entity = ChatDbDbEntity().from(data)
                entity.filePath = "1"
                if (type == TYPE_VIDEO) entity.videoPath = "1"
                entity._id = DatabaseManager.insertChatMsg(entity)
                DatabaseManager.queryContact().find { it.userId == entity.senderUserId }?.let {
                    it.unRead = (it.unRead.toInt() + 1).toString()
                    DatabaseManager.updateContact(it)
                }
                download(type, entity)
                newest = entity
            }
            newest?.let { NotificationManager.showChatNotification(it) }
        }
    }

    /**
     * Saves url (relative to the media server, or a full URL) as dir/name; null when it fails.
     */
    private fun saveTo(url: String, dir: String, name: String, listener: ProgressListener?): File? {
        var saved: File? = null
        try {
            val service = SKRetrofitFactory.downloadRetrofit(listener ?: object : ProgressListener {
                override fun onProgress(progress: Int) {}
            })
            val response = service.download(url).execute()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                Logger.w(TAG, "download $url failed: ${response.code()}")
                return null
            }
            // ProgressResponseBody computes the percentage against the length it reads here.
            body.contentLength()
            object : FileCallBack<File>(dir, name) {
                override fun onSuccess(file: File) {
                    saved = file
                }

                override fun onError(e: Throwable) {
                    Logger.w(TAG, "save $name failed: ${e.message}")
                    saved = null
                }
            }.saveFile(body)
        } catch (e: Exception) {
            Logger.w(TAG, "download $url failed: ${e.message}")
        }
        return saved
    }
}
