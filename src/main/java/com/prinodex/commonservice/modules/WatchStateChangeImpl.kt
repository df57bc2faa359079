/*
 * Keeps one process-wide record of watch state in watchBaseInfo and updates it from network, boot,
 * clock and activation callbacks. Boot, clock changes and a reconnect before init all lead into
 * doOnBootCompleted. That method starts the server handshake only when needsInit passes. If the
 * "sk_tk" setting is blank, exchangeTicket stores a new value there and then calls getBindStatus;
 * otherwise getBindStatus runs directly. getBindStatus passes the binding result to onActiveChange
 * and then onInited, and once inited is true later reconnects skip the handshake. Several values
 * are mirrored into Settings.Global, and WatchBaseInfo reads its defaults back from there.
 */
package com.prinodex.commonservice.modules

import android.content.Intent
import android.hardware.Sensor
import android.provider.Settings

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.Config
import com.prinodex.commonservice.model.HighTempStatus
import com.prinodex.commonservice.model.NetworkType
import com.prinodex.commonservice.model.database.GoplayContentDbDbEntity
import com.prinodex.commonservice.model.http.sk.DeviceWristwatchBindingRepo
import com.prinodex.commonservice.model.http.sk.DeviceWristwatchExchangeRepo
import com.prinodex.commonservice.model.http.sk.GetWristwatchContactPersonRepo
import com.prinodex.commonservice.model.http.xplora.status.StatusInfoReq
import com.prinodex.commonservice.modules.callbacks.NetworkStateChangeObserver
import com.prinodex.commonservice.modules.callbacks.WatchStateChangeObserver
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.goplay.GoplayContentManager
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.XPHttpServiceExecutor
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor
import com.prinodex.commonservice.modules.http.sk.SKRetrofitFactory
import com.prinodex.commonservice.modules.service.diagnostic.DiagnosticService
import com.prinodex.commonservice.modules.service.sensor.SensorListener
import com.prinodex.commonservice.modules.service.sensor.SensorManager
import com.prinodex.commonservice.ui.activity.RoamingAlertActivity
import com.prinodex.commonservice.utils.FileUtil
import com.prinodex.commonservice.utils.Logger
import com.prinodex.commonservice.utils.RoamingUtils
import com.prinodex.commonservice.utils.WatchPowerHelper

import java.util.Calendar

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A singleton implementing both observer interfaces, so every callback shares the one
 * watchBaseInfo; network and binding work runs in GlobalScope coroutines that are not tied to any
 * lifecycle.
 */
object WatchStateChangeImpl : WatchStateChangeObserver, NetworkStateChangeObserver {
    val watchBaseInfo: WatchBaseInfo = WatchBaseInfo()
    /**
     * Read once, when the object first initializes; it is null if the setting was never written,
     * and doOnBootCompleted treats null like blank. getBindStatus reads the setting again before
     * each request.
     */
    var mTicket = Settings.Global.getString(BaseApplication.globalContext.contentResolver, "sk_tk")

    override fun onNetConnected(networkType: NetworkType) {
        Logger.d(TAG, "onNetConnected")

        // The old type is captured before it is overwritten, so only a change out of NETWORK_NO
        // runs the reconnect branch; a switch from WiFi to mobile skips it.
        val last = watchBaseInfo.networkType
        watchBaseInfo.networkType = networkType
        if (last == NetworkType.NETWORK_NO) {
            Logger.d(TAG, "last == NetworkType.NETWORK_NO")
            // Clears the flag that onNetDisconnected sets to 1.
            Settings.Global.putInt(BaseApplication.globalContext.contentResolver, "xp_weak_signal_flag", 0)
            if (watchBaseInfo.inited) {
                ChatMsgManager.refreshMsgListBySelf()
                // Reopens the socket with the same argument getBindStatus uses for an unbound
                // watch; this branch does not query the binding again.
                GlobalScope.launch {
                    SKRetrofitFactory.websocket(true)
                }
            } else {
                OtaManager.forceCheck(false)
                // Not yet inited, so each reconnect retries the init sequence; needsInit
                // decides whether it actually runs.
                doOnBootCompleted()
            }
        }
        // Runs on every WiFi connect, not only after a disconnect.
        if (networkType == NetworkType.NETWORK_WIFI) {
            //wifi连接状态下主动下载未成功下载的mp3
            val musicDbDbEntities = DatabaseManager.queryMusic()
            musicDbDbEntities.forEach {
                // Only entries whose path is exactly "0" or "1" are downloaded again; every other
                // path is skipped.
                if (it.path == "0" || it.path == "1") {
                    ChatMsgManager.downloadMP3(it)
                }
            }
        }

        // Checked on every connect, whatever the previous network type was; disableDataRoamingType
        // runs before the alert activity starts.
        if (RoamingUtils.isJustRoaming) {
            RoamingUtils.disableDataRoamingType()
            BaseApplication.globalContext.startActivity(
                Intent(BaseApplication.globalContext, RoamingAlertActivity::class.java)
            )
        }
    }

    override fun onNetDisconnected() {
        Logger.d(TAG, "onNetDisconnected")
        // Storing NETWORK_NO makes needsInit return false until a network returns, and it lets the
        // next onNetConnected take its reconnect branch.
        watchBaseInfo.networkType = NetworkType.NETWORK_NO
        Settings.Global.putInt(BaseApplication.globalContext.contentResolver, "xp_weak_signal_flag", 1)
    }

    override fun onBootCompleted() {
        Logger.d(TAG, "onBootCompleted enableStepSensor")
        initLocalWatchface()
        Settings.Global.putInt(BaseApplication.globalContext.contentResolver, "disable_status", 0)
        Settings.Global.putInt(BaseApplication.globalContext.contentResolver, "silent_status", 0)
        Settings.Global.putInt(BaseApplication.globalContext.contentResolver, "sos_status", 0)

        // Must be set before doOnBootCompleted below, because needsInit refuses to run until
        // bootCompleted is true.
        watchBaseInfo.bootCompleted = true

        // clean sos status
        Settings.Global.putInt(BaseApplication.globalContext.contentResolver, "sos_status", 0)

        // Step data is reset on every boot; setResetStepAlarm schedules the next reset.
        DatabaseManager.resetStep()
        XPAlarmManager.setResetStepAlarm()
        enableStepSensor()

        doOnBootCompleted()

        // Every branch cancels the diagnostic notification first, so an old one is cleared before
        // a new one is shown; any status other than "IDLE" or "LOGGING" shows the pending
        // notification.
        val loggingStatus = DiagnosticService.checkLoggingStatus()
        if (loggingStatus == "IDLE") {
            NotificationManager.cancelNotificationDiagnostic()
        } else if (loggingStatus == "LOGGING") {
            NotificationManager.cancelNotificationDiagnostic()
            NotificationManager.showDiagnosticRunning()
        } else {
            NotificationManager.cancelNotificationDiagnostic()
            NotificationManager.showDiagnosticPending()
        }

    }


    /**
     * Retries init after a clock change, since needsInit rejects a year of 1970 or earlier.
     */
    override fun onTimeSet() {
        doOnBootCompleted()
    }

    /**
     * Sets inited only once. needsInit requires inited to be false, so after this
     * doOnBootCompleted starts no further handshakes for the life of the process.
     */
    override fun onInited() {
        if (watchBaseInfo.inited) {
            return
        }
        watchBaseInfo.inited = true
    }

    /**
     * Compares the reported state with watchBaseInfo and overwrites watchBaseInfo only at the end.
     * Example: stored userId "a" and id "b" go to onInactivated even when activated is true. A
     * change from false to true writes active_status and the id under the environment's key, then
     * calls onActivated and sets the position timer. A report that is still activated only
     * corrects active_status and refreshes the contact list.
     */
    override fun onActiveChange(activated: Boolean, id: String?, sim: Int) {
        Logger.d(
            TAG, "onActiveChange : activated - $activated; " +
                    "watchBaseInfo.activated - ${watchBaseInfo.activated}; " +
                    "id - $id; " +
                    "watchBaseInfo.userId - ${watchBaseInfo.userId}"
        )
        // An empty stored userId skips the id comparison, so the first id ever seen cannot trigger
        // deactivation; a null id against a stored id does.
        if ((watchBaseInfo.userId.isNotEmpty() && id != watchBaseInfo.userId) ||
            (activated != watchBaseInfo.activated && !activated)
        ) {
            onInactivated()
        } else {
            if (activated != watchBaseInfo.activated && activated) {
                Logger.d(TAG, "activated")

                // active_status: 2 = activated in test environment, 1 = activated in production
                if (BaseApplication.isTest) {
                    Settings.Global.putInt(
                        BaseApplication.globalContext.contentResolver,
                        "active_status",
                        2
                    )
                    Settings.Global.putString(
                        BaseApplication.globalContext.contentResolver,
                        "user_id_staging", id
                    )
                } else {
                    Settings.Global.putInt(
                        BaseApplication.globalContext.contentResolver,
                        "active_status",
                        1
                    )
                    Settings.Global.putString(
                        BaseApplication.globalContext.contentResolver,
                        "user_id", id
                    )
                }

                Settings.Global.putInt(
                    BaseApplication.globalContext.contentResolver,
                    "sim_type", sim
                )

                onActivated()

                // Seeds the position timer with the current time; for example, 14:05 passes (14,
                // 5).
                val calendar = Calendar.getInstance()
                XPAlarmManager.setPositionTimer(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
            } else if (activated) {
                /**
                 * 非测试环境下当前激活状态为测试环境(2)时,active_status设置为1
                 */
                val activeStatus = Settings.Global.getInt(
                    BaseApplication.globalContext.contentResolver, "active_status", 0
                )
                // activeStatus is read once, so at most one of the two corrections applies; a
                // value of 0 is left unchanged.
                if (activeStatus == 2 && !BaseApplication.isTest) {
                    Settings.Global.putInt(
                        BaseApplication.globalContext.contentResolver,
                        "active_status", 1
                    )
                }
                /**
                 * 测试环境下当前激活状态为正式环境(1)时,active_status设置为2
                 */
                if (activeStatus == 1 && BaseApplication.isTest) {
                    Settings.Global.putInt(
                        BaseApplication.globalContext.contentResolver,
                        "active_status", 2
                    )
                }
                Settings.Global.putInt(
                    BaseApplication.globalContext.contentResolver,
                    "sim_type", sim
                )
                onActivated()

                val calendar = Calendar.getInstance()
                XPAlarmManager.setPositionTimer(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
            } else {
                // Still inactive and unchanged, so only the SIM type is recorded; the inactivated
                // branch above does not write sim_type.
                Settings.Global.putInt(
                    BaseApplication.globalContext.contentResolver,
                    "sim_type", sim
                )
            }
        }
        // Written after every branch, so a null id clears userId to empty, and that turns off the
        // id check on the next call.
        watchBaseInfo.userId = id ?: ""
        watchBaseInfo.activated = activated
    }

    private fun onActivated() {
        GlobalScope.launch {
            // The response is cast to GetWristwatchContactPersonRepo before it is stored through
            // updateContact.
            val response = SKHttpServiceExecutor.execute(SKRetrofitFactory.retrofit().getContact().flowable)
            DatabaseManager.updateContact(response as GetWristwatchContactPersonRepo)
        }
    }

    private fun onInactivated() {
        GlobalScope.launch {
            // Both steps run in order inside one coroutine: the status request with false is
            // posted first, then WatchPowerHelper.doReset runs.
            val req = StatusInfoReq(false)
            XPHttpServiceExecutor.execute(
                null, req,
                FlowableFactory.getFlowable("/v2/watch/status/info", req, null)
            )
            WatchPowerHelper.doReset()
        }
    }

    private fun exchangeTicket() {
        GlobalScope.launch {
            Logger.d(TAG, "~~~~~~~~~~~~~~~~~~~  hc length : " + Config.HC.length)
            // If Config.HC is shorter than 28 characters, the coroutine ends with no request, no
            // stored ticket and no getBindStatus call, so init stays pending until
            // doOnBootCompleted runs again.
            if (Config.HC.length < 28) {
                return@launch
            }
            val response = SKHttpServiceExecutor.execute(SKRetrofitFactory.retrofit().exchangeTicket(Config.HC).flowable)
            Logger.d(TAG, "~~~~~~~~~~~~~~~~~~~  response received")
            val exchangeRepo = response as DeviceWristwatchExchangeRepo
            val ticket = exchangeRepo.ticket
            // Written to the setting, not to mTicket; getBindStatus reads it back from the
            // setting.
            Settings.Global.putString(BaseApplication.globalContext.contentResolver, "sk_tk", ticket)
            getBindStatus()
        }
    }

    fun getBindStatus() {
        GlobalScope.launch {
            // Read again here so a value just stored by exchangeTicket is used, and the field
            // holds it for later blank checks in doOnBootCompleted.
            mTicket = Settings.Global.getString(BaseApplication.globalContext.contentResolver, "sk_tk")

            val response =
                SKHttpServiceExecutor.execute(SKRetrofitFactory.retrofit().getBindingStatus(mTicket).flowable)
            Logger.d(TAG, "~~~~~~~~~~~~~~~~~~~  response received")
            val bindingRepo = response as DeviceWristwatchBindingRepo
            val accessToken = bindingRepo.accessToken
            // A null accessToken leaves any earlier BaseApplication.token in place.
            if (accessToken != null) {
                BaseApplication.token = accessToken
            }
            // The sim value is always 1 on this path. onInited follows, so inited becomes true
            // even when the watch is unbound.
            onActiveChange(bindingRepo.isBind, bindingRepo.cid, 1)
            onInited()

            // When bound, any open socket is closed and then reopened with false; when unbound,
            // the socket is opened with true without closing first.
            if (bindingRepo.isBind) {
                SKRetrofitFactory.closeWebsocket()
                SKRetrofitFactory.websocket(false)
            } else {
                SKRetrofitFactory.websocket(true)
            }
        }
    }


    private fun doOnBootCompleted() {
        // Runs on every call, even when needsInit then returns false.
        FileUtil.initMediaDirs()

        if (needsInit()) {
            Logger.d(TAG, "needsInit yes!!!!")
            // A null or blank stored value goes through exchangeTicket, which calls getBindStatus
            // itself once it has stored the result.
            if (mTicket.isNullOrBlank()) {
                exchangeTicket()
            } else {
                getBindStatus()
            }
        }
    }

    private fun needsInit(): Boolean {
        val year = android.icu.util.Calendar.getInstance().get(android.icu.util.Calendar.YEAR)
        Logger.d(
            TAG, "needsInit\nyear: $year" +
                    "\ninited:${watchBaseInfo.inited}" +
                    "\nbootCompleted:${watchBaseInfo.bootCompleted}" +
                    "\nnetworkType:${watchBaseInfo.networkType}"
        )
        // All conditions must hold: not yet inited, boot completed, a network that is neither
        // NETWORK_NO nor NETWORK_UNKNOWN, and a year after 1970. Example: a watch booted on WiFi
        // in a later year that is already inited returns false.
        return !watchBaseInfo.inited && watchBaseInfo.bootCompleted &&
                watchBaseInfo.networkType != NetworkType.NETWORK_NO &&
                watchBaseInfo.networkType != NetworkType.NETWORK_UNKNOWN &&
                year > 1970
    }

    private fun enableStepSensor() {
        Logger.d(TAG, "enableStepSensor")
        // The project's SensorManager builds the step counter sensor and registers the shared
        // SensorListener; the delay constant comes from the platform's
        // android.hardware.SensorManager.
        SensorManager.registerListener(
            SensorManager.initializeSensor(Sensor.TYPE_STEP_COUNTER), SensorListener,
            android.hardware.SensorManager.SENSOR_DELAY_UI
        )
    }

    /********************************************************************************
     * 若本地数据库表中暂无本地表盘表盘数据,则初始化十一个本地表盘
     *
     */
    private fun initLocalWatchface() {
        val data =
            DatabaseManager.queryContentsByType(GoplayContentManager.ContentType.TYPE_WATCHFACE_LOCAL.ordinal)
        // Rows are inserted only when no local watchface content exists, so later boots add no
        // duplicates; titles run from watchface_local_0 through watchface_local_10.
        if (data.isEmpty()) {
            for (i in 0..10) {
                val content = GoplayContentDbDbEntity().apply {
                    cid = "0"
                    title = "watchface_local_${i}"
                    contentType = "WatchFaceLocal"
                    size = "0"
                    url = ""
                    status = "4"
                }
                DatabaseManager.insertContent(content)
            }
        }
    }


    data class WatchBaseInfo(
        @Volatile var bootCompleted: Boolean = false,
        @Volatile var networkType: NetworkType = NetworkType.NETWORK_NO,
        @Volatile var inited: Boolean = false,
        @Volatile var activated: Boolean = Settings.Global.getInt(
            BaseApplication.globalContext.contentResolver, "active_status", 0
        ) >= 1,
        @Volatile var userId: String = if (BaseApplication.isTest) {
            Settings.Global.getString(
                BaseApplication.globalContext.contentResolver, "user_id_staging"
            ) ?: ""
        } else {
            Settings.Global.getString(
                BaseApplication.globalContext.contentResolver, "user_id"
            ) ?: ""
        },
        @Volatile var simType: Int = Settings.Global.getInt(
            BaseApplication.globalContext.contentResolver,
            "sim_type", 0
        ),
        var battery: Int = -1,
        var batteryLastReport: Int = 0,//actual battery when last report
        var isCharging: Boolean = false,
        var lastCurrentWeatherUpdate: Long = 0,
        var powerSavingMode: Int = 0,
        var lastReportStepTime: Long = 0,
        var batteryTemp: Int = -1,
        var tempStatus: Int = HighTempStatus.OFF.ordinal,
        var shuttingDown: Boolean = false

    )

    private const val TAG = "WatchStateChangeImpl"
}
