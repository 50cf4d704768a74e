package com.dorrevex.pilottracker

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric as Android would and prints the main list:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        TestSupport.freshProcess()
        TestSupport.bindableService()
        val activity = TestSupport.launch()
        TestSupport.idle()
        TestSupport.texts(activity).forEach { (id, text) -> println("$id: $text") }
    }
}
