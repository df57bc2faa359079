package com.prinodex.commonservice.modules

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager
import com.globe.udid.Udid
import com.prinodex.commonservice.utils.Logger
import com.quatelix.ota.callback.IDeviceInfoCallback
import com.quatelix.ota.callback.InstallListener
import com.quatelix.ota.callback.RsCheckRequestCallback
import com.quatelix.ota.https.RsNetStateHelpers
import com.quatelix.ota.main.RsConfiguration
import com.quatelix.ota.main.RsFwUpdatePackage
import com.quatelix.ota.main.RsInstallManger
import com.quatelix.ota.main.RsOtaAgent
import com.quatelix.ota.main.RsOtaManager
import com.quatelix.ota.main.RsUiStage
import com.quatelix.ota.util.RsSystemProperties

/**
 * Joins the firmware-update SDK to the app: starts it, describes the device to it, and acts on
 * its check and install results.
 */
object OtaManager : IDeviceInfoCallback, RsCheckRequestCallback, InstallListener {
    private const val TAG = "OtaManager"

    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context
        RsOtaManager.getInstance().initAll(context)
        // Without the report callback every report to the OTA server is dropped.
        RsInstallManger.getInstance().create()
        RsOtaManager.getInstance().setDeviceInfo(this)
        RsOtaManager.getInstance().setCheckListener(this)
        RsOtaManager.getInstance().setInstallCallback(this)
        // First start after the reboot that ended an install: check the new version and report.
        RsInstallManger.getInstance().installResultVerify()
    }

    /**
     * Asks the OTA server for a new version. Unless forced, nothing is asked while a package is
     * being downloaded or waits to be installed: a new answer would replace the stored package.
     */
    fun forceCheck(force: Boolean) {
        val stage = RsUiStage.getInstance().getUIStage()
        if (!force && (stage == RsUiStage.RS_UI_STAGE_DOWNLOAD || stage == RsUiStage.RS_UI_STAGE_DOWNLOAD_END)) {
            Logger.d(TAG, "forceCheck skipped, stage $stage")
            return
        }
        RsOtaManager.getInstance().checkUpdate()
    }

    // ================================ device info ================================ //

    override fun getDeviceId(): String = Udid.getUdid(context)

    override fun getManufacturer(): String = property(RsConfiguration.getInstance().customBrand, Build.MANUFACTURER)

    override fun getModel(): String = property(RsConfiguration.getInstance().customModel, Build.MODEL)

    override fun getCarrier(): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperatorName ?: ""

    override fun getFirmwareVersion(): String =
        property(RsConfiguration.getInstance().customVersion, Build.DISPLAY)

    override fun getSystemReleaseVersion(): String = Build.VERSION.RELEASE

    // No particular version is asked for: the server offers its newest.
    override fun getTargetVersion(): String = ""

    override fun getBuildTime(): String = (Build.TIME / 1000).toString()

    // Reads the system property config.xml names for the value, or the default.
    private fun property(name: String, def: String): String =
        if (name.isEmpty()) def else RsSystemProperties.get(name, def)

    // ================================ check ================================ //

    override fun onLoading() {
        Logger.d(TAG, "check loading")
    }

    override fun onSuccess(updatePackage: RsFwUpdatePackage?) {
        if (updatePackage == null || !updatePackage.isDataValid) {
            Logger.d(TAG, "no new version")
            return
        }
        Logger.d(TAG, "new version ${updatePackage.version}")
        NotificationManager.showOtaNotification()
        // The package is fetched in the background; wifi only when the strategy says so.
        if (!RsOtaAgent.getInstance().updateConfig.isAutoDownloadUPOnlyWifi ||
            RsNetStateHelpers.getInstance().isWifiAvailable(context)
        ) {
            RsOtaAgent.getInstance().download(context, updatePackage)
        }
    }

    override fun onFailure(errorCode: Int) {
        Logger.d(TAG, "ota failure $errorCode")
    }

    override fun onCancelled() {
        Logger.d(TAG, "check cancelled")
    }

    // ================================ install ================================ //

    override fun onStart() {
        Logger.d(TAG, "install start")
    }

    override fun onProgress(progress: Float, status: Int) {
        Logger.d(TAG, "install progress $progress status $status")
    }

    override fun onInstallSuccessNeedReboot() {
        Logger.d(TAG, "install done, reboot")
        // Stage 61 makes installResultVerify check the result after the reboot.
        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALLEND)
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).reboot(null)
    }

    override fun onInstallSuccess() {
        Logger.d(TAG, "install verified")
    }

    override fun onInstallFailue() {
        Logger.d(TAG, "install failed")
    }
}
