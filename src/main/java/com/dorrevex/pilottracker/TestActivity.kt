/*
 * Hosts the settings screens, binds a location service and turns its updates on or off from
 * settings flags and a live on/off switch. The view model's editedSetting LiveData picks which
 * fragment fills the screen, and its isOn LiveData starts or stops location updates. The service
 * is bound in onStart and unbound in onStop, and updates are requested or removed just before
 * unbinding. Location permission is requested at creation, and a granted result may fill an unset
 * deviceId from the phone's IMEI. A launch carrying a "fromAlarm" extra shows the activity over
 * the lock screen.
 */
package com.dorrevex.pilottracker

import android.Manifest
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.dorrevex.pilottracker.settings.MainFragment
import com.dorrevex.pilottracker.settings.UpdateFieldFragment
import com.dorrevex.pilottracker.settings.WorkingDaysFragment
import timber.log.Timber

class TestActivity : AppCompatActivity() {
    /**
     * Assigned in setupViewModel during onCreate; later callbacks use !! on it, so they rely on
     * onCreate having run first.
     */
    private var mainViewModel: MainViewModel? = null

    /**
     * Set only between onServiceConnected and onServiceDisconnected; every call on it goes through
     * ?. so nothing happens while it is null.
     */
    private var mService: LocationUpdatesService? = null
    private var mBound: Boolean = false

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as LocationUpdatesService.LocalBinder
            mService = binder.getService()
            mBound = true
            // Updates start only when both flags are true. This covers an isOn change that arrived
            // before binding finished, when mService was still null and the request was skipped.
            if (mainViewModel?.settings?.isServiceEnabled == true && mainViewModel?.settings?.isServiceOnByTime == true) {
                Timber.i("service is here. Let's start location updates")
                mService?.requestLocationUpdates()
            }
        }
        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the presence of the extra is checked, not its value; lock-screen flags are applied
        // before the layout is set.
        if (intent != null && intent.hasExtra("fromAlarm")) {
            Timber.w("came from alarm")
            showOnLockScreen()
        }

        setContentView(R.layout.activity_main)

        setupViewModel()

        // Runs on every creation, whether or not the permissions are already granted.
        requestPermissions()
    }

    /**
     * On O_MR1 and later it clears the show-when-locked and turn-screen-on states; on older
     * versions it finishes the activity instead.
     */
    private fun hideFromLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            finish()
        }
    }

    /**
     * On O_MR1 and later it uses the activity methods; older versions use window flags, which also
     * keep the screen on.
     */
    private fun showOnLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun setupViewModel() {
        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        // Null means nothing is being edited and shows MainFragment; workingDays gets
        // WorkingDaysFragment and every other value gets UpdateFieldFragment. For example,
        // gpsMeters opens UpdateFieldFragment. A new fragment instance is created on each change.
        mainViewModel!!.editedSetting.observe(this, object : Observer<EditedSetting?> {
            override fun onChanged(setting: EditedSetting?) {
                Timber.i("edited setting value: $setting")
                if (setting == null) {
                    changeFragment(MainFragment())
                } else when (setting) {
                    EditedSetting.deviceId-> changeFragment(UpdateFieldFragment())
                    EditedSetting.gpsMeters -> changeFragment(UpdateFieldFragment())
                    EditedSetting.connectionAddress -> changeFragment(UpdateFieldFragment())
                    EditedSetting.connectionPort-> changeFragment(UpdateFieldFragment())
                    EditedSetting.gpsDegrees -> changeFragment(UpdateFieldFragment())
                    EditedSetting.gpsSeconds -> changeFragment(UpdateFieldFragment())
                    EditedSetting.workingDays-> changeFragment(WorkingDaysFragment())
                    EditedSetting.startTime-> changeFragment(UpdateFieldFragment())
                    EditedSetting.endTime-> changeFragment(UpdateFieldFragment())
                }
            }
        })

        // True first ensures fine location is granted, then starts updates only if both settings
        // flags are set; false always removes updates. With no bound service, neither branch has
        // any effect.
        mainViewModel!!.isOn.observe(this, object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                if (value) {
                    if (!checkPermissions()) {
                        requestPermissions()
                    } else if (mainViewModel!!.settings.isServiceEnabled && mainViewModel!!.settings.isServiceOnByTime) {
                        mService?.requestLocationUpdates()
                    }
                } else {
                    mService?.removeLocationUpdates()
                }
            }
        })
    }

    override fun onBackPressed() {
        // While a setting is being edited, back goes through finishEditing instead of leaving the
        // activity.
        if (mainViewModel!!.editedSetting.value != null) {
            mainViewModel!!.finishEditing()
        } else {
            super.onBackPressed()
        }
    }

    fun changeFragment(fragment: Fragment) {
        // commitAllowingStateLoss lets a change that arrives after state was saved go through
        // without throwing, at the cost of that change possibly being lost on restore.
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_fragment_place, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * Does not look at "fromAlarm" again; when both flags are set it only logs, otherwise it
     * removes updates.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (mainViewModel?.settings?.isServiceEnabled == true && mainViewModel?.settings?.isServiceOnByTime == true) {
            Timber.i("service is here. Let's start location updates")
        } else {
            mService?.removeLocationUpdates()
        }
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later and
        // asynchronously.
        bindService(Intent(this, LocationUpdatesService::class.java),
            mServiceConnection,
            Context.BIND_AUTO_CREATE)
    }

    /**
     * The update state is settled while mService is still set, then the service is unbound. mBound
     * is reset so a repeated onStop skips this block.
     */
    override fun onStop() {
        if (mBound) {
            if (mainViewModel?.settings?.isServiceEnabled == true && mainViewModel?.settings?.isServiceOnByTime == true) {
                if (!checkPermissions()) {
                    requestPermissions()
                } else if (mainViewModel!!.settings.isServiceEnabled && mainViewModel!!.settings.isServiceOnByTime) {
                    mService?.requestLocationUpdates()
                } else {
                    mService?.removeLocationUpdates()
                }
            } else {
                mService?.removeLocationUpdates()
            }
            unbindService(mServiceConnection)
            mBound = false
        }
        super.onStop()
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, although the requests ask for three permissions.
     */
    private fun checkPermissions(): Boolean {
        return (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION))
    }

    /**
     * Both paths request the same three permissions with REQUEST_PERMISSIONS_REQUEST_CODE, and
     * only after the user taps the action. The rationale path uses an indefinite Snackbar;
     * otherwise a dialog explains the request first.
     */
    private fun requestPermissions() {
        val shouldProvideRationale: Boolean = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Timber.i("Displaying permission rationale to provide additional context.")
            Snackbar.make(findViewById(R.id.activity_main), "permission", Snackbar.LENGTH_INDEFINITE)
                .setAction("ok") { // Request permission
                    ActivityCompat.requestPermissions(this@TestActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION),REQUEST_PERMISSIONS_REQUEST_CODE)
                }.show()
        } else {
            Timber.i("Requesting permission")
            val builder = AlertDialog.Builder(this)
            builder.setTitle(this.getString(R.string.permission_title_string))
            builder.setMessage(this.getString(R.string.permission_message_string))
            builder.setPositiveButton(android.R.string.yes) { dialog, which -> // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the permission
                // previously and checked "Never ask again".
                ActivityCompat.requestPermissions(this@TestActivity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION),REQUEST_PERMISSIONS_REQUEST_CODE)
            }
            builder.show()
        }
    }

    /**
     * Returns null when READ_PHONE_STATE is missing or a SecurityException is thrown. On O and
     * later it reads getImei(0), on M through N getDeviceId(0), and earlier the single deviceId,
     * so slot 0 is used where slots exist.
     */
    fun getImei(tm: TelephonyManager) : String? {
        return if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm.getImei(0) else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) tm.getDeviceId(0) else tm.deviceId
            } catch (ex: SecurityException) {
                null
            }
        } else {
            // Asks with request code 1, which onRequestPermissionsResult does not match, and
            // returns null at once without waiting for the answer.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_PHONE_STATE), 1)
            null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        Timber.i("onRequestPermissionResult")
        // Results for request code 1 from getImei fall outside this check.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isEmpty()) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Timber.i("User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission was granted.
                if (mainViewModel!!.settings.isServiceEnabled && mainViewModel!!.settings.isServiceOnByTime) mService?.requestLocationUpdates()
                // A deviceId of 0 counts as unset; an existing value is never overwritten by the
                // IMEI.
                if (mainViewModel!!.settings.deviceId == 0L) {
                    val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val imei = getImei(telephonyManager)
                    if (imei != null) {
                        // The IMEI digit string becomes a Long; a 15-digit IMEI fits well within
                        // Long's 19-digit range.
                        mainViewModel!!.settings.deviceId = imei.toLong()
                    }
                }
                // Replaces whatever fragment is showing, including an edit screen.
                changeFragment(MainFragment())
            } else {
                // Permission denied.
                Snackbar.make(
                    findViewById(R.id.activity_main),
                    "permission denied",
                    Snackbar.LENGTH_INDEFINITE
                )
                    .setAction(R.string.settings,
                        View.OnClickListener { // Build intent that displays the App settings screen.
                            // Opens this app's details page in system Settings, found by its
                            // package URI; NEW_TASK starts it as a separate task.
                            val intent = Intent()
                            intent.action =
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri =
                                Uri.fromParts("package", "com.dorrevex.pilottracker", null)
                            intent.data = uri
                            intent.flags =
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        })
                    .show()
            }
        }
    }

    companion object {
        /**
         * The code the location requests above are sent with; onRequestPermissionsResult acts only
         * on results carrying it.
         */
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 34
    }
}
