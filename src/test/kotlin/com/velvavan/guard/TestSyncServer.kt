/*
 * Starts a JDK HttpServer on a free loopback port that records each request and answers with the
 * current status and body, which tests may change between requests. Its companion builds heartbeat
 * JSON with a deadline relative to now, and runs one HeartbeatWorker through WorkManager, polling
 * until it settles.
 */
package com.velvavan.guard

import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import com.velvavan.guard.worker.HeartbeatWorker
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.ShadowLooper

/** A sync server made by the test on 127.0.0.1: answers every request with [status] and [body]. */
class TestSyncServer(@Volatile var status: Int = 200, @Volatile var body: String = "{}") : AutoCloseable {
    /** Path and Authorization header of each request. */
    val requests = CopyOnWriteArrayList<Pair<String, String?>>()

    /**
     * Port 0 picks a free port; the handler runs on the server's own thread, hence the volatile
     * fields and the copy-on-write list.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path to exchange.requestHeaders.getFirst("Authorization")
            // Read per request, so a body changed by the test applies to the next request.
            val bytes = body.toByteArray()
            // The length is the byte count, not the character count.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /**
     * Stops at once; later requests fail to connect, which the Offline checks rely on.
     */
    override fun close() = server.stop(0)

    companion object {
        // Deadline and server time are epoch milliseconds taken from now; extra is pasted right
        // after server_time, so it must begin with a comma.
        fun heartbeat(stage: String, deadlineInMs: Long = 7_200_000L, extra: String = "") =
            """{"stage":"$stage","next_deadline_at":${System.currentTimeMillis() + deadlineInMs},
               "server_time":${System.currentTimeMillis()}$extra}"""

        /** Runs one heartbeat through WorkManager; returns it once finished or waiting to retry. */
        fun runHeartbeat(): WorkInfo {
            val request = OneTimeWorkRequest.Builder(HeartbeatWorker::class.java).build()
            val workManager = WorkManager.getInstance(ApplicationProvider.getApplicationContext())
            workManager.enqueue(request)
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper()
                val info = workManager.getWorkInfoById(request.id).get()
                // ENQUEUED after at least one attempt means the worker asked for a retry, which
                // also counts as settled.
                if (info != null && (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)) return info
                Thread.sleep(20)
            }
            // Throws when 10 s pass without the work settling.
            error("heartbeat did not finish")
        }
    }
}
