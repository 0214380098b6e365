/*
 * Runs DeadManApiClient and the pairing and check-in screens against a TestSyncServer on loopback.
 * Each test gets its own server, closed afterwards, and sets its status and body to shape the
 * answers; the server's request list holds path and Authorization header for the asserts. Results
 * arrive asynchronously, so screen tests wait with polling helpers that keep idling the main
 * looper. Biometric check-in is completed through the shadow prompt.
 */
package com.velvavan.guard

import android.app.AlarmManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.velvavan.guard.data.model.Stage
import com.velvavan.guard.data.network.DeadManApiClient
import com.velvavan.guard.data.network.DeadManApiClient.ApiResult
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.stubs.AndroidHost
import com.velvavan.guard.ui.MainActivity
import com.velvavan.guard.worker.HeartbeatWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

/** J14 the client, J2 pairing and J5 manual check-in, against a server made here. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var storage: SecureStorage
    /**
     * JUnit makes a new instance per test, so each test binds its own port.
     */
    private val server = TestSyncServer()

    @Before
    fun boot() {
        AndroidHost.boot()
        storage = SecureStorage(context)
    }

    @After
    fun stop() = server.close()

    @Test
    fun clientPostsWithTheBearerTokenAndParsesTheAnswer() {
        storage.bearerToken = "tok-1"
        storage.serverUrl = server.url
        // An ISO next_deadline_at and a server_time in seconds, unlike the numeric milliseconds
        // that heartbeat() writes.
        server.body = """{"stage":"stage_2_lock_alert","next_deadline_at":"2026-05-13T23:35:28.123Z",
            "server_time":1778715000,"custom_blocklist":["a.test"],"plan_tier":"free","nightlight_enabled":true}"""

        val result = DeadManApiClient(context, storage).pollHeartbeat() as ApiResult.Success
        assertEquals(Stage.STAGE_2_LOCK_ALERT, result.data.resolvedStage())
        // The fraction is kept: .123 adds 123 ms to the whole seconds.
        assertEquals(1_778_715_328_123L, result.data.nextDeadlineEpochMs())
        // server_time 1778715000 in seconds, times 1000.
        assertEquals(1_778_715_000_000L, result.data.serverTimeEpochMs())
        assertEquals(listOf("a.test"), result.data.customBlocklist)
        assertEquals(true, result.data.nightLightEnabled)

        DeadManApiClient(context, storage).checkIn()
        // Both calls send the stored token as a Bearer header, in call order.
        assertEquals(listOf("/api/heartbeat" to "Bearer tok-1", "/api/check-in" to "Bearer tok-1"), server.requests)
    }

    @Test
    fun clientReportsErrorsOfflineAndAMissingToken() {
        storage.serverUrl = server.url
        val client = DeadManApiClient(context, storage)
        // No token is stored yet, so the client returns an error without contacting the server.
        assertTrue(client.pollHeartbeat() is ApiResult.Error)
        assertTrue(server.requests.isEmpty())

        storage.bearerToken = "tok"
        server.status = 401
        server.body = """{"message":"Unknown device token"}"""
        // The message field of a JSON error body becomes the error text.
        assertEquals(ApiResult.Error(401, "Unknown device token"), client.pollHeartbeat())
        server.status = 503
        server.body = "<html>down</html>"
        // A body that is not JSON falls back to the HTTP reason phrase for the status.
        assertEquals(ApiResult.Error(503, "Service Unavailable"), client.checkIn())

        server.close()
        // With the server stopped the connection fails, which the client reports as Offline rather
        // than Error.
        assertEquals(ApiResult.Offline, client.pollHeartbeat())
    }

    @Test
    fun pairingStoresUrlAndTokenAndTheHeartbeatSyncShows() {
        // The extra text begins with a comma because heartbeat() appends it right after
        // server_time.
        server.body = TestSyncServer.heartbeat("active", extra = ""","nightlight_trial_credits":2""")
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // The token field accepts URL and token joined by a pipe; saving splits them into storage.
        compose.onNodeWithText("Bearer Token").performTextReplacement("${server.url}|tok-2")
        compose.onNodeWithText("SAVE CONFIGURATION").performScrollTo().performClick()
        // Saving starts a heartbeat tagged with the worker's class name; the checks below run only
        // once it has finished.
        waitFor {
            WorkManager.getInstance(context).getWorkInfosByTag(HeartbeatWorker::class.java.name).get()
                .any { info -> info.state.isFinished }
        }

        assertEquals("tok-2", storage.bearerToken)
        assertEquals(server.url, storage.serverUrl)
        assertEquals(listOf("/api/heartbeat" to "Bearer tok-2"), server.requests)
        // Trial credits from the heartbeat reach storage.
        assertEquals(2, storage.nightLightTrialCredits)
        compose.mainClock.advanceTimeBy(1_100)
        // After the sync, NEVER is gone and the default two-hour deadline counts down from 01:59.
        compose.onNodeWithText("NEVER").assertDoesNotExist()
        compose.onNodeWithText("01:59:", substring = true).assertExists()
    }

    @Test
    fun aBareTokenIsSavedWithTheServerUrlField() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Bearer Token").performTextReplacement("tok-3")
        // The server URL field is found by its current text, the stored default.
        compose.onNodeWithText(storage.serverUrl).performTextReplacement(server.url)
        compose.onNodeWithText("SAVE CONFIGURATION").performScrollTo().performClick()
        // Done once the save's first request reaches the server.
        waitFor { server.requests.isNotEmpty() }

        assertEquals("tok-3", storage.bearerToken)
        assertEquals(server.url, storage.serverUrl)
        assertEquals("Bearer tok-3", server.requests.single().second)
    }

    @Test
    fun biometricCheckInStoresWhatTheServerSaid() {
        storage.bearerToken = "tok"
        storage.serverUrl = server.url
        server.body = TestSyncServer.heartbeat(
            "stage_2_lock_alert",
            extra = ""","custom_blocklist":["x.test"],"plan_tier":"free","nightlight_enabled":true,
                "nightlight_start_time":"21:00","nightlight_allow_whatsapp":true"""
        )
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // The expected status names the stage the server sent.
        checkIn("✅ Check-in confirmed — Stage: STAGE 2: LOCK ALERT")

        assertEquals("/api/check-in", server.requests.single().first)
        assertEquals(Stage.STAGE_2_LOCK_ALERT, storage.stage)
        assertEquals(listOf("x.test"), storage.customBlocklist)
        assertEquals("free", storage.planTier)
        assertTrue(storage.nightLightEnabled && storage.nightLightAllowWhatsapp)
        assertEquals("21:00", storage.nightLightStartTime)
        // The deadline was 7_200_000 ms ahead, so more than 7_000_000 ms left means the reply's
        // deadline was stored.
        assertTrue(storage.calibratedMsUntilDeadline() > 7_000_000L)
        assertTrue(storage.lastSyncEpochMs > 0L)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // The successful check-in leaves two alarms scheduled.
        assertEquals(2, alarms.size)
        compose.onNodeWithText("STAGE 2: LOCK ALERT").assertExists()
    }

    @Test
    fun checkInFailuresEachSayWhy() {
        storage.bearerToken = "tok"
        storage.serverUrl = server.url
        server.status = 403
        server.body = """{"message":"Device revoked"}"""
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // The 403 body's message is shown together with its status code.
        checkIn("⚠ Check-in failed (403): Device revoked")
        server.close()
        checkIn("⚠ Offline — check-in queued when network returns")
        // Neither failed check-in records a sync time.
        assertEquals(0L, storage.lastSyncEpochMs)

        // With biometrics reported unavailable, the click shows a message instead of a prompt.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(false)
        compose.onNodeWithText("MANUAL BIOMETRIC CHECK-IN").performScrollTo().performClick()
        compose.onNodeWithText("⚠ Biometrics not available — No biometric hardware").assertExists()
    }

    private fun checkIn(expected: String) {
        compose.onNodeWithText("MANUAL BIOMETRIC CHECK-IN").performScrollTo().performClick()
        // Idling the main looper lets the prompt open before the shadow authenticates it.
        ShadowLooper.idleMainLooper()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Waits up to 10 s for the exact status text.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(expected)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each pass so posted work can run,
     * then asserts the condition once more so a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue("timed out", condition())
    }
}
