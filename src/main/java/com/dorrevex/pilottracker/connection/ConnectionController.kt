/*
 * Streams stored positions to a tracker server, oldest first, over one TrackerConnection at a
 * time. Construction starts observing the oldest queued row and then connects. Once connected it
 * sends a greeting with the device id, and only a confirmed greeting lets positions go out. Each
 * confirmed position send deletes that row and stamps the update time, so the observed query then
 * yields the next row. A failed send or a lost connection reconnects and greets again, and
 * dataToSend holds the one row in flight.
 */
package com.dorrevex.pilottracker.connection

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.dorrevex.pilottracker.database.AppDatabase
import com.dorrevex.pilottracker.database.PositionData
import com.dorrevex.pilottracker.database.UpdateData

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class ConnectionController(context: Context, val address: String, val port: Int, val deviceId: Long) : TrackerConnection.ConnectionHandler {
    var socketClient: TrackerConnection? = null
    val database = AppDatabase.getInstance(context)
    val positionToSend: LiveData<PositionData?> = database.positionDao().firstPosition
    /**
     * Skips an empty queue and a row equal to the one in flight, so the query emitting the same
     * row again does not send it twice.
     */
    val messageObserver = object: Observer<PositionData?> {
        override fun onChanged(data: PositionData?) {
            data ?: return
            if (dataToSend == data) return
            sendMessage(data)
        }
    }
    var dataToSend: PositionData? = null
    var isGreeted = false
    var isTryingToConnect = false

    init {
        // observeForever has no lifecycle owner, so the observer stays until disconnect removes
        // it.
        positionToSend.observeForever(messageObserver)
        connect()
    }

    fun disconnect() {
        positionToSend.removeObserver(messageObserver)
        socketClient?.close()
    }

    fun connect() {
        // A row sent but not confirmed was never deleted, so after reconnecting it is sent again.
        dataToSend = null
        // A new connection must greet again before any position goes.
        isGreeted = false
        Timber.i("trying to connect")
        // Only onConnected or onLostConnection clears this flag, so a connect already under way is
        // left alone.
        if (isTryingToConnect) {
            return
        }

        isTryingToConnect = true

        Timber.i("We didn't try to connect yet. Now it is a good time to try")
        socketClient?.close()
        socketClient = TrackerConnection(this)
        socketClient?.connect(address, port)
    }

    private fun sendGreetings() {
        socketClient?.send(ProtocolFormatter.formatRequest(deviceId))
    }

    fun sendMessage(positionData: PositionData) {

        // At most one position is outstanding. Skipped rows stay in the table, and the observer or
        // onSent picks them up later.
        socketClient ?: return
        if (socketClient?.isClosed() == true) return
        if (socketClient?.isBusy() == true) return
        if (!isGreeted || dataToSend != null) return

        Timber.i("sending position with time ${positionData.time}")
        dataToSend = positionData
        socketClient?.send(ProtocolFormatter.formatRequest(false, positionData))
    }

    override fun onSent(result: Boolean) {
        Timber.i("sent something $result")
        // Any failed send, including the greeting, restarts the connection.
        if (!result) {
            connect()
            return
        }
        // The first success after connecting is the greeting. The current oldest row is sent at
        // once, because the observer may have already been turned away.
        if (!isGreeted) {
            isGreeted = true
            positionToSend.value?.let { sendMessage(it) }
        } else {
            GlobalScope.launch {
                val data = dataToSend ?: run {
                    dataToSend = null
                    return@launch
                }
                // Deleting the row makes the oldest-row query emit the next one, and the
                // network_update record keeps only the latest confirm time.
                val positionDao = database.positionDao()
                positionDao.removePosition(data)
                val timeStamp = Date().toString()
                positionDao.updateInfo(data = UpdateData("network_update", timeStamp))
                // On the main thread, where the observer reads dataToSend: clear it unless a newer
                // row is in flight, and send the next row if it arrived while this one was in flight.
                launch(Dispatchers.Main) {
                    if (dataToSend === data) dataToSend = null
                    positionToSend.value?.takeIf { it.id != data.id }?.let { sendMessage(it) }
                }
            }
        }
    }

    /**
     * The result is not checked: a failed greeting reconnects through onSent.
     */
    override fun onConnected(result: Boolean) {
        Timber.i("connected")
        isTryingToConnect = false
        sendGreetings()
    }

    override fun onLostConnection() {
        Timber.i("connection lost")
        // Cleared first, or connect would return early.
        isTryingToConnect = false
        connect()
    }
}
