/*
 * Drives one watch position run. executePosition first filters the call by repeated push id, power
 * saving, mode priority, network and cell data. It then holds a wake lock and asks the main-thread
 * GpsHandler to start GPS. Two shared coroutines follow: timeOut stops GPS after 60 seconds for a
 * one-time fix or 24 seconds otherwise, and mJob runs getPositionResult. getPositionResult sends a
 * PositionIotReq built from a GPS fix, or else from cell towers and Wi-Fi access points, then
 * stops GPS and settles the mode. Mode, push id, tracking counters, wake lock and both jobs live
 * in the companion and are shared by every instance; live tracking is paced by a timer that
 * updateMode sets under the key "tracking_" plus the push id.
 */
package com.prinodex.commonservice.modules.service.position

import android.content.Context
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.provider.Settings

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.NetworkType
import com.prinodex.commonservice.model.http.BaseRequest
import com.prinodex.commonservice.model.http.sk.PositionIotReq
import com.prinodex.commonservice.model.http.xplora.FcmResultReq
import com.prinodex.commonservice.model.http.xplora.location.CellLocationReq
import com.prinodex.commonservice.model.http.xplora.location.CellTowers
import com.prinodex.commonservice.model.http.xplora.location.CombainPositionReq
import com.prinodex.commonservice.model.http.xplora.location.GpsLocationReq
import com.prinodex.commonservice.model.http.xplora.location.LocationTrackingStatusReq
import com.prinodex.commonservice.model.http.xplora.location.MultiPositionReq
import com.prinodex.commonservice.model.http.xplora.location.WifiAPs
import com.prinodex.commonservice.model.http.xplora.step.StepCountReq
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.XPAlarmManager
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.RetrofitFactory
import com.prinodex.commonservice.modules.http.XPHttpServiceExecutor
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor
import com.prinodex.commonservice.modules.http.sk.SKRetrofitFactory
import com.prinodex.commonservice.utils.Logger

import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Position {

    companion object {
        const val TAG = "executePosition"
        private const val TAG_MODE = TAG + "-mode"
        private const val TAG_TRACKING = TAG + "-tracking"
        /**
         * Modes are ordered by value. updateMode raises mPositionMode to a larger mode, except
         * that START_TRACKING replaces WAIT_TRACKING, and executePosition drops a ONCE request
         * while any mode of 1 or more is set.
         */
        const val MODE_UNKNOWN = 0
        const val MODE_ONCE = 1
        const val MODE_START_TRACKING = 2
        const val MODE_STOP_TRACKING = 3
        const val MODE_WAIT_TRACKING = 4

        private const val MSG_GPS_INIT = 0
        private const val MSG_GPS_STOP = 1

        /**
         * Highest mTrackingTimes for which updateMode still sets the next live-tracking timer; at
         * 78 the timer is cancelled and getPositionResult ends the session.
         */
        private const val LIVE_TRACKING_LIMIT = 77

        /**
         * Push id being handled; compared with the next pushId to drop repeats and used to build
         * the "tracking_" timer key.
         */
        private var mPushId = ""

        var mPositionMode = MODE_UNKNOWN
            get() {
                Logger.d(TAG_MODE, "get mPositionMode: $field")
                return field
            }
            set(value) {
                Logger.d(TAG_MODE, "set mPositionMode: $field -> $value")
                field = value
            }

        /**
         * Set once the tracking-start status request is sent, so GpsHandler sends it only at the
         * first GPS start of a session; reset wherever tracking ends.
         */
        private var mTrackingStarted = false

        /**
         * Live-tracking round counter, raised by updateMode only when a START_TRACKING call finds
         * the mode at WAIT_TRACKING.
         */
        var mTrackingTimes = 0
            get() {
                Logger.d(TAG_TRACKING, "get mTrackingTimes: $field")
                return field
            }
            set(value) {
                Logger.d(TAG_TRACKING, "set mTrackingTimes: $field -> $value")
                field = value
            }

        private val mPm = BaseApplication.globalContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        /**
         * One wake lock for all instances, always acquired with a timeout in executePosition, so
         * it frees itself even if no release call runs.
         */
        private val wl = mPm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "Position:executePosition")

        /**
         * Countdown coroutine bounding a run; null, completed or cancelled means no run is active,
         * which is what mJob's loop tests.
         */
        internal var timeOut : Job? = null
        /**
         * The single positioning coroutine; getPositionResult sets it to null once a result is
         * handled, which lets the next executePosition start a new one.
         */
        internal var mJob : Job? = null
    }

    /**
     * Created by the first executePosition call with that call's mode and then kept, so GpsHandler
     * acts on that first mode for later calls on this instance.
     */
    var handler: GpsHandler? = null

    /**
     * Buffer filled by processMultiplePositions and sent in batches of five.
     */
    private val multiplePositions = ArrayList<CombainPositionReq>()

    @Volatile
    private var preSent = 0

    /**
     * Runs on the caller's thread until the coroutines start. Early returns leave the wake lock
     * and jobs as they were; the network and cell checks still call updateMode for tracking modes,
     * so the next timer is set and tracking retries later.
     */
    fun executePosition(pushId: String?, mode: Int) {
        Logger.d(TAG, "begin executePosition $mode")

        pushId?.apply {
            Logger.d(TAG, "pushId: $this")
        }

        // A repeated push id is dropped, but ids starting with "tracking_" always pass, since each
        // live-tracking round arrives with the same id.
        if (mPushId != "" && mPushId == pushId && (pushId?.startsWith("tracking_") != true)) {
            Logger.d(TAG, "duplicate pushId donot handle")
            return
        }

        // For "tracking_abc" the split gives ["tracking", "abc"] and mPushId becomes "abc", so the
        // timer key "tracking_$mPushId" is "tracking_abc" again; a null pushId sets it to "".
        mPushId = if (pushId?.startsWith("tracking_") == true) pushId.split("_").last() else pushId?:""
        Logger.d(TAG, "pushId222: $mPushId")

        if (handler == null) handler = GpsHandler(mode)

        // mJob is not cancelled here: with timeOut cleared its loop ends after the current
        // getPositionResult. arg1 STOP_TRACKING makes GpsHandler post the tracking-stop status
        // before stopping GPS.
        if (mode == MODE_STOP_TRACKING) {
            if (timeOut != null && !timeOut!!.isCancelled && !timeOut!!.isCompleted) {
                timeOut!!.cancel()
                timeOut = null
            }
            val msg = Message().apply {
                what = MSG_GPS_STOP
                arg1 = mode
                if (null != pushId) obj = pushId
            }
            handler?.sendMessage(msg)

            mTrackingTimes = 0
            mPositionMode = MODE_UNKNOWN
            mTrackingStarted = false
            XPAlarmManager.cancelLiveTrackingTimer("tracking_$mPushId")

            if (wl.isHeld) {
                Logger.d(TAG, "wl release")
                wl.release()
            }
            return
        }

        // Values above 1 block every new run; stopping is handled above, so it still works in
        // power saving.
        val powerSavingMode = Settings.Global.getInt(BaseApplication.globalContext.contentResolver, "powerSavingMode", 0)
        if (powerSavingMode > 1) {
            Logger.w(TAG, "now in power Saving Mode, return")
            return
        }

        Logger.d(TAG, "positioning : $mPositionMode; mode: $mode")

        // A one-time request made while any mode is active is answered by acknowledging the push
        // at once, with no new fix.
        if (mode == MODE_ONCE && mPositionMode >= mode) {
            if (mPushId.isNotEmpty()) {
                reportPushResult(mPushId)
            }
            Logger.w(TAG, "another higher priority positioning is currently underway, return")
            return
        }

        if (WatchStateChangeImpl.watchBaseInfo.networkType == NetworkType.NETWORK_NO) {
            Logger.w(TAG, "no network, return")
            if (mode != MODE_ONCE) {
                updateMode(mode)
            }
            return
        }

        val currentStep = DatabaseManager.queryCurrentStep()

        val cellInfo = CellManager.getCellInfo()

        if (null == cellInfo) {
            Logger.w(TAG, "no cellInfo, return")
            if (mode != MODE_ONCE) {
                updateMode(mode)
            }
            return
        }

        val cid: Int
        // cid is the id of the first tower of the first network in the map; an empty map or an
        // empty tower list counts as no cid.
        if ((cellInfo.values.isNotEmpty()) && cellInfo.values.first().isNotEmpty()) {
            cid = cellInfo.values.first().first().id
        } else {
            Logger.w(TAG, "no cid, return")
            if (mode != MODE_ONCE) {
                updateMode(mode)
            }
            return
        }
        Logger.d(TAG, "cid: $cid")

        // The Wi-Fi scan starts now in a background coroutine and is awaited in getPositionResult,
        // so it overlaps the wait for GPS.
        val aps = GlobalScope.async {
            WifiManager.getWifiAps()
        }

        val tsp = System.currentTimeMillis()

        val batteryLevel = WatchStateChangeImpl.watchBaseInfo.battery

        updateMode(mode)

        // Wake locks are reference-counted by default, so releasing before acquiring keeps the
        // count at one; a single release elsewhere then frees it, and the new timeout applies.
        if (wl.isHeld) {
            Logger.d(TAG, "wl release")
            wl.release()
        }

        // 60 seconds matches the one-time countdown below; tracking gets 30 minutes.
        val timeout60 = mPositionMode == MODE_ONCE
        if (timeout60) {
            Logger.d(TAG, "wl acquire 1 min")
            wl.acquire(60_000)
        } else {
            Logger.d(TAG, "wl acquire 30 min")
            wl.acquire(30 * 60_000L)
        }
        Logger.d(TAG, "wl acquire 1 min")


        // arg1 carries the mode, but for MSG_GPS_INIT GpsHandler reads its own constructor mode
        // instead.
        val msg = Message().apply {
            what = MSG_GPS_INIT
            arg1 = mPositionMode
            if (null != pushId) obj = pushId
        }
        handler?.sendMessage(msg)

        // A countdown still running is cancelled so this call's delay starts fresh.
        if (timeOut != null && !timeOut!!.isCancelled && !timeOut!!.isCompleted) {
            timeOut!!.cancel()
            timeOut = null
        }

        if (timeOut == null) {
            // Counted in one-second steps: 60 for ONCE, 24 for tracking.
            val delayTime = if (mode == MODE_ONCE) 60 else 24
            timeOut = GlobalScope.launch {
                Logger.d(TAG, "getGpsLocationInfo before delay")
                // Wait delayTime seconds, then stop GPS
                var timeoutTimes = 0

                do {
                    timeoutTimes++
                    delay(1000)
                } while (timeoutTimes < delayTime)

                val msgStop = Message().apply {
                    what = MSG_GPS_STOP
                    // Tracking stops are sent as MODE_UNKNOWN so GpsHandler does not post the
                    // tracking-stop status; the session outlives one round and only GPS is
                    // switched off.
                    arg1 = if (mode != MODE_ONCE) MODE_UNKNOWN else mode
                    if (null != pushId) obj = pushId
                }
                handler?.sendMessage(msgStop)

                if (mJob != null  && (!mJob!!.isCancelled || !mJob!!.isCompleted)) {
                    mJob!!.cancel()
                    mJob = null
                }
                // The cancelled job never reaches its own ending, so a once-run's mode is reset and
                // the wake lock released here.
                if (mode == MODE_ONCE) mPositionMode = MODE_UNKNOWN
                if (wl.isHeld) wl.release()

                Logger.d(TAG, "getGpsLocationInfo stop after delay")
            }
            Logger.d(TAG, "timeout set: $timeOut")
        }

        // Only one position job runs at a time. A call made while mJob exists reuses it and starts
        // nothing new. The job starts once it is stored, so its own mJob = null comes after.
        if (mJob == null) {
            mJob =  GlobalScope.launch(start = CoroutineStart.LAZY) {
                // getPositionResult clears timeOut when it handles a result, so the loop below
                // usually exits on its first check.
                getPositionResult(pushId, currentStep, cellInfo, tsp, cid, aps, mode)

                // Keep positioning until the timeout job ends
                while (true) {
                    Logger.d(TAG, "timeout after get position result: $timeOut")

                    // The loop only repeats the fix while the countdown is still running; the wake
                    // lock is released once it is not.
                    if (timeOut == null || timeOut!!.isCompleted || timeOut!!.isCancelled) {
                        Logger.d(TAG, "live tracking out of timeout")
                        if (wl.isHeld) {
                            Logger.d(TAG, "wl release")
                            wl.release()
                        }
                        break
                    } else {
                        getPositionResult(pushId, currentStep, cellInfo, tsp, cid, aps, mode)
                    }
                }
            }
            mJob?.start()
        }
    }

    /**
     * Runs on the main looper, so GpsManager start and stop calls happen on the main thread in the
     * order the messages were sent.
     */
    class GpsHandler(private val mode: Int) : Handler(BaseApplication.globalContext.mainLooper) {
        override fun handleMessage(msg: Message) {
            // Read now: the message is recycled once this returns, before the reports below run.
            val pushId = msg.obj as String?
            when (msg.what) {
                MSG_GPS_INIT -> {
                    // The tracking-start status (1) is sent only by a START_TRACKING handler that
                    // has not sent it yet in this session.
                    if (mode == MODE_START_TRACKING && !mTrackingStarted) {
                        GlobalScope.launch {
                            val request = LocationTrackingStatusReq(1)
                            val url = "/v2/location/tracking/status"
                            XPHttpServiceExecutor.execute(pushId,
                                    request,
                                    FlowableFactory.getFlowable(url, request, pushId))
                            mTrackingStarted = true
                        }
                    }
                    GpsManager.initGps(mode)
                }
                MSG_GPS_STOP -> {
                    Logger.d(TAG, "MSG_GPS_STOP")
                    // Only the explicit stop-tracking path sends arg1 STOP_TRACKING, so only it
                    // posts status 2 here; the countdown and result stops carry other modes.
                    if (msg.arg1 == MODE_STOP_TRACKING) {
                        GlobalScope.launch {
                            val request = LocationTrackingStatusReq(2)
                            val url = "/v2/location/tracking/status"
                            XPHttpServiceExecutor.execute(pushId,
                                    request,
                                    FlowableFactory.getFlowable(url, request, pushId))
                        }
                    }
                    GpsManager.stopGps()
                }
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Waits for a GPS fix and the Wi-Fi scan, sends one PositionIotReq, then ends the run and
     * moves the tracking state on.
     */
    private suspend fun getPositionResult(pushId: String?, currentStep: Int, cellInfo: HashMap<String, ArrayList<CellTowers>>?, tsp: Long, cid: Int, aps: Deferred<ArrayList<WifiAPs>>, mode : Int) {
        withContext(Dispatchers.Default) {
            // Suspends until GpsManager returns a fix or null; the step, battery and charging
            // fields are refreshed on the fix afterwards.
            val gpsResult = withContext(coroutineContext) {
                return@withContext GpsManager.getGpsLocationInfo(mode)
            }

            gpsResult?.apply {
                battery = WatchStateChangeImpl.watchBaseInfo.battery.toString()
                isCharging = WatchStateChangeImpl.watchBaseInfo.isCharging
                step = DatabaseManager.queryCurrentStep()
            }

            var needReport = false
            val mWifiAps: ArrayList<WifiAPs> = aps.await()

            // Ticket read from the "sk_tk" global setting, or empty if it is unset.
            val request = PositionIotReq(ticket = Settings.Global.getString(BaseApplication.globalContext.contentResolver, "sk_tk") ?: "")
            // A GPS fix wins, giving accesstype "2". A radius string that is not an integer
            // becomes 0, and the elvis branch runs only when gpsResult is null.
            gpsResult?.apply {
                request.accesstype = "2"
                request.lat = lat
                request.lon = lng
                request.radius = rad.toIntOrNull()?:0
                needReport = true
            }?: cellInfo?.apply {
                var mbts = ""
                var mnearbts = ""
                var mmacs = ""
                // Only the first network's towers are used. A connected tower becomes bts (the
                // last one if several are connected); the rest are joined into nearbts, each
                // followed by "|", so two neighbours give "a|b|".
                cellInfo.values.first().forEach {
                    if (it.connected == true) {
                        mbts = it.toBts()
                    } else {
                        mnearbts += it.toBts() + "|"
                    }
                }

                request.network = cellInfo.keys.first()
                request.bts = mbts
                request.nearbts = mnearbts
                request.accesstype = "0"


                // accesstype changes from "0" (cells only) to "1" when access points were found,
                // with macs built in the same "|"-terminated way.
                if (mWifiAps.size > 0) {
                    mWifiAps.forEach {
                        mmacs += it.toMacs() + "|"
                    }
                    request.accesstype = "1"
                    request.macs = mmacs
                }

                needReport = true
            }

            // needReport stays false only when there is no GPS fix and cellInfo is null.
            if (needReport) {
                reportPositionResult(pushId, request, aps, cellInfo, mode)
            } else {
                if (mode != MODE_ONCE) {
                    Logger.w(TAG, "position mode tracking, no gps no wifi/cell, report nothing")
                } else if (tsp - WatchStateChangeImpl.watchBaseInfo.lastReportStepTime >= 3_600_000L) {
                    // One-time positioning with no step report in the last hour
                    val request = StepCountReq(currentStep, date = tsp / 1000)
                    // tsp is the time executePosition started, and the branch above needs at least
                    // 3,600,000 ms (one hour) since the last step report. Stamping it here makes
                    // any such run within the next hour skip this branch.
                    WatchStateChangeImpl.watchBaseInfo.lastReportStepTime = tsp
                    refreshXCoin()
                    Logger.w(TAG, "position mode once, no gps no wifi/cell, report steps")
                } else {
                    Logger.w(TAG, "position mode once, no gps no wifi/cell, STEP_REPORT_TIME_THRESHOLD not reach, report nothing")
                }
            }

            // One result ends the run: the timeout is cancelled, the job let go (it ends in its loop,
            // which releases the wake lock) and GPS is stopped.
            if (timeOut != null && !timeOut!!.isCancelled && !timeOut!!.isCompleted) {
                Logger.d(TAG,"mode once done timeout set: $timeOut")
                timeOut!!.cancel()
                timeOut = null
            }

            if (mJob != null  && (!mJob!!.isCancelled || !mJob!!.isCompleted)) {
                mJob = null
            }

            // arg1 is this run's mode, which is never STOP_TRACKING here, so GpsHandler only
            // switches GPS off.
            val msg = Message().apply {
                what = MSG_GPS_STOP
                arg1 = mode
                if (null != pushId) obj = pushId
            }
            handler?.sendMessage(msg)

            // Records the cell, step count and time of this report in the application-wide
            // positionInfo.
            BaseApplication.positionInfo.lastCID = cid
            BaseApplication.positionInfo.lastStep = currentStep
            BaseApplication.positionInfo.lastReportTime = System.currentTimeMillis()

            // Tracking parks in WAIT_TRACKING so the next START_TRACKING call counts a round in
            // updateMode. Once the count exceeds the limit, for example 78 > 77, the session ends
            // with status 2, a reset and the timer cancelled.
            if (mPositionMode == MODE_START_TRACKING) {
                if (mTrackingTimes <= LIVE_TRACKING_LIMIT) {
                    mPositionMode = MODE_WAIT_TRACKING
                } else {
                    GlobalScope.launch {
                        val request = LocationTrackingStatusReq(2)
                        val url = "/v2/location/tracking/status"
                        XPHttpServiceExecutor.execute(pushId, request, FlowableFactory.getFlowable(url, request, pushId))
                    }

                    mTrackingTimes = 0
                    mPositionMode = MODE_UNKNOWN
                    mTrackingStarted = false
                    XPAlarmManager.cancelLiveTrackingTimer("tracking_$mPushId")
                }

            } else {
                // Any other mode ends with all tracking state cleared, so the next call starts
                // from MODE_UNKNOWN.
                mTrackingTimes = 0
                mPositionMode = MODE_UNKNOWN
                mTrackingStarted = false
                XPAlarmManager.cancelLiveTrackingTimer("tracking_$mPushId")
            }
        }
    }

    /**
     * The await returns at once, since getPositionResult already awaited the same Deferred. The
     * request goes out through the SK executor, and refreshXCoin runs only when no pushId was
     * given.
     */
    internal suspend fun reportPositionResult(pushId: String?, request: PositionIotReq?, wifiAPs: Deferred<ArrayList<WifiAPs>>, cellInfo: HashMap<String, ArrayList<CellTowers>>?, mode : Int) {
        withContext(Dispatchers.Default) {
            Logger.d(TAG, "reportPositionResult, before await for wifiAPs")
            val mWifiAps: ArrayList<WifiAPs> = wifiAPs.await()
            Logger.d(TAG, "reportPositionResult,after await for wifiAPs: ${mWifiAps.size}, mode : $mode")
            if ((null != cellInfo) && (mWifiAps.size > 0)) {
                GlobalScope.launch {
                    mWifiAps.size
                }
            }

            request?.apply {
                SKHttpServiceExecutor.execute(SKRetrofitFactory.retrofit().positionIot(request).flowable)
            }

            if (pushId == null) {
                refreshXCoin()
            }
        }
    }

    /**
     * Acknowledges the push with FcmResultReq(0) on the IO scheduler; success is ignored and
     * errors are only logged.
     */
    private fun reportPushResult(xpPushId: String) {
        GlobalScope.launch {
            RetrofitFactory.retrofit().pushResult(xpPushId, FcmResultReq(0)).flowable
                    .subscribeOn(Schedulers.io())
                    .subscribe({ }, { error ->
                        Logger.w("HttpServiceExecutor-reportPushResult", "error -> ${error.message}")
                    })
        }
    }

    /**
     * Turns a GPS or cell location request into a CombainPositionReq (first argument true for GPS,
     * false for cell); any other request type adds nothing.
     */
    private fun processMultiplePositions(request: BaseRequest) {
        val multiplePosition = when (request) {
            is GpsLocationReq -> CombainPositionReq(true,
                    request.lat,
                    request.lng,
                    request.rad,
                    null, null, null,
                    request.tm,
                    null, null, null, null, null, null,
                    request.battery,
                    request.isCharging,
                    request.step,
                    null,
                    2)
            is CellLocationReq -> CombainPositionReq(false,
                    null, null, null,
                    request.radioType,
                    request.cellTowers,
                    request.wifiAPs,
                    request.tm,
                    null, null, null, null, null, null,
                    request.battery,
                    request.isCharging,
                    request.step,
                    null,
                    2)
            else -> null
        }
        multiplePosition?.apply {
            multiplePositions.add(this)
            // The batch is copied before the buffer is cleared, so the request sent by the
            // coroutine keeps all five entries.
            if (multiplePositions.size >= 5) {
                val positions = ArrayList<CombainPositionReq>()
                positions.addAll(multiplePositions)
                val request = MultiPositionReq(positions)
                multiplePositions.clear()
                GlobalScope.launch {
                    val url = "/v2/location/multi"
                    XPHttpServiceExecutor.execute(null, request, FlowableFactory.getFlowable(url, request, null))
                    refreshXCoin()
                }
            }
        }
    }

    internal suspend fun refreshXCoin() {}

    /**
     * Example: from UNKNOWN a START_TRACKING call sets the mode to 2 without counting. After a
     * round the mode is WAIT (4), so the next START_TRACKING call adds one to mTrackingTimes and
     * sets the mode back to 2.
     */
    private fun updateMode(mode: Int) {
        if (mode > mPositionMode) mPositionMode = mode

        if (mode == MODE_START_TRACKING && mPositionMode == MODE_WAIT_TRACKING) {
            mTrackingTimes++
            mPositionMode = mode
        }

        // In START_TRACKING the next live-tracking timer is set while mTrackingTimes is at most
        // 77; at 78 it is cancelled instead.
        if (mPositionMode == MODE_START_TRACKING) {
            if (mTrackingTimes <= LIVE_TRACKING_LIMIT) {
                Logger.d(TAG_TRACKING, "set next tracking timer ~~~")
                XPAlarmManager.setLiveTrackingTimer("tracking_$mPushId")
            } else {
                XPAlarmManager.cancelLiveTrackingTimer("tracking_$mPushId")
            }
        }
    }

}
