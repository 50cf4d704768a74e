/*
 * Keeps the app settings in memory and mirrors each one into the default SharedPreferences. Every
 * property setter writes its own key with apply() and then updates the backing field. The init
 * block reads back only keys that already exist, so unsaved settings keep their declared defaults,
 * and since it assigns through the setters, each loaded value is written back once.
 * isServiceOnByTime combines workingDays with startTime and endTime, compared as "HH:mm" strings,
 * to decide whether the service should run right now.
 */
package com.dorrevex.pilottracker.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.dorrevex.pilottracker.R
import java.util.Calendar
import timber.log.Timber

/** A little class to handle loading and saving the app preferences
 *
 * @param context Context of project, used to access the  DefaultSharedPreferences
 */
class SettingContainer(context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /** Device id*/
    var deviceId: Long = 0L
        set(value) {
            // The key differs from the property name; init reads this same key back.
            prefs.edit().putLong("device_name_long", value).apply()
            field = value
        }

    /** Limit meters for a GPS position update*/
    var gpsMeters: Int = 500
        set(value) {
            prefs.edit().putInt("gps_meters", value).apply()
            field = value
        }

    /** Limit degrees for a GPS position update*/
    var gpsDegrees: Int = 30
        set(value) {
            prefs.edit().putInt("gps_degrees", value).apply()
            field = value
        }

    /** Maximum duration allowed between a GPS position update*/
    var gpsSeconds: Int = 30
        set(value) {
            prefs.edit().putInt("gps_seconds", value).apply()
            field = value
        }

    /** Address of the server*/
    var connectionAddress: String = "tracker.example"
        set(value) {
            prefs.edit().putString("connection_ip", value).apply()
            field = value
        }

    /** Port of the server*/
    var connectionPort: Int = 20059
        set(value) {
            prefs.edit().putInt("connection_port", value).apply()
            field = value
        }

    /** Working days of the week*/
    var workingDays: List<Boolean> = List(7) {true}
        set(value) {
            // One editor applies all seven day flags together; value needs at least seven entries
            // or value[i] throws IndexOutOfBoundsException.
            val editor = prefs.edit()
            for (i in 0..6){
                editor.putBoolean("working_days" + i.toString(), value[i])
                Timber.i("saving ${i} with ${value[i]}")
            }
            editor.apply()
            field = value
        }

    /** Arrival Time*/
    var startTime: String = "00:00"
        set(value) {
            prefs.edit().putString("start_time", value).apply()
            field = value
        }

    /** Departure Time*/
    var endTime: String = "24:00"
        set(value) {
            prefs.edit().putString("end_time", value).apply()
            field = value
        }

    /** Is position tracking service enabled*/
    var isServiceEnabled: Boolean = false
        set(value) {
            prefs.edit().putBoolean("is_enabled", value).apply()
            field = value
        }

    init {
        // loading the saved preferences
        if (prefs.contains("device_name_long"))
            deviceId = prefs.getLong("device_name_long", 0L)
        if(prefs.contains("connection_ip"))
            connectionAddress = prefs.getString("connection_ip", "tracker.example")?: "tracker.example"
        if(prefs.contains("connection_port"))
            connectionPort = prefs.getInt("connection_port", 20059)
        // Only the presence of working_days0 is checked; any of the other six days missing from
        // prefs loads as false.
        if (prefs.contains("working_days0"))
            workingDays = (0..6).map {prefs.getBoolean("working_days" + it.toString(), false)}
        Timber.i("loaded working days: $workingDays")
        if(prefs.contains("start_time"))
            startTime = prefs.getString("start_time", "00:00")?: "00:00"
        if(prefs.contains("end_time"))
            endTime = prefs.getString("end_time", "24:00")?: "24:00"
        if (prefs.contains("is_enabled"))
            isServiceEnabled = prefs.getBoolean("is_enabled", false)
        Timber.w("serviceEnabled is $isServiceEnabled on load")
        if (prefs.contains("gps_seconds"))
            gpsSeconds = prefs.getInt("gps_seconds", 30)
        if (prefs.contains("gps_degrees"))
            gpsDegrees = prefs.getInt("gps_degrees", 30)
        if (prefs.contains("gps_meters"))
            gpsMeters = prefs.getInt("gps_meters", 500)
    }

    /**
     * Prefixes each enabled day with ", " and then strips the first one, so enabling indexes 0 and
     * 4 gives the mday and fday strings joined by ", ". Returns an empty string when no day is
     * enabled.
     */
    fun getWorkingDaysAsString(context: Context): String {
        val result = StringBuilder()
        workingDays.forEachIndexed {
                index, isEnabled ->
            if (isEnabled){
                result.append(", ").append(getDayAsString(context, index))
            }
        }
        return ", ".toRegex().replaceFirst(result.toString(), "")
    }

    /**
     * Indexes follow the workingDays order, which isServiceOnByTime treats as Monday = 0; any
     * index outside 0..6 gives "?".
     */
    fun getDayAsString(context: Context, dayIndex: Int): String{
        return when(dayIndex) {
            0 -> context.getString(R.string.mday)
            1 -> context.getString(R.string.tday)
            2 -> context.getString(R.string.wday)
            3 -> context.getString(R.string.thday)
            4 -> context.getString(R.string.fday)
            5 -> context.getString(R.string.satday)
            6 -> context.getString(R.string.sunday)
            else -> "?"
        }
    }

    /**
     * Without this, a Kotlin property starting with "is" gets a JVM getter named
     * isServiceOnByTime; Java callers see getIsServiceOnByTime instead.
     */
    @get:JvmName("getIsServiceOnByTime")
    val isServiceOnByTime: Boolean
    get() {
        /* Verifying according to settings if the service should be on or off */

        val today = Calendar.getInstance()
        // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, so adding 5 mod 7 maps Monday 2 to 0,
        // Saturday 7 to 5 and Sunday 1 to 6.
        val dayOfTheWeek = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7        // Where Monday = 0
        // verifying if today is an active day
        if (workingDays[dayOfTheWeek] == true) {
            // getting current time
            val hour = today.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')
            // Zero padding keeps the text fixed-width so string order matches time order: "09:05"
            // < "10:00", while an unpadded "9:05" would sort after it.
            val minutes = today.get(Calendar.MINUTE).toString().padStart(2, '0')
            val currentTime = "$hour:$minutes"

            Timber.w("service should be ? because $currentTime in $startTime to $endTime")
            // The default "24:00" end is above any real time, up to "23:59", so the default window
            // covers the whole day. Equal start and end take the else branch, which is then true
            // at every time.
            if (startTime < endTime){   // basically same day
                return currentTime in startTime..endTime
            }
            else{                       // ends after midnight
                // For 22:00 to 06:00, "23:30" passes the first test, "05:00" passes the second,
                // and "12:00" fails both.
                return currentTime >= startTime || currentTime <= endTime
            }
        }
        // Reached only when today is not a working day, because both time branches return.
        Timber.w("service should be off")
        return false
    }

}
