/*
 * Keeps a line-based TCP session with a voice-to-text server and reconnects with growing delays
 * until disconnect is called. connect starts a lifecycle coroutine on the IO dispatcher. It opens
 * a socket, sends a hello line, then reads server lines while a writer coroutine drains the shared
 * outgoing channel and a heartbeat coroutine checks liveness. Each session is tagged with a
 * generation number, and connect and disconnect bump it so older coroutines stop changing state.
 * Callers watch state for connection status, acks for acknowledged message ids and errors for
 * readable error texts.
 */
package net.welrabex.ariken.voice2text.net

import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.welrabex.ariken.voice2text.BuildConfig

class Voice2TextClient(
    private val scope: CoroutineScope,
    private val clientName: String = "吟点语音输入 Android",
    private val clientVersion: String = BuildConfig.VERSION_NAME,
) {
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * Emitters use tryEmit, which never suspends, so values beyond the 8 spare slots for a slow
     * collector are dropped and values emitted with no collector are lost.
     */
    private val _acks = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val acks: SharedFlow<String> = _acks.asSharedFlow()

    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val errors: SharedFlow<String> = _errors.asSharedFlow()

    /**
     * Written on the IO thread in openSocket and cleared from the caller's thread in disconnect,
     * hence volatile.
     */
    @Volatile
    private var activeSocket: Socket? = null

    private var lifecycleJob: Job? = null
    /**
     * Shared by all sessions: lines queued while no session runs wait here and are written by the
     * next session's writer. trySend drops a line silently once the buffer is full.
     */
    private val outgoing = Channel<String>(Channel.BUFFERED)

    // Bumped on every connect/disconnect so that stale sessions stop touching shared state.
    private val connectionGeneration = AtomicLong()
    /**
     * Timestamp echoed by the most recent pong; the heartbeat treats any value below its ping's
     * timestamp as a missing reply.
     */
    private val lastPongTs = AtomicLong(0)

    fun connect(host: String, port: Int) {
        // Bumped before teardown so the old lifecycle's generation checks already fail while its
        // cancellation is still propagating.
        val gen = connectionGeneration.incrementAndGet()
        teardownSession(invalidateGeneration = false)
        lastPongTs.set(0)
        lifecycleJob = scope.launch(Dispatchers.IO) { runLifecycle(gen, host, port) }
    }

    fun disconnect() {
        connectionGeneration.incrementAndGet()
        teardownSession(invalidateGeneration = false)
        _state.value = ConnectionState.Disconnected
    }

    /**
     * Fire-and-forget, like the three methods below it: nothing reports whether the line was
     * queued or sent.
     */
    fun sendText(content: String) {
        outgoing.trySend(ProtocolMessages.text(content))
    }

    fun commit(pressEnter: Boolean) {
        outgoing.trySend(ProtocolMessages.commit(pressEnter))
    }

    fun clear() {
        outgoing.trySend(ProtocolMessages.clear())
    }

    fun sendKey(name: String) {
        outgoing.trySend(ProtocolMessages.key(name))
    }

    private fun isCurrentGeneration(gen: Long): Boolean = gen == connectionGeneration.get()

    private fun setStateIfCurrent(gen: Long, state: ConnectionState) {
        if (isCurrentGeneration(gen)) {
            _state.value = state
        }
    }

    private fun teardownSession(invalidateGeneration: Boolean) {
        if (invalidateGeneration) {
            connectionGeneration.incrementAndGet()
        }
        lifecycleJob?.cancel()
        lifecycleJob = null
        closeActiveSocket()
    }

    private fun closeActiveSocket() {
        val socket = activeSocket
        activeSocket = null
        if (socket != null) runCatching { socket.close() }
    }

    /**
     * Clears activeSocket only if it still points at this socket, so a newer session's socket
     * stays reachable by disconnect.
     */
    private fun releaseSocket(socket: Socket) {
        if (activeSocket === socket) {
            activeSocket = null
        }
        runCatching { socket.close() }
    }

    private suspend fun runLifecycle(gen: Long, host: String, port: Int) {
        var attempt = 0
        // Attempt 0 shows Connecting and later passes show Reconnecting with the attempt count.
        while (scope.isActive && isCurrentGeneration(gen)) {
            setStateIfCurrent(
                gen,
                if (attempt == 0) ConnectionState.Connecting(host, port)
                else ConnectionState.Reconnecting(host, port, attempt),
            )
            val socket = openSocket(gen, host, port) ?: run {
                if (!isCurrentGeneration(gen)) return
                setStateIfCurrent(gen, ConnectionState.Failed(host, port, "连接失败"))
                // Failed connects step the delay up: attempt 1 waits 1 s, 2 waits 2 s, 3 waits 5
                // s, and any later attempt waits 10 s.
                attempt = nextAttempt(attempt)
                delay(backoffMs(attempt))
                continue
            }
            try {
                handleSession(gen, host, port, socket)
            } catch (e: CancellationException) {
                releaseSocket(socket)
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "session error", e)
                if (isCurrentGeneration(gen)) {
                    _errors.tryEmit(e.message ?: "会话异常")
                }
            } finally {
                releaseSocket(socket)
            }
            if (!scope.isActive || !isCurrentGeneration(gen)) {
                setStateIfCurrent(gen, ConnectionState.Disconnected)
                return
            }
            // A session that ends on its own (EOF, bye, heartbeat close) also leads to a reconnect
            // after the backoff.
            attempt = nextAttempt(attempt)
            delay(backoffMs(attempt))
        }
        setStateIfCurrent(gen, ConnectionState.Disconnected)
    }

    /**
     * The socket is published to activeSocket before the blocking connect, so closeActiveSocket
     * can close it and end a connect still in progress. Any failure, including a timeout after 5
     * s, becomes null.
     */
    private fun openSocket(gen: Long, host: String, port: Int): Socket? {
        if (!isCurrentGeneration(gen)) return null
        return try {
            Socket().apply {
                tcpNoDelay = true
                activeSocket = this
                connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            }
        } catch (e: Throwable) {
            null
        }
    }

    private suspend fun handleSession(gen: Long, host: String, port: Int, socket: Socket) =
        withContext(Dispatchers.IO) {
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
            // The hello line is written before any queued outgoing line.
            writer.writeLineFlush(ProtocolMessages.hello(clientName, clientVersion))

            // Launched in scope rather than as a child of withContext, so it must be cancelled
            // explicitly in the finally block.
            val writerJob = scope.launch {
                for (line in outgoing) {
                    // A line already taken from the channel by a stale writer is dropped rather
                    // than written.
                    if (!isCurrentGeneration(gen)) break
                    try {
                        writer.writeLineFlush(line)
                    } catch (e: Throwable) {
                        Log.w(TAG, "write failed", e)
                        break
                    }
                }
            }

            // Sends a ping periodically and closes the socket if no matching pong arrives in time.
            val heartbeat = scope.launch {
                while (isActive && isCurrentGeneration(gen)) {
                    delay(PING_PERIOD_MS)
                    if (!isCurrentGeneration(gen)) break
                    val ts = System.currentTimeMillis()
                    outgoing.trySend(ProtocolMessages.ping(ts))
                    delay(PING_TIMEOUT_MS)
                    if (!isCurrentGeneration(gen)) break
                    // Example: a ping sent with ts 1000 passes if a pong carrying 1000 or later
                    // arrived within 5 s. Otherwise closing the socket makes readLine throw and
                    // ends the session.
                    if (lastPongTs.get() < ts) {
                        _errors.tryEmit("心跳超时")
                        runCatching { socket.close() }
                        break
                    }
                }
            }

            try {
                while (scope.isActive && isCurrentGeneration(gen)) {
                    // readLine returns null at end of stream, which ends the session normally.
                    val line = reader.readLine() ?: break
                    // Lines that parseIncoming cannot turn into a message are skipped.
                    val msg = ProtocolMessages.parseIncoming(line) ?: continue
                    when (msg) {
                        is ProtocolMessages.Incoming.Welcome -> {
                            // The state becomes Connected only after the server's welcome, not
                            // when TCP connects.
                            setStateIfCurrent(gen, ConnectionState.Connected(host, port))
                        }
                        is ProtocolMessages.Incoming.Pong -> lastPongTs.set(msg.ts)
                        is ProtocolMessages.Incoming.Ack -> _acks.tryEmit(msg.of)
                        is ProtocolMessages.Incoming.Bye -> {
                            if (isCurrentGeneration(gen)) {
                                _errors.tryEmit("服务器已断开：${msg.reason}")
                            }
                            // Leaves the session at once; the finally block stops the helpers and
                            // runLifecycle then closes the socket and reconnects.
                            return@withContext
                        }
                        is ProtocolMessages.Incoming.Error -> {
                            if (isCurrentGeneration(gen)) {
                                _errors.tryEmit("${msg.code}: ${msg.message}")
                            }
                        }
                        is ProtocolMessages.Incoming.Unknown -> Unit
                    }
                }
            } finally {
                heartbeat.cancel()
                writerJob.cancel()
            }
        }

    /**
     * Capped at 16, though backoffMs already gives 10 s for every attempt from 4 upward.
     */
    private fun nextAttempt(prev: Int): Int = (prev + 1).coerceAtMost(MAX_ATTEMPT)

    private fun BufferedWriter.writeLineFlush(line: String) {
        write(line)
        write("\n")
        flush()
    }

    private fun backoffMs(attempt: Int): Long = when (attempt) {
        0, 1 -> 1_000L
        2 -> 2_000L
        3 -> 5_000L
        else -> 10_000L
    }

    companion object {
        private const val TAG = "Voice2TextClient"
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val PING_PERIOD_MS = 10_000L
        private const val PING_TIMEOUT_MS = 5_000L
        private const val MAX_ATTEMPT = 16
    }
}
