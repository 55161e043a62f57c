/*
 * Watches one game-server socket on a shared daemon timer. When the request's remaining budget
 * runs out it sets expired and closes the socket; when an armed per-replay limit runs out first it
 * sets replayExpired and closes the socket. Closing makes a blocked connect, read or write on the
 * request thread fail, and GameClient reads the two flags to name the failure. close() only stops
 * the timers: the socket is closed by the caller's own try block.
 */
package cn.vallanor.app;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class RequestDeadline implements AutoCloseable {
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "game-deadline");
        thread.setDaemon(true);
        return thread;
    });

    volatile boolean expired;
    volatile boolean replayExpired;
    private final Socket socket;
    private final ScheduledFuture<?> overall;
    private ScheduledFuture<?> replay;

    RequestDeadline(Socket socket, int timeoutMs) {
        this.socket = socket;
        overall = TIMER.schedule(() -> {
            expired = true;
            shut();
        }, Math.max(1, timeoutMs), TimeUnit.MILLISECONDS);
    }

    /** Arms the limit for the replay just requested, replacing the previous one. */
    synchronized void replay(long limitMs) {
        if (replay != null) replay.cancel(false);
        replay = TIMER.schedule(() -> {
            replayExpired = true;
            shut();
        }, Math.max(1, limitMs), TimeUnit.MILLISECONDS);
    }

    /** The replay's answer has arrived, so its limit no longer applies. */
    synchronized void completeReplay() {
        if (replay != null) replay.cancel(false);
        replay = null;
    }

    private void shut() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public synchronized void close() {
        overall.cancel(false);
        if (replay != null) replay.cancel(false);
    }
}
