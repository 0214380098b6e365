/*
 * Posts an empty JSON body with the stored bearer token to a path under the stored server URL, and
 * sorts the outcome into three results. A 2xx whose body parses as a HeartbeatResponse is Success.
 * Any other answer, or a missing token, is Error. A failure to connect or read is Offline. Both
 * public calls share this one request path and differ only in the path.
 */
package com.velvavan.guard.data.network

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.velvavan.guard.data.model.HeartbeatResponse
import com.velvavan.guard.data.security.SecureStorage
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Talks JSON over HTTP to the paired sync server (SecureStorage.serverUrl) with the stored bearer
 * token: POST /api/heartbeat reads the stage and deadline, POST /api/check-in proves the owner is
 * alive and returns the same body.
 */
class DeadManApiClient(
    private val context: Context,
    private val storage: SecureStorage
) {

    /**
     * Offline is kept apart from Error so that a caller can tell a server that answered (even with
     * 404 or 502) from one that could not be reached.
     */
    sealed class ApiResult {
        data class Success(val data: HeartbeatResponse) : ApiResult()
        object Offline : ApiResult()
        data class Error(val code: Int, val message: String) : ApiResult()
    }

    fun pollHeartbeat(): ApiResult = post("/api/heartbeat")

    fun checkIn(): ApiResult = post("/api/check-in")

    private fun post(path: String): ApiResult {
        // Without a token no request is made at all, so this 401 comes from the client, not from
        // the server.
        val token = storage.bearerToken ?: return ApiResult.Error(401, "No bearer token configured")
        return try {
            val connection = URL(storage.serverUrl + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.doOutput = true
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.outputStream.use { it.write("{}".toByteArray()) }

                val code = connection.responseCode
                // Error responses are read from errorStream, which can be null; the body then
                // falls back to an empty string.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val parsed = try {
                    gson.fromJson(body, HeartbeatResponse::class.java)
                } catch (e: JsonParseException) {
                    null
                }
                if (code in 200..299) {
                    parsed?.let { ApiResult.Success(it) } ?: ApiResult.Error(code, "Unreadable server response")
                } else {
                    // The message takes the server's own message field first, then the HTTP reason
                    // phrase, then a bare code such as "HTTP 502".
                    ApiResult.Error(code, parsed?.message ?: connection.responseMessage ?: "HTTP $code")
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            ApiResult.Offline
        }
    }

    private companion object {
        const val TIMEOUT_MS = 15_000
        /**
         * One Gson instance is shared by every client and call in the process.
         */
        val gson = Gson()
    }
}
