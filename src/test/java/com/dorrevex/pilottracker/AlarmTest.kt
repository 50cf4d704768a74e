/*
 * Checks the weekly alarms that MainViewModel schedules and what firing one of them starts. The
 * first test sets hours and working days and reads back each alarm's weekday and time. The second
 * fires alarms and reads the isOn extras of the LocationUpdatesService starts that follow.
 */
package com.dorrevex.pilottracker

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import com.dorrevex.pilottracker.TestSupport.app
import com.dorrevex.pilottracker.settings.SettingContainer
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Weekly alarms on the working days fire ServiceStartEndReceiver. */
@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    /**
     * A getter, so each use reads the current AlarmManager shadow.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() = TestSupport.freshProcess()

    @Test
    fun alarmsFallOnTheWorkingDaysAtStartAndAfterEnd() {
        val model = MainViewModel(app)
        model.finishEditing(EditedSetting.startTime, "08:00")
        model.finishEditing(EditedSetting.endTime, "17:30")
        // Monday to Friday on, Saturday and Sunday off.
        model.finishEditing(listOf(true, true, true, true, true, false, false))
        val now = System.currentTimeMillis()
        val found = alarms.scheduledAlarms.map {
            // Every alarm repeats weekly: 604,800,000 ms.
            assertEquals(7 * 24 * 3600 * 1000L, it.interval)
            assertTrue(it.triggerAtTime < now + 8 * 24 * 3600 * 1000L)
            val c = Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }
            "%d %02d:%02d".format(c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
        }.sorted()
        // Calendar.MONDAY is 2 and FRIDAY is 6, so there are ten entries from "2 08:00" to "6
        // 17:31"; each end alarm falls one minute after 17:30.
        val expected = (Calendar.MONDAY..Calendar.FRIDAY).flatMap { listOf("$it 08:00", "$it 17:31") }
        assertEquals(expected, found)
    }

    /**
     * Fires the first scheduled alarm, runs the main looper, then drains every started service and
     * returns their isOn extras in order.
     */
    private fun fire(): List<Boolean> {
        alarms.fireAlarm(alarms.scheduledAlarms.first())
        TestSupport.idle()
        return generateSequence { shadowOf(app).nextStartedService }.map {
            assertEquals(LocationUpdatesService::class.java.name, it.component!!.className)
            it.getBooleanExtra("isOn", false)
        }.toList()
    }

    @Test
    fun receiverStartsOrStopsTheServiceFromTheSettings() {
        MainViewModel(app).setChecked(true)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // With no foreground service reported, the receiver is expected to send only a stop and
        // post a notification that opens TestActivity.
        assertEquals(listOf(false), fire())
        val notification = notifications.allNotifications.single()
        assertEquals("Please check tracker", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(TestActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, LocationUpdatesService::class.java)
            foreground = true
        }))
        // Once the service shows as running in the foreground, the stop is followed by a start.
        assertEquals(listOf(false, true), fire())

        SettingContainer(app).workingDays = List(7) { false }
        // With no working day set, only the stop remains.
        assertEquals(listOf(false), fire())
        assertNull(shadowOf(app).nextStartedService)
    }
}
