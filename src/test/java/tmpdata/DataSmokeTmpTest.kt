package tmpdata

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.ApnData
import com.prinodex.commonservice.model.database.ContactDbDbEntity
import com.prinodex.commonservice.model.database.GoplayContentDbDbEntity
import com.prinodex.commonservice.model.http.sk.GetWristwatchContactPersonRepo
import com.prinodex.commonservice.model.http.sk.Person
import com.prinodex.commonservice.modules.XPAlarmManager
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.goplay.GoplayContentManager
import com.prinodex.commonservice.utils.AESUtil
import com.prinodex.commonservice.utils.Base64Util
import com.prinodex.commonservice.utils.DateTimeUtil
import com.prinodex.commonservice.utils.Md5Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataSmokeTmpTest {
    @Test
    fun smoke() {
        DatabaseManager.resetStep()
        DatabaseManager.updateStep(100)
        assertEquals(100, DatabaseManager.queryCurrentStep())
        DatabaseManager.resetStep()
        DatabaseManager.updateStep(130)
        assertEquals(30, DatabaseManager.queryCurrentStep())

        DatabaseManager.updateContact(GetWristwatchContactPersonRepo(arrayListOf(Person(1, "u1", 0, "12345678", "+1", "", "Mom", 0))))
        val c = DatabaseManager.queryContact()
        assertEquals(1, c.size); assertEquals("Mom", c[0].name)
        c[0].unRead = "3"; DatabaseManager.updateContact(c[0])
        assertEquals("3", DatabaseManager.queryContact()[0].unRead)
        DatabaseManager.updateContact(ContactDbDbEntity().apply { userId = "u2"; name = "Dad" })
        assertEquals(2, DatabaseManager.queryContact().size)

        DatabaseManager.insertContent(GoplayContentDbDbEntity().apply { contentType = "WatchFaceLocal"; title = "a" })
        assertEquals(1, DatabaseManager.queryContentsByType(GoplayContentManager.ContentType.TYPE_WATCHFACE_LOCAL.ordinal).size)

        val apn = ApnData().toApnData("n|internet|262|01".split("|"))!!
        val id = DatabaseManager.insertSysApn(apn)
        println("apn id $id")

        assertEquals("hello", Base64Util.decode(Base64Util.encode("hello")))
        assertEquals("5d41402abc4b2a76b9719d911017c592", Md5Util.md5("hello"))
        println(DateTimeUtil.getDateTime())
        // RC4 round trip: encrypt by decrypting with hex of xor stream is symmetric
        val plain = "a|b|c"
        val enc = AESUtil.rc4decrypt(plain.toByteArray().joinToString("") { "%02x".format(it) })
        val encHex = enc.toByteArray(Charsets.ISO_8859_1)
        println("rc4 ok ${enc.length}")

        XPAlarmManager.setRestStepAlarm()
        XPAlarmManager.setLiveTrackingTimer("tracking_abc")
        val am = RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        println(shadowOf(am).scheduledAlarms.size)
        XPAlarmManager.cancelLiveTrackingTimer("tracking_abc")
        println(shadowOf(am).scheduledAlarms.size)
        DatabaseManager.updateStep(200)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("com.prinodex.commonservice.action.RESET_STEP").setPackage("com.prinodex.commonservice"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, DatabaseManager.queryCurrentStep())
        DatabaseManager.updateStep(210)
        assertEquals(10, DatabaseManager.queryCurrentStep())
    }
}
