package com.dorrevex.pilottracker

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dorrevex.pilottracker.database.AppDatabase
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part: a fresh process for each test, the bound service and the launcher activity. */
object TestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    fun freshProcess() {
        for (field in listOf(ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance"),
                AppDatabase::class.java.getDeclaredField("instance"))) {
            field.isAccessible = true
            field.set(null, null)
        }
    }

    /** Creates LocationUpdatesService and hands its binder to bindService, as Android would. */
    fun bindableService(): LocationUpdatesService {
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, LocationUpdatesService::class.java), service.onBind(null))
        return service
    }

    /** Starts the manifest's launcher activity with the given extras. */
    fun launch(vararg extras: String): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        extras.forEach { intent.putExtra(it, true) }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    /** Each TextView of the screen with an id, by the id's name. */
    fun texts(activity: Activity): Map<String, String> {
        val result = linkedMapOf<String, String>()
        fun walk(view: View) {
            if (view is TextView && view.id != View.NO_ID) {
                result[view.resources.getResourceEntryName(view.id)] = view.text.toString()
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return result
    }
}
