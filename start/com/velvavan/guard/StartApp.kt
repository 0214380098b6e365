/*
 * Boots the app under Robolectric on a fixed phone-sized screen, launches MainActivity and replays
 * the comma-separated steps from the steps system property, printing what each does. All steps
 * share one activity and compose rule; pair and checkin wait on storage or screen text, and steps
 * that start services run them and then refresh the activity. An optional dns property points the
 * VPN service's upstream at host:port. Last, it prints every text on screen and writes a PNG of
 * the decor view.
 */
package com.velvavan.guard

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.stubs.AndroidHost
import com.velvavan.guard.stubs.DnsPackets
import com.velvavan.guard.stubs.VpnTunnel
import com.velvavan.guard.ui.MainActivity
import com.velvavan.guard.vpn.DeadManVpnService
import java.io.File
import java.net.InetSocketAddress
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

/**
 * The start: boots the app in Robolectric as a phone would, launches MainActivity from the
 * launcher, runs the steps given in -Dsteps (pair=URL|TOKEN, checkin, activate, dns=NAME,
 * deactivate), prints the screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidHost.boot()
        System.getProperty("dns")?.takeIf { it.isNotBlank() }?.split(":")?.let {
            DeadManVpnService.upstreamDnsOverride = InetSocketAddress(it[0], it[1].toInt())
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForIdle()
        // Each step is name=value, split at the first '='; the value is empty when there is none,
        // so dns=example.org runs dns with example.org and checkin runs with "".
        for (step in System.getProperty("steps").orEmpty().split(",").filter { it.isNotBlank() }) {
            println("── step: $step")
            run(activity, step.substringBefore("="), step.substringAfter("=", ""))
        }
        println("══ VelvaVan Guard — screen ══")
        // Walks each root's unmerged tree, so texts inside merged nodes print one by one.
        compose.onAllNodesRoots().forEach { root -> texts(root).forEach { println("  $it") } }
        screenshot(activity, File("target/screen.png"))
        println("══ screenshot: target/screen.png")
    }

    private fun run(activity: MainActivity, step: String, value: String) {
        when (step) {
            "pair" -> {
                // The value is URL|TOKEN, typed into the token field in one go.
                compose.onNodeWithText("Bearer Token").performTextReplacement(value)
                click("SAVE CONFIGURATION")
                val storage = SecureStorage(activity)
                // A nonzero last sync time shows the first heartbeat came back; storage is read
                // through a fresh instance.
                waitFor { storage.lastSyncEpochMs != 0L }
                AndroidHost.runStartedServices()
                // The activity is refreshed only after the queued services have run.
                activity.refreshAppState()
            }
            "checkin" -> {
                click("MANUAL BIOMETRIC CHECK-IN")
                // Lets the biometric prompt open before it is answered.
                ShadowLooper.idleMainLooper()
                // The owner's finger on the sensor.
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                // Any text containing Check-in counts, whether it reports success or failure.
                waitFor { compose.onAllNodes(hasText("Check-in", substring = true)).fetchSemanticsNodes().isNotEmpty() }
                AndroidHost.runStartedServices()
            }
            "activate" -> {
                click("[ ACTIVATE SHIELD (GRANT VPN) ]")
                val consent = shadowOf(activity).nextStartedActivityForResult
                // The user taps "Allow" on the system's VPN dialog.
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
                AndroidHost.runStartedServices()
                activity.refreshAppState()
                // Prints the title of each active notification, one line each.
                activity.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach {
                    println("   notification: ${it.notification.extras.getString(Notification.EXTRA_TITLE)}")
                }
            }
            "dns" -> {
                // Sends one query into the tunnel and reports rcode 3 as NXDOMAIN, otherwise the
                // answer count.
                val reply = VpnTunnel.exchange(DnsPackets.query(value))
                println(
                    when {
                        reply == null -> "   $value: no answer"
                        DnsPackets.rcode(reply) == 3 -> "   $value: NXDOMAIN"
                        else -> "   $value: answered, ${DnsPackets.answerCount(reply)} record(s)"
                    }
                )
            }
            "deactivate" -> {
                click("[ SHIELD ACTIVE — TAP TO DEACTIVATE ]")
                AndroidHost.runStartedServices()
                activity.refreshAppState()
            }
            else -> error("unknown step $step")
        }
        // Each step ends with recomposition settled before the next one starts.
        compose.waitForIdle()
    }

    /**
     * Unlike the tests' helper, this one does not assert; after 15 s the step just carries on.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Depth first: a node's Text entries, then its non-empty editable text, then its children's
     * texts.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            node.children.flatMap { texts(it) }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesRoots(): List<SemanticsNode> =
        onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()

    private fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        // Sized to the decor view as laid out on the configured screen; native graphics mode makes
        // draw produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Creates the target directory if it is missing.
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
