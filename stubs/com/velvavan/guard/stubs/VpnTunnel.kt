// STAND-IN for the phone's VPN tunnel device, which Robolectric lacks (its Builder.establish()
// returns null, and VpnService.protect(DatagramSocket) and the String overloads of the Builder are
// missing). Robolectric shadows that record the Builder's config and hand back one end of a local
// socket pair from establish(); the other end is the "device" side, where packets are written into
// the tunnel and its replies read. protect() succeeds, as it does for a VPN app on a phone.
package com.velvavan.guard.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

object VpnTunnel {
    /** What the service asked the Builder for: "address/prefix", "route/prefix", "dns". */
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()

    @Volatile
    var device: SocketChannel? = null
        private set

    /** Opens a fresh socket pair; the app gets one end as its tunnel descriptor. */
    fun establish(): ParcelFileDescriptor {
        val path = Files.createTempDirectory("tun").resolve("tun.sock")
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
        device = SocketChannel.open(UnixDomainSocketAddress.of(path))
        val appSide = server.accept()
        server.close()
        Files.delete(path)
        // The JDK keeps a channel's descriptor private (needs --add-opens java.base/sun.nio.ch).
        val fd = appSide.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(appSide) as FileDescriptor
        return ParcelFileDescriptor(fd)
    }

    /** Writes one packet into the tunnel and returns the app's reply, or null within [timeoutMs]. */
    fun exchange(packet: ByteArray, timeoutMs: Long = 5_000): ByteArray? {
        val channel = device ?: error("no tunnel established")
        channel.configureBlocking(false)
        channel.write(ByteBuffer.wrap(packet))
        val reply = ByteBuffer.allocate(65536)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (channel.read(reply) > 0) {
                Thread.sleep(20)
                channel.read(reply)
                return reply.array().copyOf(reply.position())
            }
            Thread.sleep(5)
        }
        return null
    }

    fun reset() {
        addresses.clear(); routes.clear(); dnsServers.clear()
        device?.close()
        device = null
    }
}

@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        VpnTunnel.addresses += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        VpnTunnel.routes += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        VpnTunnel.dnsServers += address
        return realBuilder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor = VpnTunnel.establish()
}

@Implements(VpnService::class)
class ShadowTunnelVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true

    @Implementation
    fun protect(fd: Int): Boolean = true
}

/** DNS packets as a phone's apps send them into the tunnel, and what the replies say. */
object DnsPackets {
    /** An IPv4/UDP query for [name] (type A) from 10.111.222.1:40000 to the tunnel's DNS server. */
    fun query(name: String, id: Int = 0x1234): ByteArray {
        val question = name.split(".").flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } +
            listOf<Byte>(0, 0, 1, 0, 1)
        val dns = byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + question.toByteArray()
        val packet = ByteArray(28 + dns.size)
        packet[0] = 0x45
        packet[2] = (packet.size shr 8).toByte(); packet[3] = packet.size.toByte()
        packet[8] = 64; packet[9] = 17
        byteArrayOf(10, 111, 222.toByte(), 1, 10, 111, 222.toByte(), 2).copyInto(packet, 12)
        packet[20] = (40000 shr 8).toByte(); packet[21] = 40000.toByte(); packet[23] = 53
        packet[24] = ((8 + dns.size) shr 8).toByte(); packet[25] = (8 + dns.size).toByte()
        dns.copyInto(packet, 28)
        return packet
    }

    /** The DNS message inside an IPv4/UDP packet. */
    fun payload(packet: ByteArray): ByteArray = packet.copyOfRange((packet[0].toInt() and 0x0F) * 4 + 8, packet.size)

    fun rcode(packet: ByteArray): Int = payload(packet)[3].toInt() and 0x0F

    fun answerCount(packet: ByteArray): Int = payload(packet).let { ((it[6].toInt() and 0xFF) shl 8) or (it[7].toInt() and 0xFF) }
}
