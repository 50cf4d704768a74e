/*
 * Wraps one TCP socket and runs the connect and each send on AsyncTask worker threads, reporting
 * each result to a ConnectionHandler. Two flags form the shared state. busy is set when an
 * operation starts and cleared when its result is delivered. closed, once set by close() or a
 * failed connect, silences the result callbacks that follow. send needs a prior successful
 * connect, because only connect sets socketStream.
 */
package com.dorrevex.pilottracker.connection;

import android.os.AsyncTask;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import timber.log.Timber;

public class TrackerConnection implements Closeable {

    private static final String LOG_TAG = "PilotTracker.Connection";

    /**
     * Ten seconds, used both as the connect timeout and as the socket read timeout.
     */
    private static final int SOCKET_TIMEOUT = 10 * 1000;

    private Socket socket;
    private OutputStream socketStream;

    private ConnectionHandler handler;

    /**
     * Volatile because worker threads read it while connect and close write it from the calling
     * thread.
     */
    private volatile boolean closed;
    private boolean busy;

    interface ConnectionHandler {
        void onConnected(boolean result);
        void onSent(boolean result);
        void onLostConnection();
    }

    TrackerConnection(ConnectionHandler handler) {
        this.handler = handler;
        // A new connection counts as closed until connect is called.
        closed = true;
        busy = false;
    }

    boolean isClosed() {
        return closed;
    }

    boolean isBusy() {
        return busy;
    }

    void connect(final String address, final int port) {
        busy = true;
        // Cleared before the task is queued, so a close() from then on suppresses the attempt and
        // its result.
        closed = false;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // A close() between queueing and running skips opening the socket.
                if (closed) return false;
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), SOCKET_TIMEOUT);
                    socket.setSoTimeout(SOCKET_TIMEOUT);
                    socketStream = socket.getOutputStream();
                } catch (Exception error) {
                    Timber.w(error.getMessage());
                    // Called from the worker thread unless closed. closed is then true, so
                    // onPostExecute reports nothing and onConnected is never called on failure.
                    if (!closed) handler.onLostConnection();
                    closed = true;
                    return false;
                }
                return true;
            }

            @Override
            protected void onCancelled() {
                // onCancelled runs instead of onPostExecute for a cancelled task; it marks the
                // connection closed and reports a failed connect.
                if (!closed) {
                    busy = false;
                    closed = true;
                    handler.onConnected(false);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!closed) {
                    busy = false;
                    handler.onConnected(result);
                }
            }
        }.execute();
    }

    void send(final String data) {
        busy = true;
        // execute() uses AsyncTask's default serial executor, so a send queued after a connect
        // runs only once the connect has finished.
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    // getBytes() encodes with the platform default charset.
                    socketStream.write(strings[0].getBytes());
                    socketStream.flush();
                } catch (Exception error) {
                    Timber.w(error.getMessage());
                    // Called from the worker thread unless closed, before the result callback
                    // reports false.
                    if (!closed) handler.onLostConnection();
                    return false;
                }
                return true;
            }

            @Override
            protected void onCancelled() {
                if (!closed) {
                    busy = false;
                    handler.onSent(false);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread; a close() before the write finished drops the result,
                // so busy stays set.
                if (!closed) {
                    busy = false;
                    handler.onSent(result);
                }
            }
        }.execute(data);
    }

    @Override
    public void close() {
        // closed is set before the streams are closed, so tasks still pending report nothing; an
        // error while closing is only logged.
        closed = true;
        try {
            if (socketStream != null) {
                socketStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception exception) {
            Timber.e(exception);
        }
    }

}
