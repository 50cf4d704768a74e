/*
 * Drives the launcher activity under Robolectric, with a real loopback ServerSocket set as the
 * connection host and port. Each test calls start, which makes LocationUpdatesService bindable
 * before launching the activity. The tests then act through clicks, typing, dialogs and permission
 * results, and check the shown texts, SettingContainer, the scheduled alarms and whether the
 * service listens to GPS. tearDown stops tracking and closes the socket.
 */
package com.dorrevex.pilottracker

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.TimePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.dorrevex.pilottracker.TestSupport.app
import com.dorrevex.pilottracker.TestSupport.idle
import com.dorrevex.pilottracker.settings.SettingContainer
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import timber.log.Timber

/** The main list and its editors, the tracking switch and the permission answer. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Port 0 picks a free port; setUp saves its number as the connection port.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private lateinit var service: LocationUpdatesService
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        TestSupport.freshProcess()
        SettingContainer(app).apply {
            connectionAddress = "127.0.0.1"
            connectionPort = server.localPort
        }
    }

    @After
    fun tearDown() {
        // Stops any tracking a test started; this relies on start having set service.
        service.removeLocationUpdates()
        server.close()
    }

    private fun start(vararg extras: String) {
        // The service must be registered for binding before the activity launches and binds to it.
        service = TestSupport.bindableService()
        activity = TestSupport.launch(*extras)
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) { activity.findViewById<View>(id).performClick(); idle() }
    private fun type(value: String) { activity.findViewById<EditText>(R.id.e_text).setText(value); click(R.id.update_btn) }
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * True while the service is registered as a GPS listener.
     */
    private fun tracking() = shadowOf(app.getSystemService(LocationManager::class.java))
            .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service)

    @Test
    fun startShowsDefaultsAndAsksForLocation() {
        start()
        assertTrue(Timber.forest().any { it.javaClass.simpleName == "CrashReportingTree" })
        // && binds tighter than ||, so the filter keeps every id ending in _tv except
        // last_updated_tv, plus active_now.
        assertEquals(mapOf("device_id_tv" to "000000000000000", "active_now" to "disabled", "refresh_rate_tv" to "30",
                "bearing_tv" to "30", "distance_tv" to "500", "host_tv" to "127.0.0.1", "port_tv" to "${server.localPort}",
                "start_tv" to "00:00", "end_tv" to "24:00", "days_tv" to "Mon, Tue, Wed, Thu, Fri, Sat, Sun"),
                TestSupport.texts(activity).filterKeys { it.endsWith("_tv") && it != "last_updated_tv" || it == "active_now" })
        // Without the fromAlarm extra the activity does not show over the lock screen.
        assertFalse(shadowOf(activity).showWhenLocked)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.permission_title_string), shadowOf(dialog).title)
        // The positive button of the explanation dialog leads to the system permission request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun alarmStartShowsOverLockScreenAndRationaleAsksAgain() {
        SettingContainer(app).deviceId = 12345
        // When a rationale is due, a snackbar replaces the dialog.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        start("fromAlarm")
        assertTrue(shadowOf(activity).showWhenLocked)
        // The id is zero-padded to 15 digits.
        assertEquals("000000000012345", text(R.id.device_id_tv))
        assertEquals("permission", text(com.google.android.material.R.id.snackbar_text))
        click(com.google.android.material.R.id.snackbar_action)
        // 34 is the request code the activity uses; the onRequestPermissionsResult calls below
        // pass it too.
        assertEquals(34, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun editingANumberSavesOnlyWhenItParses() {
        start()
        click(R.id.refresh_rate_tv_lay)
        assertEquals("Refresh rate (s)", text(R.id.title))
        assertEquals("30", text(R.id.e_text))
        // This is the letter O, not zero: parsing fails, a toast appears and the editor stays
        // open.
        type("3O")
        assertEquals(activity.getString(R.string.error_number), ShadowToast.getTextOfLatestToast())
        assertEquals("Refresh rate (s)", text(R.id.title))
        type("45")
        assertEquals("45", text(R.id.refresh_rate_tv))
        assertEquals(45, SettingContainer(app).gpsSeconds)

        click(R.id.host_tv_lay)
        // The host is kept as typed, with no number check.
        type("tracker.test")
        assertEquals("tracker.test", text(R.id.host_tv))

        click(R.id.port_tv_lay)
        activity.findViewById<EditText>(R.id.e_text).setText("80")
        // Leaving with back_no_save discards the typed 80.
        click(R.id.back_no_save)
        click(R.id.bearing_tv_lay)
        // Back on another editor closes it without touching the port either.
        activity.onBackPressed()
        idle()
        assertEquals("${server.localPort}", text(R.id.port_tv))
        assertEquals(server.localPort, SettingContainer(app).connectionPort)
    }

    @Test
    fun startTimeComesFromThePickerAndReschedules() {
        start()
        click(R.id.start_tv_lay)
        val field = activity.findViewById<EditText>(R.id.e_text)
        // A tap, down then up, on the field opens the time picker.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // 7 and 5 are shown padded as 07:05.
        picker.updateTime(7, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("07:05", field.text.toString())
        click(R.id.update_btn)
        assertEquals("07:05", text(R.id.start_tv))
        // Seven working days, each with a start and an end alarm, give 14.
        assertEquals(14, alarms().size)
    }

    @Test
    fun workingDaysAreSavedAndShown() {
        start()
        click(R.id.days_tv_lay)
        val days = listOf(R.id.mday, R.id.tday, R.id.wday, R.id.thday, R.id.fday, R.id.satday, R.id.sunday)
                .map { activity.findViewById<Switch>(it) }
        assertEquals("Mon", days[0].text)
        assertTrue(days.all { it.isChecked })
        days[0].isChecked = false
        // Turning off Monday and Sunday leaves five days, so 10 alarms below.
        days[6].isChecked = false
        click(R.id.update_btn)
        assertEquals("Tue, Wed, Thu, Fri, Sat", text(R.id.days_tv))
        assertEquals(listOf(false, true, true, true, true, true, false), SettingContainer(app).workingDays)
        assertEquals(10, alarms().size)
    }

    @Test
    fun deviceIdIsEditedWhileZeroThenCopied() {
        start()
        // While the id is zero, a click opens its editor; once the id is set, the same click
        // copies it.
        click(R.id.device_id_tv)
        assertEquals("Device id", text(R.id.title))
        type("42a")
        assertEquals(activity.getString(R.string.error_number), ShadowToast.getTextOfLatestToast())
        type("4242")
        assertEquals("000000000004242", text(R.id.device_id_tv))
        click(R.id.device_id_tv)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("4242", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun trackingSwitchStartsAndStopsUpdates() {
        // Granted before launch, so switching on can request updates at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()
        click(R.id.active_now_sw)
        assertTrue(SettingContainer(app).isServiceEnabled)
        val status = activity.findViewById<TextView>(R.id.active_now)
        assertEquals("active now", status.text)
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), status.currentTextColor)
        // Switching on schedules the start and end alarms for all seven days.
        assertEquals(14, alarms().size)
        assertTrue(tracking())

        click(R.id.active_now_sw)
        assertFalse(SettingContainer(app).isServiceEnabled)
        assertEquals("disabled", status.text)
        assertEquals(ContextCompat.getColor(activity, R.color.mf_disabled_status_tv), status.currentTextColor)
        assertFalse(tracking())
    }

    @Test
    fun grantedPermissionStartsTrackingAndTakesTheImei() {
        start()
        assertFalse(tracking())
        // Turns tracking on in the saved settings through the activity's view model, so the
        // permission result below starts it.
        ViewModelProvider(activity as TestActivity).get(MainViewModel::class.java).settings.isServiceEnabled = true
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        // The IMEI of slot 0 is expected to replace the device id once the phone-state permission
        // is held.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei(0, "356938035643809")
        activity.onRequestPermissionsResult(34, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertTrue(tracking())
        assertEquals("356938035643809", text(R.id.device_id_tv))
    }

    @Test
    fun deniedPermissionOffersTheAppSettings() {
        start()
        // A denial is expected to show a snackbar whose action opens this app's details in system
        // settings.
        activity.onRequestPermissionsResult(34, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("permission denied", text(com.google.android.material.R.id.snackbar_text))
        click(com.google.android.material.R.id.snackbar_action)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.dorrevex.pilottracker", settings.dataString)
    }
}
