/*
 * Handles the start and end alarms alike: it never reads the intent and decides only from the
 * current settings. When tracking is enabled and inside its hours, it sends LocationUpdatesService
 * a request with isOn false and then checks foreground state. If the service runs in the
 * foreground, a second request carries isOn true. Otherwise an ongoing notification that opens
 * TestActivity is posted. Outside those conditions it sends only the isOn false request.
 */
package com.dorrevex.pilottracker

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dorrevex.pilottracker.settings.SettingContainer
import timber.log.Timber

class ServiceStartEndReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.i("broadcast received")

        // A null context throws here, before any logging of settings.
        val settings = SettingContainer(context!!)
        Timber.i( "isServiceEnabled is ${settings.isServiceEnabled}")
        Timber.i( "getIsServiceOnByTime is ${settings.isServiceOnByTime}")

        if (settings.isServiceEnabled && settings.isServiceOnByTime ) {
            Timber.i("let's start")
            context.startService(
                Intent(
                    context
                    , LocationUpdatesService::class.java
                ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("isOn", false)
            )

            // The check runs right after the first startService call, so its answer reflects the
            // state the system reports at that moment.
            if (serviceIsRunningInForeground(context)) {
                context.startService(
                    Intent(
                        context
                        , LocationUpdatesService::class.java
                    ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("isOn", true)
                )
            } else {
                // The service is not running in the foreground, so the user is asked to check the
                // tracker instead.
                setNotification(context)
            }

        } else {

            Timber.i("let's stop service")
            context.startService(
                Intent(
                    context
                    , LocationUpdatesService::class.java
                ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("isOn", false)
            )

        }


    }

    /**
     * Creates the notification channel if needed and posts the notification
     */
    private fun setNotification(context: Context) {
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // This id must match the one set in notification() on Android O and later.
            val mChannel = NotificationChannel("channel_01", name, importance)
            mChannel.setSound(null,null)
            mNotificationManager.createNotificationChannel(mChannel)
        }

        // Posting with id 0 replaces any earlier notification from this receiver instead of
        // stacking a new one.
        mNotificationManager.notify(0, notification(context))

    }

    /**
     * This methods builds the notification asking to check the tracker
     * @return Notification with appropriate settings
     */
    private fun notification(context: Context): Notification {
        val title : CharSequence = "Please check tracker"

        val serviceNotificationPendingIntent = PendingIntent.getActivity(context, 0, Intent(context, TestActivity::class.java), 0)

        val notificationBuilder  = NotificationCompat.Builder(context)
            .setContentText(title)
            .setOngoing(true)
            .setContentIntent(serviceNotificationPendingIntent)
            .setPriority(Notification.PRIORITY_HIGH)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setTicker(title)
            .setWhen(System.currentTimeMillis())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationBuilder.setChannelId("channel_01")

        return notificationBuilder.build()
    }

    /**
     * This methods will return if LocationUpdatesService is running in foreground
     * @return true if there is a running LocationUpdatesService that is running in foreground
     */
    fun serviceIsRunningInForeground(context: Context ): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the class name and the foreground flag are compared. On newer Android versions this
        // list holds only the app's own services, which covers LocationUpdatesService.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationUpdatesService::class.java.name == service.service.className) {
                if (service.foreground) {
                    return true
                }
            }
        }
        return false
    }
}
