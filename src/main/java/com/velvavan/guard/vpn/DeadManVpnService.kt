/*
 * Runs a VPN whose only route is one virtual DNS address, so the system sends DNS queries into the
 * tunnel and nothing else. A worker thread reads each IPv4/UDP packet and pulls out the first
 * question name. It then either builds an NXDOMAIN reply itself or relays the query upstream over
 * a socket kept out of the tunnel. The reply is wrapped in a fresh IPv4/UDP packet with both
 * checksums set. The rule fields are volatile and replaced whole by loadRules, so the worker sees
 * each reload without locking. The tunnel descriptor lives in the companion, so isRunning answers
 * for any caller in the process.
 */
package com.velvavan.guard.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.velvavan.guard.R
import com.velvavan.guard.data.security.SecureStorage
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer

/**
 * The local-VPN "shield": a tunnel that routes only DNS (a virtual DNS server inside the tunnel)
 * and answers it itself. Queries for blocked domains get NXDOMAIN; all others are relayed to the
 * network's own DNS server through a protected socket.
 *
 * Actions: START (foreground + tunnel), RELOAD (re-read the rules from storage),
 * STOP and FLUSH_TUNNEL (close the tunnel and stop).
 */
class DeadManVpnService : VpnService() {

    companion object {
        private const val TAG = "DeadManVpnService"
        const val ACTION_START = "com.velvavan.guard.vpn.START"
        const val ACTION_STOP = "com.velvavan.guard.vpn.STOP"
        const val ACTION_RELOAD = "com.velvavan.guard.vpn.RELOAD"
        const val ACTION_FLUSH_TUNNEL = "com.velvavan.guard.vpn.FLUSH_TUNNEL"

        private const val NOTIFICATION_ID = 1
        private const val TUNNEL_ADDRESS = "10.111.222.1"
        private const val VIRTUAL_DNS = "10.111.222.2"
        /**
         * Sizes both the buffer for one tunnel read and the buffer for one upstream reply.
         */
        private const val MAX_PACKET = 32767
        /**
         * Relays run one at a time on the single worker, so a lost upstream answer delays every
         * later query by up to this long.
         */
        private const val UPSTREAM_TIMEOUT_MS = 5_000

        /**
         * Static, so isRunning reports the tunnel even to callers holding no service instance;
         * only startTunnel sets it and only closeTunnel clears it.
         */
        @Volatile
        private var tunnel: ParcelFileDescriptor? = null

        /**
         * Where allowed queries go. Null means the active network's first DNS server; a setting
         * for hosts without one (the tests point it at a resolver on this machine).
         */
        @Volatile
        var upstreamDnsOverride: InetSocketAddress? = null

        fun isRunning(): Boolean = tunnel != null
    }

    private lateinit var storage: SecureStorage
    private var worker: Thread? = null

    /**
     * Swapped for a new instance by loadRules and never mutated, because the worker reads it while
     * intents arrive on the main thread.
     */
    @Volatile private var blocklist = BlocklistManager()
    @Volatile private var apiApexDomain = ""
    @Volatile private var nightLightMode = false
    @Volatile private var nightLightAllowWhatsapp = false

    override fun onCreate() {
        super.onCreate()
        storage = SecureStorage(this)
    }

    /**
     * A null intent, as the system passes when it restarts a sticky service, matches no branch and
     * leaves the tunnel down until a START arrives.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startTunnel()
            ACTION_RELOAD -> loadRules()
            ACTION_STOP, ACTION_FLUSH_TUNNEL -> stopTunnel()
        }
        return START_STICKY
    }

    override fun onRevoke() {
        stopTunnel()
    }

    /**
     * Closes the tunnel without stopSelf, since the service is already being destroyed.
     */
    override fun onDestroy() {
        closeTunnel()
        super.onDestroy()
    }

    private fun startTunnel() {
        // Goes to the foreground first, because a service started with startForegroundService must
        // call startForeground promptly.
        startForeground(NOTIFICATION_ID, buildNotification())
        // Rules load before the running check, so a START on a running shield still refreshes
        // them.
        loadRules()
        // A second START leaves the existing tunnel and worker in place.
        if (tunnel != null) return
        // Only the virtual DNS address is routed, so all other traffic keeps using the normal
        // network. Blocking mode makes each read wait for a packet instead of returning empty.
        val established = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(TUNNEL_ADDRESS, 32)
            .addDnsServer(VIRTUAL_DNS)
            .addRoute(VIRTUAL_DNS, 32)
            .setBlocking(true)
            .establish()
        if (established == null) {
            // No VPN consent (or it was revoked): nothing to serve.
            Log.w(TAG, "VPN tunnel could not be established")
            stopTunnel()
            return
        }
        tunnel = established
        // A daemon thread, so a reader that is still running does not keep the process alive.
        worker = Thread({ serve(established) }, "dns-firewall").apply {
            isDaemon = true
            start()
        }
        Log.i(TAG, "Shield up: ${blocklist.totalBlockedCount} blocked domains")
    }

    private fun stopTunnel() {
        closeTunnel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeTunnel() {
        // Interrupting the reader closes its channel, which also wakes a blocked read.
        worker?.interrupt()
        worker = null
        try {
            tunnel?.close()
        } catch (e: IOException) {
            Log.w(TAG, "Closing the tunnel failed: ${e.message}")
        }
        tunnel = null
    }

    private fun loadRules() {
        blocklist = BlocklistManager(storage.customBlocklist, storage.planTier)
        // Uri.parse gives a null host for a URL without one, which becomes an empty apex;
        // RulesTest checks that an empty apex opens no names.
        apiApexDomain = Uri.parse(storage.serverUrl).host.orEmpty()
        nightLightMode = storage.isNightLightActive()
        nightLightAllowWhatsapp = storage.nightLightAllowWhatsapp
    }

    private fun buildNotification(): Notification {
        val channelId = getString(R.string.vpn_channel_id)
        // Creating a channel that already exists changes nothing, so repeating this on each START
        // is fine.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(channelId, getString(R.string.vpn_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, channelId)
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setContentText(getString(R.string.vpn_notification_desc))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .build()
    }

    // ── Packet path ──────────────────────────────────────────────────────────

    private fun serve(pfd: ParcelFileDescriptor) {
        // Reads through a FileChannel, which is interruptible. Interrupting the worker closes the
        // channel, and the blocked read throws ClosedByInterruptException, an IOException caught
        // below.
        val input = FileInputStream(pfd.fileDescriptor).channel
        val output = FileOutputStream(pfd.fileDescriptor)
        val buffer = ByteBuffer.allocate(MAX_PACKET)
        try {
            while (!Thread.currentThread().isInterrupted) {
                // clear resets only the position and limit. answer receives the length, so bytes
                // left over from a longer earlier packet are ignored.
                buffer.clear()
                // Each read from a tunnel device is one IP packet.
                val length = input.read(buffer)
                if (length < 0) break
                // A null answer drops the packet; the client then gets no reply from this service.
                answer(buffer.array(), length)?.let { output.write(it) }
            }
        } catch (e: IOException) {
            Log.d(TAG, "Tunnel reader stopped: ${e.javaClass.simpleName}")
        }
    }

    /** The reply to one IPv4/UDP DNS packet from the tunnel, or null when there is none to give. */
    private fun answer(packet: ByteArray, length: Int): ByteArray? {
        // 28 is the smallest IPv4 header (20) plus the UDP header (8). The high nibble of byte 0
        // is the IP version, and byte 9 is the protocol, 17 meaning UDP.
        if (length < 28 || packet[0].toInt() shr 4 != 4 || packet[9].toInt() != 17) return null
        // The low nibble counts 32-bit words, e.g. 0x45 gives 5 × 4 = 20 bytes; the header is
        // longer when IP options are present.
        val ipHeader = (packet[0].toInt() and 0x0F) * 4
        // Requires the 12-byte DNS header after the UDP header, and a destination port of 53, read
        // at offset 2 of the UDP header.
        if (length < ipHeader + 8 + 12 || u16(packet, ipHeader + 2) != 53) return null
        val query = packet.copyOfRange(ipHeader + 8, length)
        val name = questionName(query) ?: return null
        // A failed relay returns null here, so an allowed name whose upstream lookup fails gets no
        // reply at all rather than an error reply.
        val reply = if (isBlocked(name)) nxdomain(query) else relay(query) ?: return null
        return udpReply(packet, ipHeader, reply)
    }

    private fun isBlocked(name: String): Boolean {
        // Takes one snapshot of the volatile field so that a reload during the check cannot mix
        // two rule sets; the other three volatile fields are still read separately.
        val rules = blocklist
        if (!rules.isBlocked(name, apiApexDomain, nightLightMode, nightLightAllowWhatsapp)) return false
        // Within the plan's limit every matching rule applies; RulesTest shows this for the pro
        // tiers and for a null tier.
        if (rules.isWithinTierLimit()) return true
        // Over the plan's limit only the first FREE_TIER_MAX_BLOCKS rules block.
        return rules.allBlockedDomains.take(BlocklistManager.FREE_TIER_MAX_BLOCKS)
            .any { name == it || name.endsWith(".$it") }
    }

    /** The first question's name, lower-cased, or null when the query holds none. */
    private fun questionName(query: ByteArray): String? {
        // Bytes 4–5 hold the question count; with zero questions there is no name to judge.
        if (u16(query, 4) == 0) return null
        val labels = mutableListOf<String>()
        var offset = 12
        while (offset < query.size) {
            val size = query[offset].toInt() and 0xFF
            if (size == 0) return labels.joinToString(".").lowercase()
            // Lengths over 63 include compression pointers (0xC0 and up), which are refused rather
            // than followed; a label that runs past the end also gives null.
            if (size > 63 || offset + 1 + size > query.size) return null
            labels += String(query, offset + 1, size, Charsets.US_ASCII)
            offset += 1 + size
        }
        // Running off the end without reaching the zero root label gives null too.
        return null
    }

    /** The query's header and first question, answered NXDOMAIN. */
    private fun nxdomain(query: ByteArray): ByteArray {
        // questionName has already walked these labels to a zero byte, so this loop stops inside
        // the array.
        var end = 12
        while (query[end].toInt() != 0) end += 1 + (query[end].toInt() and 0xFF)
        // end + 5 keeps the zero byte, QTYPE and QCLASS, and drops any further questions or
        // additional records; minOf covers a query that ends right after its name.
        val reply = query.copyOf(minOf(end + 5, query.size))
        reply[2] = ((query[2].toInt() and 0x79) or 0x80).toByte()  // QR, opcode and RD of the query
        reply[3] = 0x83.toByte()                                     // RA, RCODE 3 (NXDOMAIN)
        // Exactly one question is echoed back, and the answer, authority and additional counts
        // (bytes 6–11) are zeroed to match the empty body.
        putU16(reply, 4, 1)
        for (i in 6 until 12) reply[i] = 0
        return reply
    }

    private fun relay(query: ByteArray): ByteArray? {
        // The override wins over the network's server; with neither, the query is dropped.
        val upstream = upstreamDnsOverride ?: networkDns() ?: return null
        return try {
            // Uses a new socket per query, closed by use, so replies to different queries cannot
            // mix.
            DatagramSocket().use { socket ->
                protect(socket)
                socket.soTimeout = UPSTREAM_TIMEOUT_MS
                socket.send(DatagramPacket(query, query.size, upstream))
                val response = DatagramPacket(ByteArray(MAX_PACKET), MAX_PACKET)
                socket.receive(response)
                response.data.copyOf(response.length)
            }
        } catch (e: IOException) {
            Log.w(TAG, "Upstream DNS failed: ${e.message}")
            null
        }
    }

    /**
     * Takes the first DNS server from the active network's link properties, always at port 53. No
     * active network, no link properties or an empty list all give null.
     */
    private fun networkDns(): InetSocketAddress? {
        val connectivity = getSystemService(ConnectivityManager::class.java)!!
        val server = connectivity.getLinkProperties(connectivity.activeNetwork)?.dnsServers?.firstOrNull()
        return server?.let { InetSocketAddress(it, 53) }
    }

    /** An IPv4/UDP packet from the query's destination back to its source, checksums set. */
    private fun udpReply(query: ByteArray, ipHeader: Int, payload: ByteArray): ByteArray {
        // 28 is a 20-byte IPv4 header without options plus the 8-byte UDP header; the reply never
        // carries the query's IP options.
        val out = ByteArray(28 + payload.size)
        // Sets version 4 and a 5-word header; the id, flags and fragment offset stay zero.
        out[0] = 0x45
        putU16(out, 2, out.size)
        out[8] = 64
        out[9] = 17
        // Swaps the addresses: the query's destination (bytes 16–19) becomes the source, and its
        // source (bytes 12–15) becomes the destination.
        query.copyInto(out, 12, 16, 20)
        query.copyInto(out, 16, 12, 16)
        // Computed while bytes 10–11 are still zero, as the IPv4 header checksum requires.
        putU16(out, 10, checksum(out, 0, 20, 0))
        // Swaps the ports the same way, taking them from offsets 0 and 2 of the query's UDP
        // header.
        putU16(out, 20, u16(query, ipHeader + 2))
        putU16(out, 22, u16(query, ipHeader))
        putU16(out, 24, 8 + payload.size)
        payload.copyInto(out, 28)
        // Pseudo header: both addresses, the protocol and the UDP length.
        val pseudo = checksumSum(out, 12, 8) + 17 + 8 + payload.size
        // A computed 0 is sent as 0xFFFF, because 0 in a UDP checksum means none was computed.
        // Bytes 26–27 are still zero while they are summed.
        putU16(out, 26, checksum(out, 20, 8 + payload.size, pseudo).takeIf { it != 0 } ?: 0xFFFF)
        return out
    }

    /**
     * Folds the carries back into 16 bits and inverts the result, e.g. 0x12345 → 0x2345 + 0x1 =
     * 0x2346 → 0xDCB9.
     */
    private fun checksum(data: ByteArray, offset: Int, length: Int, initial: Long): Int {
        var sum = initial + checksumSum(data, offset, length)
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.inv().toInt() and 0xFFFF
    }

    /**
     * Sums big-endian 16-bit words; an odd final byte is taken as the high half, with a zero low
     * byte.
     */
    private fun checksumSum(data: ByteArray, offset: Int, length: Int): Long {
        var sum = 0L
        var i = offset
        while (i < offset + length) {
            val high = data[i].toInt() and 0xFF
            val low = if (i + 1 < offset + length) data[i + 1].toInt() and 0xFF else 0
            sum += (high shl 8) or low
            i += 2
        }
        return sum
    }

    /**
     * Reads big-endian, the byte order of every IP, UDP and DNS field used here.
     */
    private fun u16(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)

    /**
     * Writes the low 16 bits big-endian; any higher bits of value are dropped.
     */
    private fun putU16(data: ByteArray, offset: Int, value: Int) {
        data[offset] = (value shr 8).toByte()
        data[offset + 1] = value.toByte()
    }
}
