/*
 * Seeds SecureStorage with a stage, a last sync time, a deadline, a tripped failsafe and one
 * custom block entry, then launches MainActivity and checks that each value shows. It also checks
 * that the countdown moves on and that launching left the heartbeat work enqueued.
 */
package com.velvavan.guard

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.velvavan.guard.data.model.Stage
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.stubs.AndroidHost
import com.velvavan.guard.ui.MainActivity
import com.velvavan.guard.worker.HeartbeatWorker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J1: the launched screen shows what storage holds. */
@RunWith(RobolectricTestRunner::class)
class StatusScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun boot() = AndroidHost.boot()

    @Test
    fun statusPanelShowsStoredState() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val storage = SecureStorage(context)
        // One minute ago, so the shown time differs from the launch time.
        val lastSync = System.currentTimeMillis() - 60_000L
        storage.bearerToken = "token"
        storage.stage = Stage.STAGE_1_BLACKOUT
        storage.lastSyncEpochMs = lastSync
        // Deadline two hours from now, so the countdown starts with 01:59.
        storage.storeDeadlineSync(System.currentTimeMillis() + 7_200_000L, System.currentTimeMillis())
        storage.offlineFailsafeTripped = true
        storage.customBlocklist = listOf("example.net")

        Robolectric.buildActivity(MainActivity::class.java).setup()

        compose.onNodeWithText("STAGE 1: BLACKOUT").assertExists()
        compose.onNodeWithText("○ INACTIVE").assertExists()
        // The default rules plus the one custom entry.
        compose.onNodeWithText("${BlocklistSize + 1} (default + synced)").assertExists()
        compose.onNodeWithText(SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(lastSync))).assertExists()
        compose.onNodeWithText("⚡ OFFLINE TRIPPED").assertExists()
        // Reads the countdown's current text on each call.
        val countdown = { compose.onNodeWithText("01:59:", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].single().text }
        val before = countdown()
        // Both wall time and the compose clock move 1.1 s. Fixed-width HH:mm:ss strings compare
        // like the times they show, so 01:59:57 < 01:59:58.
        Thread.sleep(1_100)
        compose.mainClock.advanceTimeBy(1_100)
        assertTrue("$before did not count down", countdown() < before)
        // Launching enqueues exactly one HeartbeatWorker under its unique name.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(context).getWorkInfosForUniqueWork(HeartbeatWorker.WORK_NAME).get().single().state)
    }

    private companion object {
        /**
         * Evaluated once from a fresh BlocklistManager: the count with no custom entries.
         */
        val BlocklistSize = com.velvavan.guard.vpn.BlocklistManager().totalBlockedCount
    }
}
