/*
 * Launches MainActivity under Robolectric and works its Compose screen through the test rule, to
 * check the night-light panel and the crash-report dialog. The panel test stores a window and
 * starts the shield so that the switches must reload it. It then clicks the switches and
 * relaunches to see the values persist. The crash test crashes a thread between launches and
 * follows the stored trace from one launch to the next until it is dismissed.
 */
package com.velvavan.guard

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.stubs.AndroidHost
import com.velvavan.guard.ui.MainActivity
import com.velvavan.guard.vpn.DeadManVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** J6 the night-light panel and J7 the crash report, through the launched screen. */
@RunWith(RobolectricTestRunner::class)
class NightLightAndCrashTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var storage: SecureStorage

    @Before
    fun boot() {
        AndroidHost.boot()
        storage = SecureStorage(app)
    }

    @Test
    fun panelStoresItsSwitchesAndReloadsARunningShield() {
        storage.bearerToken = "tok"
        storage.nightLightEnabled = true
        storage.nightLightTrialCredits = 2
        // A window that starts two hours from now, so the status row stays hidden whenever this runs.
        val (start, end) = Calendar.getInstance().get(Calendar.HOUR_OF_DAY).let { (it + 2) % 24 to (it + 4) % 24 }
        storage.nightLightStartTime = "%02d:30".format(start)
        storage.nightLightEndTime = "%02d:00".format(end)
        app.startForegroundService(Intent(app, DeadManVpnService::class.java).setAction(DeadManVpnService.ACTION_START))
        AndroidHost.runStartedServices()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

        compose.onNodeWithText("Free Trial Nights: 2").assertExists()
        compose.onNodeWithText("Active: %02d:00 - %02d:00".format(start, end)).assertExists()
        compose.onNodeWithText("NIGHT LIGHT").assertDoesNotExist()

        // In screen order, the first toggleable is the manual override and the second is the
        // WhatsApp switch.
        val (override, whatsapp) = compose.onAllNodes(isToggleable()).let { it[0] to it[1] }
        override.performScrollTo().performClick()
        assertTrue(storage.nightLightManualOverride)
        // Turning the override on reloads the running shield at once.
        assertEquals(listOf(DeadManVpnService.ACTION_RELOAD), AndroidHost.runStartedServices().map { it.action })
        whatsapp.performScrollTo().performClick()
        assertTrue(storage.nightLightAllowWhatsapp)

        compose.onNodeWithText("UPDATE NIGHT LIGHT").performScrollTo().performClick()
        compose.onNodeWithText("✓ NIGHT LIGHT UPDATED").assertExists()
        // With the override now on, the status row shows night light as active.
        compose.onNodeWithText("🌙 ACTIVE").assertExists()

        controller.pause().stop().destroy()
        // Relaunching with a pro plan shows unlimited nights, and both switches read back as on
        // from storage.
        storage.planTier = "pro_monthly"
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Night Light: Unlimited (Pro Plan)").assertExists()
        compose.onAllNodes(isToggleable()).let { it[0].assertIsOn(); it[1].assertIsOn() }
    }

    @Test
    fun anUncaughtCrashIsShownOnTheNextLaunchUntilDismissed() {
        val platformHandler = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        // A collecting handler replaces the platform one, so the crash reaches it instead of
        // ending the test process; the launch then wraps it in the reporter's handler.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn += error }
        try {
            val first = Robolectric.buildActivity(MainActivity::class.java).setup()
            compose.onNodeWithText("Last Crash Report").assertDoesNotExist()
            // join waits until the handler chain has stored the trace and handed the error on.
            Thread { throw IllegalStateException("shield exploded") }.apply { start(); join() }
            assertEquals("shield exploded", handedOn.single().message)
            first.pause().stop().destroy()

            Robolectric.buildActivity(MainActivity::class.java).setup()
            compose.onNodeWithText("Last Crash Report").assertExists()
            compose.onNodeWithText("java.lang.IllegalStateException: shield exploded", substring = true).assertExists()
            compose.onNodeWithText("Dismiss").performClick()
            compose.onNodeWithText("Last Crash Report").assertDoesNotExist()
            // Dismissing removes the stored trace from the reporter's prefs, so the third launch
            // shows nothing.
            assertNull(app.getSharedPreferences("deadman_crash_report", Context.MODE_PRIVATE).getString("last_crash_stack_trace", null))

            Robolectric.buildActivity(MainActivity::class.java).setup()
            compose.onNodeWithText("Last Crash Report").assertDoesNotExist()
        } finally {
            // Restoring the platform handler also drops the reporter's handler that the launches
            // installed.
            Thread.setDefaultUncaughtExceptionHandler(platformHandler)
        }
    }
}
