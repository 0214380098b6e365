package com.velvavan.guard

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.velvavan.guard.data.model.Stage
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.stubs.AndroidHost
import com.velvavan.guard.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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
        val storage = SecureStorage(ApplicationProvider.getApplicationContext())
        val lastSync = System.currentTimeMillis() - 60_000L
        storage.bearerToken = "token"
        storage.stage = Stage.STAGE_1_BLACKOUT
        storage.lastSyncEpochMs = lastSync
        storage.storeDeadlineSync(System.currentTimeMillis() + 7_200_000L, System.currentTimeMillis())
        storage.offlineFailsafeTripped = true
        storage.customBlocklist = listOf("example.net")

        Robolectric.buildActivity(MainActivity::class.java).setup()

        compose.onNodeWithText("STAGE 1: BLACKOUT").assertExists()
        compose.onNodeWithText("○ INACTIVE").assertExists()
        compose.onNodeWithText("${BlocklistSize + 1} (default + synced)").assertExists()
        compose.onNodeWithText(SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(lastSync))).assertExists()
        compose.onNodeWithText("01:59:", substring = true).assertExists()
        compose.onNodeWithText("⚡ OFFLINE TRIPPED").assertExists()
    }

    private companion object {
        val BlocklistSize = com.velvavan.guard.vpn.BlocklistManager().totalBlockedCount
    }
}
