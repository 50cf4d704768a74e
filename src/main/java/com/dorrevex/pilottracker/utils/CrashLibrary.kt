package com.dorrevex.pilottracker.utils

import android.util.Log

/**
 * Where App's CrashReportingTree reports to: everything goes to Android's log.
 */
object CrashLibrary {
    private const val TAG = "CrashLibrary"

    fun log(priority: Int, tag: String?, message: String) {
        Log.println(priority, tag ?: TAG, message)
    }

    fun logError(t: Throwable) {
        Log.e(TAG, "error", t)
    }

    fun logWarning(t: Throwable) {
        Log.w(TAG, "warning", t)
    }
}
