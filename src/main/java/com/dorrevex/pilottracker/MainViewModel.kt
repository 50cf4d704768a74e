/*
 * Holds the settings state for the UI and turns finished edits into stored settings and weekly
 * alarms. editedSetting marks the setting being edited: edit() sets it, and a finishEditing
 * overload writes the value into SettingContainer and clears it back to null. Changes to the
 * times, the working days or the enabled flag reschedule up to seven pairs of weekly RTC_WAKEUP
 * alarms, each pair being one start and one end alarm for a weekday, all aimed at
 * ServiceStartEndReceiver. The last network and position update records are exposed as LiveData
 * read from the database.
 */
package com.dorrevex.pilottracker

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dorrevex.pilottracker.database.AppDatabase
import com.dorrevex.pilottracker.database.UpdateData
import com.dorrevex.pilottracker.settings.SettingContainer
import java.util.Calendar
import timber.log.Timber

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * setAlarms reads startTime, endTime and workingDays from this container each time it runs.
     */
    var settings = SettingContainer(application)
    var editedSetting = MutableLiveData<EditedSetting>()
    /**
     * Only setChecked writes this; until then it holds no value.
     */
    var isOn = MutableLiveData<Boolean>()

    /**
     * Both queries use the same DAO method, selected by a fixed key string.
     */
    val lastMessageSent: LiveData<UpdateData?> = AppDatabase.getInstance(application).positionDao().getInfo("network_update")
    val lastPositionUpdate: LiveData<UpdateData?> = AppDatabase.getInstance(application).positionDao().getInfo("position_update")

    /**
     * There is one request code per workingDays index, 0 to 6. End alarms add 10, for example
     * 123133 for index 0, which stays clear of these seven codes.
     */
    val requestCodes = intArrayOf(123123, 123124, 123125, 123126, 123127, 123128, 123129)

    init {

        // Setting an explicit null makes observers receive an initial "nothing being edited"
        // state.
        editedSetting.value = null

    }

    fun edit(setting: EditedSetting) {

        editedSetting.value = setting

    }



    fun setChecked(value: Boolean) {
        settings.isServiceEnabled = value
        isOn.value = value

        // Only enabling reschedules. Disabling leaves the alarms in place, and
        // ServiceStartEndReceiver then sends the stop request because isServiceEnabled reads
        // false.
        if (value) setAlarms()


    }


    fun finishEditing(setting: EditedSetting, value: String) {

        // deviceId and workingDays have their own overloads. If they are passed here, they fall
        // through to the warning branch.
        when(setting) {
            EditedSetting.startTime -> {
                settings.startTime = value
                if (settings.isServiceEnabled) {
                    // setChecked(true) both refreshes isOn and reschedules. The disabled path
                    // reschedules too, so a changed time always replaces the old alarms.
                    setChecked(true)
                } else {
                    setAlarms()
                }
            }
            EditedSetting.endTime -> {
                settings.endTime = value
                if (settings.isServiceEnabled) {
                    setChecked(true)
                } else {
                    setAlarms()
                }
            }
            // toInt throws NumberFormatException on non-numeric input, and editedSetting is then
            // left unchanged.
            EditedSetting.gpsMeters -> settings.gpsMeters = value.toInt()
            EditedSetting.gpsSeconds -> settings.gpsSeconds = value.toInt()
            EditedSetting.gpsDegrees -> settings.gpsDegrees = value.toInt()
            EditedSetting.connectionAddress -> settings.connectionAddress = value
            EditedSetting.connectionPort -> settings.connectionPort = value.toInt()
            else -> Timber.w("strange setting set with " + setting)
        }

        editedSetting.value = null


    }

    /**
     * Stores the device id only; no alarms depend on it.
     */
    fun finishEditing(value: Long) {

        settings.deviceId = value

        editedSetting.value = null

    }

    /**
     * setAlarms reads indices 0 to 6 of this list as Monday to Sunday, so it needs at least seven
     * entries.
     */
    fun finishEditing(value: List<Boolean>) {
        settings.workingDays = value

        editedSetting.value = null

        if (settings.isServiceEnabled) {
            setChecked(true)
        } else {
            setAlarms()
        }
    }

    /**
     * Ends editing without storing a value but still reschedules from the current settings.
     */
    fun finishEditing() {
        editedSetting.value = null
        setAlarms()
    }

    /**
     * Each of the seven days is cancelled first and then re-armed only if its day is enabled, so
     * an unticked day loses both of its alarms.
     */
    private fun setAlarms() {

        val am = getApplication<App>().getSystemService(Context.ALARM_SERVICE) as AlarmManager

        for (i in 0..6) {
            val calendar = getCalendarForTime(settings.startTime, i)
            val calendarEnd = getCalendarForTime(settings.endTime, i)

            // The end alarm fires one minute after the configured end time.
            calendarEnd.add(Calendar.MINUTE,1)

            // end alarms use the day's request code offset by 10
            val receiverIntent = Intent(getApplication<App>(), ServiceStartEndReceiver::class.java)
            // Both alarms use an identical intent. Only the request code keeps the two
            // PendingIntents distinct, and the same code lets cancel find the alarm set earlier.
            val pend = PendingIntent.getBroadcast(getApplication<App>(),requestCodes[i] , receiverIntent, 0)
            val pendEnd = PendingIntent.getBroadcast(getApplication<App>(),requestCodes[i]+10 , receiverIntent, 0)
            am.cancel(pendEnd)
            am.cancel(pend)


            if (settings.workingDays[i]) {
                Timber.i("Let's set alarm for ${calendar.time} and ${calendarEnd.time}")
                // The interval is 7 days, 604,800,000 ms, so each alarm repeats on the same
                // weekday.
                am.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    1000 * 60 * 60 * 24 * 7L,
                    pend
                )
                am.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    calendarEnd.timeInMillis,
                    1000 * 60 * 60 * 24 * 7L,
                    pendEnd
                )
            }
        }
    }

    /**
     * The time must be "H:mm" or "HH:mm". Only the hour and minute are set, so seconds and
     * milliseconds keep their current values.
     */
    private fun getCalendarForTime(time: String, dayOfWeek: Int): Calendar {

        val calendar = Calendar.getInstance()
        // dayOfWeek is a workingDays index (Monday = 0); today's weekday is taken the same way.
        // When today is past the target weekday, move a week ahead before moving to the weekday.
        val today = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
        if (today > dayOfWeek) {
            calendar.add(Calendar.DAY_OF_WEEK, 7)
        }
        // For example, on a Wednesday today is 2. Monday (0) gives +7 then -2, which is 5 days
        // ahead. Friday (4) gives +2. Wednesday itself gives +0, the same day even if the time has
        // already passed.
        calendar.add(Calendar.DAY_OF_WEEK, dayOfWeek - today)
        val timeSplit = time.split(":")
        calendar.set(Calendar.HOUR_OF_DAY, timeSplit[0].toInt())
        calendar.set(Calendar.MINUTE, timeSplit[1].toInt())

        return calendar
    }
}
