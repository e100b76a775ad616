package net.welrabex.ariken.voice2text.net

import android.content.Context
import android.net.ConnectivityManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import net.welrabex.ariken.voice2text.data.ConnectionHistoryEntry

/**
 * LAN scanner that finds a Voice2Text server on the current /24 subnet by
 * attempting to open a TCP connection to the configured port on every host
 * (.1 – .254) in parallel, then verifying each open connection by reading the
 * `welcome` hello frame and checking that `server == "Voice2Text"`.
 */
class Voice2TextDiscovery(private val context: Context) {

    data class Found(val host: String, val port: Int)

    data class Options(
        val port: Int,
        /** Limit how many sockets fly in parallel. */
        val maxConcurrent: Int = 32,
        /** Hosts have a hard upper bound: connect timeout per host. */
        val connectTimeoutMs: Int = 300,
        /** After a successful TCP connect, how long to wait for the welcome line. */
        val readWelcomeTimeoutMs: Int = 400,
        /** End-to-end deadline for the whole scan. */
        val overallDeadlineMs: Long = 10_000,
    )

    /**
     * Verify the saved / historic hosts, each at its own port and at [port]; returns the first
     * candidate (in list order) that answers with a Voice2Text welcome, or null.
     */
    suspend fun discoverByAnyProof(candidates: List<ConnectionHistoryEntry>, port: Int): Found? =
        coroutineScope {
            candidates.flatMap { listOf(Found(it.host, it.port), Found(it.host, port)) }.distinct()
                .map { async { it.takeIf { verify(it.host, it.port) } } }
                .awaitAll()
                .firstOrNull { it != null }
        }

    /** Scan the history hosts and the active /24 on [port] within [timeoutMs]. */
    suspend fun discover(
        timeoutMs: Long,
        port: Int,
        historyCandidates: List<ConnectionHistoryEntry>,
    ): List<Found> =
        scan(context, Options(port = port, overallDeadlineMs = timeoutMs), historyCandidates.map { it.host })

    /**
     * Scan the active LAN segment (after [extraHosts]) for Voice2Text servers. Returns every
     * verified hit found before the deadline (or an empty list). Sends nothing,
     * only reads the `welcome` frame.
     */
    suspend fun scan(
        context: Context,
        options: Options,
        extraHosts: List<String> = emptyList(),
    ): List<Found> = coroutineScope {
        val ipsToProbe = (extraHosts + enumerateCandidatesForActiveNetwork(context)).distinct()
        if (ipsToProbe.isEmpty()) return@coroutineScope emptyList()

        val semaphore = Semaphore(options.maxConcurrent)
        /** Each hit is kept at its host's index, so one found before the deadline stays. */
        val hits = arrayOfNulls<Found>(ipsToProbe.size)
        withTimeoutOrNull(options.overallDeadlineMs) {
            ipsToProbe
                .mapIndexed { i, ip ->
                    async(Dispatchers.IO) {
                        // Each permit is taken inside the coroutine, so every coroutine starts but
                        // at most maxConcurrent probes run at once. The finally block returns the
                        // permit even when the deadline cancels a waiting probe.
                        semaphore.acquire()
                        try {
                            tryProbe(ip, options)?.also { hits[i] = it }
                        } finally {
                            semaphore.release()
                        }
                    }
                }
                .awaitAll()
        }
        hits.filterNotNull()
    }

    /**
     * Verify a single host:port by sending nothing and just reading the welcome frame.
     */
    suspend fun verify(host: String, port: Int, options: Options = Options(port)): Boolean =
        withContext(Dispatchers.IO) {
            // Here only the per-host connect and read timeouts bound the wait.
            tryProbe(host, options) != null
        }

    fun enumerateCandidatesForActiveNetwork(context: Context): List<String> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return emptyList()
        val net = cm.activeNetwork ?: return emptyList()
        val props = cm.getLinkProperties(net) ?: return emptyList()
        // A set, so addresses sharing a /24 add each host once, in first-seen order.
        val candidates = LinkedHashSet<String>()
        for (addr in props.linkAddresses) {
            if (addr.prefixLength > 32) continue
            val inet = addr.address as? Inet4Address ?: continue
            if (inet.isLoopbackAddress) continue
            addSubnetCandidates(candidates, inet)
        }
        return candidates.toList()
    }

    /**
     * Add every host on the /24 containing [inet] (i.e. a.b.c.<1..254>), except [inet] itself.
     */
    private fun addSubnetCandidates(result: LinkedHashSet<String>, inet: Inet4Address) {
        val bytes = inet.address
        // The mask undoes Byte sign extension, so byte -56 reads as 200.
        val self = bytes[3].toInt() and 0xFF
        val prefix = "${bytes[0].toInt() and 0xFF}.${bytes[1].toInt() and 0xFF}.${bytes[2].toInt() and 0xFF}"
        for (hostByte in 1..254) {
            if (hostByte == self) continue
            result.add("$prefix.$hostByte")
        }
    }

    private fun tryProbe(host: String, options: Options): Found? {
        return try {
            Socket().use { sock ->
                sock.tcpNoDelay = true
                sock.connect(InetSocketAddress(host, options.port), options.connectTimeoutMs)
                // This is set after connect, so the read timeout covers only the welcome readLine.
                // A timeout throws and is caught below as a miss.
                sock.soTimeout = options.readWelcomeTimeoutMs
                val line =
                    BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
                        .readLine()
                        ?: return null
                val msg = ProtocolMessages.parseIncoming(line)
                if (msg is ProtocolMessages.Incoming.Welcome && msg.server == "Voice2Text") {
                    Found(host = host, port = options.port)
                } else {
                    null
                }
            }
        } catch (e: Throwable) {
            // Refused, unreachable, timed-out or unparsable hosts all count as "not found" rather
            // than failing the scan.
            null
        }
    }
}
