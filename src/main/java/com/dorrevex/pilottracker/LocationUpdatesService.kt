/*
 * Receives every GPS fix on the main thread, drops a fix that is close in distance, bearing and
 * time to the last kept one, and writes kept fixes with the battery level to the Room database on
 * a coroutine. requestLocationUpdates and removeLocationUpdates switch tracking on and off,
 * directly or through the isOn extra of onStartCommand. A non-null settings field marks tracking
 * as on. Binding and rebinding take the service out of the foreground, and the last unbind puts it
 * back while tracking, so the notification shows only when no client is bound.
 */
package com.dorrevex.pilottracker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.dorrevex.pilottracker.connection.ConnectionController
import com.dorrevex.pilottracker.database.AppDatabase
import com.dorrevex.pilottracker.database.PositionData
import com.dorrevex.pilottracker.database.UpdateData
import com.dorrevex.pilottracker.settings.SettingContainer
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Takes GPS fixes, stores the ones that pass the settings' limits and hands them to a
 * ConnectionController. While tracking with no activity bound it runs in the foreground.
 */
class LocationUpdatesService : Service(), LocationListener {

    /**
     * Lets clients bound in the same process call requestLocationUpdates and removeLocationUpdates
     * directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): LocationUpdatesService = this@LocationUpdatesService
    }

    private val binder = LocalBinder()
    /**
     * Non-null exactly while updates are requested; onUnbind and onLocationChanged use it as the
     * on/off flag, and it supplies the filter limits.
     */
    private var settings: SettingContainer? = null
    private var connectionController: ConnectionController? = null
    /**
     * The last fix that passed the filter and its elapsedRealtime; reset to null on each start so
     * the first fix after a start is always kept.
     */
    private var lastKept: Location? = null
    private var lastKeptAt = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getBooleanExtra("isOn", false) == true) requestLocationUpdates() else removeLocationUpdates()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        stopForeground(true)
        return binder
    }

    override fun onRebind(intent: Intent?) {
        stopForeground(true)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (settings != null) startForeground(NOTIFICATION_ID, notification())
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true
    }

    fun requestLocationUpdates() {
        // Already tracking: this guard also ends the round trip where startService below delivers
        // isOn back to onStartCommand.
        if (settings != null) return
        val current = SettingContainer(this)
        // Minimum time 0 and distance 0 deliver every fix; all filtering happens in
        // onLocationChanged.
        try {
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            Timber.w(e, "no location permission")
            // Without permission the state stays off, because settings is set only after
            // registration succeeds.
            return
        }
        Timber.i("location updates requested")
        settings = current
        lastKept = null
        connectionController = ConnectionController(this, current.connectionAddress, current.connectionPort, current.deviceId)
        // Started as well as bound, so tracking outlives the activity.
        startService(Intent(this, LocationUpdatesService::class.java).putExtra("isOn", true))
    }

    fun removeLocationUpdates() {
        Timber.i("location updates removed")
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        connectionController?.disconnect()
        connectionController = null
        settings = null
        // true also removes the notification.
        stopForeground(true)
    }

    override fun onLocationChanged(location: Location) {
        val limits = settings ?: return
        val last = lastKept
        val now = SystemClock.elapsedRealtime()
        if (last != null) {
            // Reduces the bearing difference to the smaller angle: 350° against 10° gives 340,
            // then min(340, 20) = 20.
            val turned = Math.abs(location.bearing - last.bearing) % 360
            // A fix is dropped only when it is under all three limits; reaching any one keeps it,
            // for example 11 m and 10° away but 61 s later.
            if (location.distanceTo(last) < limits.gpsMeters
                && Math.min(turned, 360 - turned) < limits.gpsDegrees
                && now - lastKeptAt < limits.gpsSeconds * 1000L) return
        }
        lastKept = location
        lastKeptAt = now
        val position = PositionData(location, batteryLevel())
        // GlobalScope.launch runs on Dispatchers.Default, keeping the database writes off the main
        // thread.
        GlobalScope.launch {
            val positionDao = AppDatabase.getInstance(this@LocationUpdatesService).positionDao()
            positionDao.insertPosition(position)
            positionDao.updateInfo(UpdateData("position_update", Date().toString()))
        }
    }

    /** The level of the sticky battery broadcast as a percentage, 0 when there is none. */
    private fun batteryLevel(): Double {
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return 0.0
        // EXTRA_SCALE defaults to 100, so a missing scale reads the level as a percentage; level
        // 37 of scale 50 gives 74.0.
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100.0 /
                battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
    }

    private fun notification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("channel_01", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            // A null sound keeps the ongoing notification silent.
            channel.setSound(null, null)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, "channel_01")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.active_now))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val NOTIFICATION_ID = 12345678
    }
}
