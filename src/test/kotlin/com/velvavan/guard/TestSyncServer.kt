package com.velvavan.guard

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A sync server made by the test on 127.0.0.1: answers every request with [status] and [body]. */
class TestSyncServer(@Volatile var status: Int = 200, @Volatile var body: String = "{}") : AutoCloseable {
    /** Path and Authorization header of each request. */
    val requests = CopyOnWriteArrayList<Pair<String, String?>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path to exchange.requestHeaders.getFirst("Authorization")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        fun heartbeat(stage: String, deadlineInMs: Long = 7_200_000L, extra: String = "") =
            """{"stage":"$stage","next_deadline_at":${System.currentTimeMillis() + deadlineInMs},
               "server_time":${System.currentTimeMillis()}$extra}"""
    }
}
