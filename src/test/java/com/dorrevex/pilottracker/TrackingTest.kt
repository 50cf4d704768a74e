/*
 * Runs LocationUpdatesService for real against loopback sockets. track saves the connection
 * settings and limits, creates and binds the service, then starts updates. Simulated GPS fixes and
 * directly stored rows are checked in three places: the PositionData table, the lines a listening
 * socket receives, and the UpdateData markers. Database work and sending happen on other threads,
 * so the checks poll with waitFor.
 */
package com.dorrevex.pilottracker

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.BatteryManager
import android.os.Looper
import com.dorrevex.pilottracker.TestSupport.app
import com.dorrevex.pilottracker.TestSupport.waitFor
import com.dorrevex.pilottracker.database.AppDatabase
import com.dorrevex.pilottracker.database.PositionData
import com.dorrevex.pilottracker.settings.SettingContainer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** LocationUpdatesService keeps fixes and its ConnectionController sends them. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * Built here but created only in track, so the settings are saved before the service starts.
     */
    private val controller = Robolectric.buildService(LocationUpdatesService::class.java)
    private val service get() = controller.get()
    private val db get() = AppDatabase.getInstance(app).openHelper.readableDatabase

    @Before
    fun setUp() {
        TestSupport.freshProcess()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() = service.removeLocationUpdates()

    /**
     * Settings are saved first because requestLocationUpdates reads them; binding before it keeps
     * the service out of the foreground.
     */
    private fun track(port: Int, limits: SettingContainer.() -> Unit = {}) {
        SettingContainer(app).apply {
            connectionAddress = "127.0.0.1"
            connectionPort = port
            deviceId = 4242
            limits()
        }
        controller.create().bind()
        service.requestLocationUpdates()
    }

    /**
     * Opens and closes a socket to get a port that nothing listens on afterwards.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    private fun rows(): List<List<Double>> = db.query("SELECT latitude, course, battery FROM PositionData ORDER BY time").use { c ->
        generateSequence { if (c.moveToNext()) listOf(c.getDouble(0), c.getDouble(1), c.getDouble(2)) else null }.toList()
    }

    private fun info(type: String) = db.query("SELECT dataValue FROM UpdateData WHERE dataType = ?", arrayOf(type))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * runBlocking gives the DAO call a coroutine to run in.
     */
    private fun store(vararg positions: PositionData) = runBlocking {
        positions.forEach { AppDatabase.getInstance(app).positionDao().insertPosition(it) }
    }

    /** Collects the lines that the app sends to [server]. */
    private fun listen(server: ServerSocket): List<String> {
        // Synchronized because the reader thread adds lines while the test reads them.
        val lines = Collections.synchronizedList(mutableListOf<String>())
        // Accepts one connection only; the thread is a daemon so an open reader never keeps the
        // JVM alive.
        thread(isDaemon = true) { server.accept().getInputStream().bufferedReader().forEachLine { lines.add(it) } }
        return lines
    }

    @Test
    fun keepsFixesByDistanceBearingAndTime() {
        // Level 37 of scale 50 is stored as battery 74.0.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50))
        track(closedPort()) { gpsMeters = 100; gpsDegrees = 30; gpsSeconds = 60 }
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // Fix times increase, so ORDER BY time returns rows in arrival order.
        var time = 1_000_000L
        fun fix(latitude: Double, bearing: Float) = gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = 14.0
            it.bearing = bearing
            it.time = time++
        })
        fix(50.0, 0f)        // first: kept
        fix(50.0001, 10f)    // 11 m, 10 degrees: dropped
        fix(50.002, 10f)     // 222 m: kept
        fix(50.002, 350f)    // 20 degrees across north: dropped
        fix(50.002, 60f)     // 50 degrees: kept
        // Advances the clock 61 s, past gpsSeconds, so the identical next fix is kept on time
        // alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        fix(50.002, 60f)     // a minute later: kept
        // Rows are written on a coroutine, hence the polling.
        waitFor("four rows") { rows().size == 4 }
        assertEquals(listOf(listOf(50.0, 0.0, 74.0), listOf(50.002, 10.0, 74.0), listOf(50.002, 60.0, 74.0),
                listOf(50.002, 60.0, 74.0)), rows())
        assertNotNull(info("position_update"))

        controller.unbind()
        // Unbinding while tracking puts the service in the foreground with the channel_01
        // notification.
        assertFalse(shadowOf(service).isForegroundStopped)
        assertEquals("channel_01", shadowOf(service).lastForegroundNotification.channelId)
        controller.rebind()
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun sendsStoredPositionsOldestFirstAndDeletesThem() {
        // The 90,000,000 ms row is stored first and sent first.
        store(PositionData(90_000_000L, 50.25, 14.5, 300.0, 10.0, 90.0, 80.0),
                PositionData(1_000L, -33.5, -70.75, 0.0, 0.0, 0.0, 80.0))
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val lines = listen(server)
            track(server.localPort)
            waitFor("three lines") { lines.size == 3 }
            // The greeting carries deviceId 4242.
            assertEquals("#L#4242;NA", lines[0])
            // 90,000,000 ms is 25 h after the epoch, giving 020170;010000; 50.25° becomes 50
            // degrees 15 minutes, written 5015.0000; speed 10 is sent as 19.44, that is 10 times
            // 1.944; course and altitude follow.
            assertEquals("#SD#020170;010000;05015.0000;N;01430.0000;E;19.44;90.00;300.00;", lines[1])
            assertEquals("#SD#010170;000001;03330.0000;S;07045.0000;W;0.00;0.00;0.00;", lines[2])
            // Sent rows are deleted and a network_update marker is written.
            waitFor("rows deleted") { rows().isEmpty() && info("network_update") != null }
        }
    }

    @Test
    fun keepsRowsWhileNothingListensThenSendsThem() {
        store(PositionData(1_000L, -33.5, -70.75, 0.0, 0.0, 0.0, 80.0))
        val port = closedPort()
        track(port)
        // Gives the controller time to try the closed port and fail.
        repeat(10) { Thread.sleep(30); TestSupport.idle() }
        assertEquals(1, rows().size)
        assertNull(info("network_update"))
        // Listening on the same port later lets a retry connect and send the kept row.
        ServerSocket(port, 50, InetAddress.getLoopbackAddress()).use { server ->
            val lines = listen(server)
            waitFor("greeting and row") { lines.size == 2 }
            assertEquals("#L#4242;NA", lines[0])
            waitFor("row deleted") { rows().isEmpty() }
        }
    }

    @Test
    fun greetsAgainAndResendsTheRowAfterASendFails() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val first = thread { server.accept().use { it.getInputStream().bufferedReader().readLine(); it.setSoLinger(true, 0) } }
            track(server.localPort)
            waitFor("greeting, then a reset") { !first.isAlive }
            // Lets the reset reach the client before the next listener starts.
            Thread.sleep(100)
            val lines = listen(server)
            // This row is sent only after the controller reconnects and greets again.
            store(PositionData(1_000L, -33.5, -70.75, 0.0, 0.0, 0.0, 80.0))
            waitFor("greeting and row") { lines.size == 2 }
            assertEquals("#L#4242;NA", lines[0])
            waitFor("row deleted") { rows().isEmpty() }
        }
    }

    @Test
    fun stoppingBeforeTheConnectionStartsOpensNoSocket() {
        val gate = CountDownLatch(1)
        // Holds AsyncTask's serial executor busy, so anything queued on it waits for the gate.
        AsyncTask.SERIAL_EXECUTOR.execute { gate.await() }
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            track(server.localPort)
            // Stops before any queued work can run.
            service.removeLocationUpdates()
            gate.countDown()
            server.soTimeout = 500
            // No connection within 500 ms shows that no socket was opened.
            assertThrows(SocketTimeoutException::class.java) { server.accept() }
        }
    }
}
