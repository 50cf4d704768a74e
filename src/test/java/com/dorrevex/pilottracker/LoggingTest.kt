/*
 * Logs one message at each of four levels and checks which of them reach the log under the test's
 * tag, and which throwables reach CrashLibrary's tag.
 */
package com.dorrevex.pilottracker

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

/** App's tree hands INFO and above to CrashLibrary, throwables at WARN and ERROR only. */
@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    @Test
    fun infoAndAboveReachCrashLibrary() {
        val noted = Exception("noted")
        val warned = IllegalStateException("warned")
        val failed = RuntimeException("failed")
        Timber.tag("LoggingTest").d("quiet")
        Timber.tag("LoggingTest").i(noted, "noted")
        Timber.tag("LoggingTest").w(warned, "warned")
        Timber.tag("LoggingTest").e(failed, "failed")
        assertEquals(setOf(Log.INFO to "noted", Log.WARN to "warned", Log.ERROR to "failed"),
                ShadowLog.getLogsForTag("LoggingTest").map { it.type to it.msg.lines().first() }.toSet())
        // The filter ignores CrashLibrary entries from throwables other than these three.
        assertEquals(setOf(Log.WARN to warned, Log.ERROR to failed),
                ShadowLog.getLogsForTag("CrashLibrary").map { it.type to it.throwable }
                        .filter { it.second in listOf(noted, warned, failed) }.toSet())
    }
}
