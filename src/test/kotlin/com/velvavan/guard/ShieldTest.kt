/*
 * Drives the shield end to end under Robolectric: the activate button, the answers to VPN consent
 * and notification permission, and DNS queries pushed through the stubbed tunnel. Each test boots
 * the host and stores a bearer token. It then either clicks through MainActivity or sends
 * DeadManVpnService an intent and runs the started services by hand, so nothing runs until
 * runStartedServices is called. DNS tests first create a loopback Upstream, whose constructor
 * points the service's static upstream override at it; the override is cleared after each test.
 * The sum and fold helpers check the IP and UDP checksums of relayed replies.
 */
package com.velvavan.guard

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.stubs.AndroidHost
import com.velvavan.guard.stubs.DnsPackets
import com.velvavan.guard.stubs.VpnTunnel
import com.velvavan.guard.ui.MainActivity
import com.velvavan.guard.vpn.DeadManVpnService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** J3/J4 the shield from the screen, J13 the DNS firewall through the tunnel. */
@RunWith(RobolectricTestRunner::class)
class ShieldTest {
    /**
     * The empty rule launches nothing, so each test builds MainActivity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Made in boot, after AndroidHost.boot, so each test gets a fresh instance.
     */
    private lateinit var storage: SecureStorage

    @Before
    fun boot() {
        AndroidHost.boot()
        storage = SecureStorage(app)
        storage.bearerToken = "tok"
    }

    @After
    fun shutDown() {
        // Upstream sets this static override in its constructor; clearing it stops a later test
        // from sending queries to a port whose socket is closed.
        DeadManVpnService.upstreamDnsOverride = null
        // The same boot call that prepares each test runs again after it.
        AndroidHost.boot()
    }

    @Test
    fun activateThroughVpnConsentThenDeactivate() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // With no consent held, this click opens the system VPN consent activity for a result; a
        // CANCELED answer must show a toast and leave vpnShouldRun false.
        click("[ ACTIVATE SHIELD (GRANT VPN) ]")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("VPN permission denied", ShadowToast.getTextOfLatestToast())
        assertFalse(storage.vpnShouldRun)

        click("[ ACTIVATE SHIELD (GRANT VPN) ]")
        val consent = shadowOf(activity).nextStartedActivityForResult
        // On the second attempt consent is requested with code 1001.
        assertEquals(1001, consent.requestCode)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // After an OK answer the start intent is only queued until runStartedServices runs it;
        // single() fails if anything else was started too.
        assertEquals(DeadManVpnService.ACTION_START, AndroidHost.runStartedServices().single().action)

        assertTrue(DeadManVpnService.isRunning())
        assertTrue(storage.vpnShouldRun)
        // The running tunnel advertises exactly one DNS server, the address listed here.
        assertEquals(listOf("10.111.222.2"), VpnTunnel.dnsServers)
        // Starting also posts one notification with the title from resources; deactivation at the
        // end must remove it.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.vpn_notification_title), shadowOf(notification).contentTitle)
        // The status text is checked only after the compose clock moves on 1.1 s.
        compose.mainClock.advanceTimeBy(1_100)
        compose.onNodeWithText("● ACTIVE").assertExists()

        click("[ SHIELD ACTIVE — TAP TO DEACTIVATE ]")
        // Deactivating sends one ACTION_STOP intent, which clears both the running flag and
        // vpnShouldRun.
        assertEquals(DeadManVpnService.ACTION_STOP, AndroidHost.runStartedServices().single().action)
        assertFalse(DeadManVpnService.isRunning())
        assertFalse(storage.vpnShouldRun)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        compose.mainClock.advanceTimeBy(1_100)
        compose.onNodeWithText("Shield deactivated").assertExists()
        compose.onNodeWithText("[ ACTIVATE SHIELD (GRANT VPN) ]").assertExists()
    }

    @Test
    fun heldConsentStartsTheShieldAtOnceAndTheHeartbeatKeepsItOn() {
        // A null prepare result means VPN consent is already held, so the click skips the consent
        // activity; notification permission is granted too, so the shield starts at once.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup()

        click("[ ACTIVATE SHIELD (GRANT VPN) ]")
        AndroidHost.runStartedServices()

        assertTrue(DeadManVpnService.isRunning())
        // The confirmation text is checked before the clock moves; after 1.1 s the button label
        // has switched.
        compose.onNodeWithText("✓ Shield activated").assertExists()
        compose.mainClock.advanceTimeBy(1_100)
        compose.onNodeWithText("[ SHIELD ACTIVE — TAP TO DEACTIVATE ]").assertExists()

        // Night Light is enabled, with its window two hours ahead.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Start and end hours wrap with % 24: at 23h the window is 01:00 to 02:00, so the present
        // hour lies outside it.
        TestSyncServer(body = TestSyncServer.heartbeat("active", extra = ""","nightlight_enabled":true,
            "nightlight_start_time":"%02d:00","nightlight_end_time":"%02d:00"""".format((hour + 2) % 24, (hour + 3) % 24))).use {
            // Pointing storage at the fixture is what sends the worker's heartbeat there; the
            // server closes when use ends.
            storage.serverUrl = it.url
            TestSyncServer.runHeartbeat()
        }
        // Services the heartbeat may have started are run first; the check expects Night Light
        // stored and the shield still running.
        AndroidHost.runStartedServices()
        assertTrue(storage.nightLightEnabled && storage.vpnShouldRun && DeadManVpnService.isRunning())
    }

    @Test
    fun notificationPermissionAnswerStartsTheShieldOnlyWhenGranted() {
        // Consent is held but notification permission is not, so the click asks for
        // POST_NOTIFICATIONS with code 1002 instead of starting anything.
        ShadowVpnService.setPrepareResult(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        click("[ ACTIVATE SHIELD (GRANT VPN) ]")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1002, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        // The result callback is called directly; a denial shows a toast and starts no service.
        activity.onRequestPermissionsResult(1002, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Notification permission denied — cannot start VPN shield", ShadowToast.getTextOfLatestToast())
        assertTrue(AndroidHost.runStartedServices().isEmpty())

        // The shadow is granted first, so the granted state agrees with the GRANTED answer
        // delivered next.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(1002, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(DeadManVpnService.ACTION_START), AndroidHost.runStartedServices().map { it.action })
        assertTrue(DeadManVpnService.isRunning() && storage.vpnShouldRun)
    }

    @Test
    fun blockedNamesAreRefusedAndOthersRelayedUpstream() {
        // sync.example is both on the custom list and the host of the server URL; the last
        // assertion shows a subdomain of it still resolves.
        storage.customBlocklist = listOf("custom.test", "sync.example")
        storage.serverUrl = "https://sync.example"
        // On this paid tier every default rule applies, so each default name in the loop is
        // refused.
        storage.planTier = "pro_monthly"
        Upstream().use { upstream ->
            startShield()

            for (name in listOf("facebook.com", "m.facebook.com", "instagram.com", "custom.test", "whatsapp.com")) {
                // rcode 3 is NXDOMAIN; the name is the assertion message, so a failure says which
                // one got through. The m. entry shows that subdomains of a listed name are refused
                // too.
                assertEquals(name, 3, DnsPackets.rcode(ask(name)))
            }
            val query = DnsPackets.query("example.org", id = 0x4242)
            // exchange returns the whole IP packet of the reply, or null if none; the offsets
            // below assume a 20-byte IPv4 header followed by the UDP header.
            val reply = VpnTunnel.exchange(query)!!
            assertEquals(0, DnsPackets.rcode(reply))
            assertEquals(1, DnsPackets.answerCount(reply))
            // The first two bytes of the DNS payload are its ID, which the reply must keep.
            assertArrayEquals(DnsPackets.payload(query).copyOf(2), DnsPackets.payload(reply).copyOf(2))
            // The query's source address (bytes 12 to 15) must come back as the reply's
            // destination (16 to 19), and its source port (20, 21) as the reply's destination port
            // (22, 23).
            assertArrayEquals(query.copyOfRange(12, 16), reply.copyOfRange(16, 20))
            assertArrayEquals(query.copyOfRange(20, 22), reply.copyOfRange(22, 24))
            // Valid checksums sum to 0xFFFF: the IP header, and UDP with its pseudo header.
            assertEquals(0xFFFF, fold(sum(reply, 0, 20)))
            // The pseudo header adds both addresses (8 bytes from offset 12), protocol 17 and the
            // UDP length, which is the packet size less the 20-byte IP header; the UDP header and
            // payload are summed from offset 20.
            assertEquals(0xFFFF, fold(sum(reply, 12, 8) + 17 + (reply.size - 20) + sum(reply, 20, reply.size - 20)))
            // Refused names never reach the upstream; only the relayed name is recorded.
            assertEquals(listOf("example.org"), upstream.names)

            // Both names resolve, even though the second ends in a name on the custom list.
            assertEquals(0, DnsPackets.rcode(ask("connectivitycheck.gstatic.com")))
            assertEquals(0, DnsPackets.rcode(ask("api.sync.example")))
        }
    }

    @Test
    fun reloadAppliesNightLightWhatsappAndTheFreeTierLimit() {
        // On pro_annual this name is refused; after the reload the same name resolves.
        storage.planTier = "pro_annual"
        Upstream().use {
            startShield()
            assertEquals(3, DnsPackets.rcode(ask("whatsapp.net")))

            // These settings change in storage only; the running service applies them once it
            // receives ACTION_RELOAD.
            storage.nightLightEnabled = true
            storage.nightLightManualOverride = true
            storage.nightLightAllowWhatsapp = true
            storage.planTier = "free"
            app.startService(Intent(app, DeadManVpnService::class.java).setAction(DeadManVpnService.ACTION_RELOAD))
            AndroidHost.runStartedServices()

            // The reload leaves the service running instead of stopping it.
            assertTrue(DeadManVpnService.isRunning())
            assertEquals(0, DnsPackets.rcode(ask("whatsapp.net")))
            // The free plan blocks only the first rule.
            assertEquals(3, DnsPackets.rcode(ask("www.facebook.com")))
            // A name refused on the paid tier now resolves.
            assertEquals(0, DnsPackets.rcode(ask("instagram.com")))

            // ACTION_FLUSH_TUNNEL stops the service outright.
            app.startService(Intent(app, DeadManVpnService::class.java).setAction(DeadManVpnService.ACTION_FLUSH_TUNNEL))
            AndroidHost.runStartedServices()
            assertFalse(DeadManVpnService.isRunning())
        }
    }

    /**
     * Sends ACTION_START as a foreground service start and runs it at once; fails here if the
     * service is not running afterwards.
     */
    private fun startShield() {
        app.startForegroundService(Intent(app, DeadManVpnService::class.java).setAction(DeadManVpnService.ACTION_START))
        AndroidHost.runStartedServices()
        assertTrue(DeadManVpnService.isRunning())
    }

    /**
     * Sends one query for the name into the tunnel and fails the test if no packet comes back.
     */
    private fun ask(name: String): ByteArray = VpnTunnel.exchange(DnsPackets.query(name)) ?: error("no reply for $name")

    private fun click(text: String) {
        // Scrolling first makes buttons below the fold clickable; waitForIdle lets recomposition
        // and main-thread work settle before the next assertion.
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Adds the range as big-endian 16-bit words, padding an odd last byte with zero: bytes 12 34
     * 56 give 0x1234 + 0x5600. The total stays a Long so carries survive for fold.
     */
    private fun sum(data: ByteArray, offset: Int, length: Int): Long = (offset until offset + length step 2).sumOf { i ->
        (((data[i].toInt() and 0xFF) shl 8) or (if (i + 1 < offset + length) data[i + 1].toInt() and 0xFF else 0)).toLong()
    }

    /**
     * Adds the carries above 16 bits back in until none remain (end-around carry): 0x1FFFE becomes
     * 0xFFFE + 1 = 0xFFFF.
     */
    private fun fold(total: Long): Int {
        var sum = total
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.toInt()
    }

    /** A DNS server on 127.0.0.1 that answers every A query with one record. */
    private class Upstream : AutoCloseable {
        /**
         * Every name queried, in arrival order; the server thread writes it under its own lock.
         */
        val names = mutableListOf<String>()
        /**
         * Port 0 lets the system pick a free loopback port, which init reads back.
         */
        private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
        private val thread = Thread {
            val buffer = ByteArray(512)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                // close() makes receive throw, which ends the loop and the thread.
                try { socket.receive(packet) } catch (e: java.io.IOException) { break }
                val query = buffer.copyOf(packet.length)
                var i = 12
                val labels = mutableListOf<String>()
                // Walks length-prefixed labels from offset 12, past the header, until the zero
                // length byte; i stops on that byte.
                while (query[i].toInt() != 0) { labels += String(query, i + 1, query[i].toInt()); i += 1 + query[i] }
                synchronized(names) { names += labels.joinToString(".") }
                // i + 5 keeps the question through its terminating zero and the four bytes after
                // it, and a fixed answer record is appended.
                val reply = query.copyOf(i + 5) + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 192.toByte(), 0, 2, 7)
                // Bytes 2 and 3 become response flags, and byte 7, the low byte of the answer
                // count, becomes one.
                reply[2] = 0x81.toByte(); reply[3] = 0x80.toByte(); reply[7] = 1
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }.apply { isDaemon = true; start() }

        init {
            // The port is known only once the socket is bound, and setting the override here means
            // creating Upstream alone redirects the shield.
            DeadManVpnService.upstreamDnsOverride = InetSocketAddress(InetAddress.getLoopbackAddress(), socket.localPort)
        }

        /**
         * Closing the socket is the whole shutdown; the daemon thread then exits from its receive.
         */
        override fun close() = socket.close()
    }
}
