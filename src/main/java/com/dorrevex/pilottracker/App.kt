/*
 * Plants a Timber tree at startup that forwards every log above DEBUG to CrashLibrary. Attached
 * throwables are forwarded as errors or warnings.
 */
package com.dorrevex.pilottracker

import android.app.Application
import android.util.Log
import com.dorrevex.pilottracker.utils.CrashLibrary
import timber.log.Timber

class App :Application() {

    override fun onCreate() {

        super.onCreate()

        Timber.plant(CrashReportingTree())
    }

    private class CrashReportingTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // VERBOSE and DEBUG are dropped first, so only INFO, WARN, ERROR and ASSERT messages
            // reach CrashLibrary.
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return
            }

            CrashLibrary.log(priority, tag, message)

            // A throwable is forwarded only at ERROR or WARN; at INFO or ASSERT only the message
            // goes out.
            t?.let {
                if (priority == Log.ERROR) {
                    CrashLibrary.logError(t)
                } else if (priority == Log.WARN) {
                    CrashLibrary.logWarning(t)
                }
            }
        }
    }


}
