/*
 * Holds the client-side screen state: the connection status and messages from the app's client,
 * saved settings and connection history, host and port drafts, the editor text and LAN discovery
 * progress. Networking stays off until privacy consent is loaded as accepted or is granted.
 * Turning it on registers a default-network listener, keeps the connection service in sync with
 * settings, and starts a discovery that first probes saved addresses for up to 4 s, then runs a
 * full scan and connects to the first hit. Editor changes go through onTextChanged. Backspace on
 * the empty field and newlines become key events. Other text is streamed live and committed
 * through flushCommit, which drops repeats and resets the field. Discovery, rescan and
 * pending-commit work each occupy a single job slot that is cancelled before it is replaced.
 */
package net.welrabex.ariken.voice2text.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import net.welrabex.ariken.voice2text.Voice2TextApp
import net.welrabex.ariken.voice2text.data.ConnectionHistoryEntry
import net.welrabex.ariken.voice2text.data.ConnectionSettings
import net.welrabex.ariken.voice2text.data.ConnectionSettings.Companion.MAX_PORT
import net.welrabex.ariken.voice2text.data.ConnectionSettings.Companion.MIN_PORT
import net.welrabex.ariken.voice2text.net.ConnectionState
import net.welrabex.ariken.voice2text.net.Voice2TextClient
import net.welrabex.ariken.voice2text.net.Voice2TextDiscovery
import net.welrabex.ariken.voice2text.service.ConnectionService

/**
 * Primary UI state + actions（client 侧）。
 *
 * 协议字符串都走 [Voice2TextClient]；设置保存在 [net.welrabex.ariken.voice2text.data.SettingsRepository] 里。
 *
 * 输入通过 debounce commit 在“结束一次输入片段（空闲 600ms）”后再 commit 整段文本，避免重复打印。
 */
class Voice2TextViewModel(
    private val app: Voice2TextApp,
) : ViewModel() {

    /** Whether background LAN scanning / auto-reconnect may run (off until privacy consent). */
    private var networkingEnabled: Boolean = false

    private val client = app.connectionClient

    /**
     * These flows come straight from the client without mapping, so the UI observes the client's
     * own state, acks and errors.
     */
    val state: StateFlow<ConnectionState> = client.state
    val ack: SharedFlow<String> = client.acks
    val errors: SharedFlow<String> = client.errors

    /**
     * Until the repository emits, this holds a default ConnectionSettings(). That is why init
     * reads the repository with first() instead of this value when it fills the drafts.
     */
    val settings: StateFlow<ConnectionSettings> = app.settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, ConnectionSettings())

    /** Recently connected host / port entries. */
    val connectionHistory: StateFlow<List<ConnectionHistoryEntry>> =
        app.settingsRepository.connectionHistory
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** null until the stored value is loaded; false until privacy consent. */
    private val _privacyAccepted = MutableStateFlow<Boolean?>(null)
    /**
     * A tri-state flag: null means still loading, so the UI can tell "not yet known" apart from
     * "declined".
     */
    val privacyAccepted: StateFlow<Boolean?> = _privacyAccepted.asStateFlow()

    /** UI 层用两个输入框管理 host / port。*/
    private val _hostDraft = MutableStateFlow("")
    val hostDraft: StateFlow<String> = _hostDraft.asStateFlow()

    /**
     * Holds raw text that may be empty or out of range. connect() validates it before use.
     */
    private val _portDraft = MutableStateFlow(ConnectionSettings.DEFAULT_PORT.toString())
    val portDraft: StateFlow<String> = _portDraft.asStateFlow()

    /**
     * A cached pressEnterOnCommit passed to client.commit. It is set once in init, and
     * settingsSyncJob keeps it current only after networking is enabled.
     */
    private val _pressEnter = MutableStateFlow(true)

    /** 输入框里字符串的“可见状态”。
     *
     * 使用 \u200b（零宽字符）作为 sentinel padding，用于识别空输入框上的退格；
     * commit 后重置为该 padding。
     */
    private val _textState = MutableStateFlow(TextFieldValue(PAD, selection = TextRange(1)))
    /**
     * A blank field is the padding alone, with the cursor after it, so a backspace deletes the
     * padding and reveals itself as a length change.
     */
    val textState: StateFlow<TextFieldValue> = _textState.asStateFlow()

    /**
     * Together with lastCommittedAtMs, this lets flushCommit drop an identical commit that arrives
     * within COMMIT_DEDUP_WINDOW_MS.
     */
    private var lastCommittedContent: String? = null
    private var lastCommittedAtMs: Long = 0

    /** 局域网发现状态。 */
    private val _discoveryState = MutableStateFlow<DiscoveryState>(DiscoveryState.Idle)
    val discoveryState: StateFlow<DiscoveryState> = _discoveryState.asStateFlow()

    /**
     * Idle follows cancellation and is the start state. Scanning, VerifyingSaved, Found and
     * NoneFound are set only by startDiscovery.
     */
    sealed interface DiscoveryState {
        object Idle : DiscoveryState
        object Scanning : DiscoveryState
        /** Re-validating a saved host. */
        data class VerifyingSaved(val host: String) : DiscoveryState
        data class Found(val candidates: List<Voice2TextDiscovery.Found>) : DiscoveryState
        object NoneFound : DiscoveryState
    }

    /**
     * Each slot holds at most one live job. Starters cancel the previous job first, so discovery
     * runs never overlap.
     */
    private var discoveryJob: Job? = null
    private var settingsSyncJob: Job? = null

    private val connectivityManager =
        app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * A non-null value means a callback is registered. registerNetworkListener uses it to avoid
     * registering twice.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var networkRescanJob: Job? = null

    init {
        viewModelScope.launch {
            // Consent is read first so the networking decision is made only after the stored value
            // is known.
            val accepted = app.settingsRepository.privacyAccepted.first()
            _privacyAccepted.value = accepted
            val s = app.settingsRepository.settings.first()
            _hostDraft.value = s.host
            _portDraft.value = s.port.toString()
            _pressEnter.value = s.pressEnterOnCommit
            // Seed the history with the saved (host, port) when no history entries exist yet.
            val history = app.settingsRepository.connectionHistory.first()
            // Example: saved host "pc" and port 8080, with empty history, pushes ("pc", 8080) as
            // the first history entry. A blank host or an out-of-range port pushes nothing.
            if (history.isEmpty() && s.host.isNotBlank() && s.port in MIN_PORT..MAX_PORT) {
                app.settingsRepository.pushConnectionHistory(s.host, s.port)
            }
            // Without stored consent, networking stays disabled until acceptPrivacyPolicy runs.
            if (accepted) {
                enableNetworkingAfterPrivacyConsent()
            }
        }

        // A second, live path: every debounced editor snapshot is sent with sendText while
        // connected, separately from the commit path.
        viewModelScope.launch {
            textBufferDebounced()
                .collect { content ->
                if (!ensureNetworkingAllowed()) return@collect
                val connected = (state.value as? ConnectionState.Connected)
                if (connected?.host != null) {
                    client.sendText(content)
                }
            }
        }
    }

    private var pendingCommitJob: Job? = null

    /**
     * Also the state the editor returns to after every commit, backspace-on-empty or newline.
     */
    private fun blankField() = TextFieldValue(PAD, selection = TextRange(1))
    /**
     * Removes every occurrence of the padding, not only the leading one.
     */
    private fun String.stripPad(): String = this.replace(PAD, "")

    /** Accept the data-safety disclosure and enable networking. */
    fun acceptPrivacyPolicy() {
        viewModelScope.launch {
            app.settingsRepository.setPrivacyAccepted(true)
            _privacyAccepted.value = true
            enableNetworkingAfterPrivacyConsent()
        }
    }

    /**
     * Revoke consent: stop connection + background work and clear [net.welrabex.ariken.voice2text.data.SettingsRepository]
     * so nothing sensitive remains in local storage.
     */
    fun revokePrivacyConsent() {
        // Discovery and pending commits are cancelled before the disconnect, and the flag is
        // cleared, so no later guard lets work restart. runCatching keeps an unregister failure
        // from stopping the data wipe that follows.
        viewModelScope.launch {
            cancelBackgroundDiscovery()
            cancelPendingCommit()
            client.disconnect()
            networkingEnabled = false

            networkCallback?.let { cb ->
                runCatching { connectivityManager.unregisterNetworkCallback(cb) }
            }
            networkCallback = null

            app.settingsRepository.clearAllUserData()

            _hostDraft.value = ""
            _portDraft.value = ConnectionSettings.DEFAULT_PORT.toString()
            _discoveryState.value = DiscoveryState.Idle
            _privacyAccepted.value = false

            // Runs last, so the service sees the cleared settings and the disconnected client.
            ConnectionService.sync(app)
        }
    }

    private fun enableNetworkingAfterPrivacyConsent() {
        // Makes repeated calls harmless, whether they come from init and acceptPrivacyPolicy or
        // from several consent events.
        if (networkingEnabled) return
        networkingEnabled = true

        registerNetworkListener()
        // Launched at most once per view model. Every settings emission refreshes _pressEnter and
        // re-syncs the connection service.
        if (settingsSyncJob == null) {
            settingsSyncJob = viewModelScope.launch {
                app.settingsRepository.settings.collect { settings ->
                    _pressEnter.value = settings.pressEnterOnCommit
                    ConnectionService.sync(app)
                }
            }
        }

        viewModelScope.launch {
            if (client.state.value is ConnectionState.Connected) return@launch
            // A half-open connect or reconnect is dropped so discovery chooses the target from a
            // clean state.
            if (client.state.value is ConnectionState.Connecting ||
                client.state.value is ConnectionState.Reconnecting
            ) {
                disconnectStaleConnection()
            }
            val s = app.settingsRepository.settings.first()
            val history = app.settingsRepository.connectionHistory.first()
            // The saved pair comes first among the candidates and the saved port is used for the
            // scan.
            startDiscovery(buildHistoryCandidates(s.host, s.port, history), s.port)
        }
    }

    /**
     * The single gate that every network-touching entry point checks.
     */
    private fun ensureNetworkingAllowed(): Boolean = networkingEnabled

    fun setFloatingIconEnabled(enabled: Boolean) {
        viewModelScope.launch {
            app.settingsRepository.update { it.copy(floatingIconEnabled = enabled) }
        }
    }

    fun setFloatingIconAlphaPercent(percent: Int) {
        viewModelScope.launch {
            app.settingsRepository.update { it.copy(floatingIconAlphaPercent = percent) }
        }
    }

    /**
     * Example: typing "he" then "hel" within 50 ms emits only "hel". "hello " followed by "hello"
     * maps to "hello" both times and is emitted once.
     */
    private fun textBufferDebounced(): Flow<String> = _textState
        .map { it.text.stripPad().trimEnd() }
        .debounce(THROTTLE_MS)
        .distinctUntilChanged()

    fun setHostDraft(value: String) { _hostDraft.value = value.trim() }

    /**
     * Example: "80 80a" becomes "8080", and a pasted "1234567" becomes "12345".
     */
    fun setPortDraft(value: String) {
        // 只保留数字（允许粘贴）
        _portDraft.value = value.filter { it.isDigit() }.take(5)
    }

    fun clearHostDraft() { _hostDraft.value = "" }

    /** Fill host/port from connection history, without connecting immediately. */
    fun applyHistoryEntry(entry: ConnectionHistoryEntry) {
        // Stops a background discovery that could otherwise auto-connect somewhere else after the
        // user picked an entry.
        cancelBackgroundDiscovery()
        _hostDraft.value = entry.host
        _portDraft.value = entry.port.toString()
    }

    fun connect() {
        if (!ensureNetworkingAllowed()) return
        val host = _hostDraft.value
        // An empty draft, a non-numeric draft or an out-of-range port makes this return silently,
        // with no error state.
        val port = _portDraft.value.toIntOrNull() ?: return
        if (host.isBlank() || port !in MIN_PORT..MAX_PORT) return
        cancelBackgroundDiscovery()
        connectInternal(host, port)
    }

    fun disconnect() {
        disconnectStaleConnection()
    }

    private fun disconnectStaleConnection() {
        // The disconnect happens immediately, while the service sync runs later in a coroutine.
        client.disconnect()
        viewModelScope.launch { ConnectionService.sync(app) }
    }

    private fun connectInternal(host: String, port: Int) {
        // Settings and history are saved in the background, while the service start and the
        // connect happen at once without waiting for storage.
        viewModelScope.launch {
            app.settingsRepository.update { it.copy(host = host, port = port) }
            app.settingsRepository.pushConnectionHistory(host, port)
        }
        ConnectionService.start(app)
        client.connect(host, port)
    }

    /**
     * Also resets the discovery state to Idle, so the UI stops showing scanning or results.
     */
    private fun cancelBackgroundDiscovery() {
        discoveryJob?.cancel()
        discoveryJob = null
        networkRescanJob?.cancel()
        networkRescanJob = null
        _discoveryState.value = DiscoveryState.Idle
    }

    private fun shouldSkipDiscoveryAutoConnect(host: String, port: Int): Boolean {
        // Returns true only when connected to exactly this host and port. Connecting or
        // Reconnecting to the same target does not skip.
        val connected = state.value as? ConnectionState.Connected ?: return false
        return connected.host == host && connected.port == port
    }

    /** Discovery must not interrupt an already-established connection to the same host. */
    private fun discoveryAutoConnect(host: String, port: Int) {
        if (shouldSkipDiscoveryAutoConnect(host, port)) return
        connectInternal(host, port)
    }

    private fun buildHistoryCandidates(
        savedHost: String,
        savedPort: Int,
        history: List<ConnectionHistoryEntry>,
    ): List<ConnectionHistoryEntry> = buildList {
        if (savedHost.isNotBlank() && savedPort in MIN_PORT..MAX_PORT) {
            add(ConnectionHistoryEntry(savedHost, savedPort))
        }
        addAll(history)
    }.distinct()

    private fun startHistoryAwareDiscovery() {
        val s = settings.value
        val history = connectionHistory.value
        // Example: an empty draft gives null, so the saved port is used. A valid draft port
        // overrides it for the scan only.
        val port = _portDraft.value.toIntOrNull()?.takeIf { it in MIN_PORT..MAX_PORT } ?: s.port
        startDiscovery(buildHistoryCandidates(s.host, s.port, history), port)
    }

    /**
     * Called when the app comes to the foreground. Starts history-aware discovery unless a
     * connection is established or in progress, or a discovery is already running.
     */
    fun onAppForegrounded() {
        if (!ensureNetworkingAllowed()) return
        val current = state.value
        if (current is ConnectionState.Connected
            || current is ConnectionState.Connecting
            || current is ConnectionState.Reconnecting
        ) return
        if (discoveryJob?.isActive == true) return
        startHistoryAwareDiscovery()
    }

    private fun startDiscovery(historyCandidates: List<ConnectionHistoryEntry>, scanPort: Int) {
        if (!ensureNetworkingAllowed()) return
        discoveryJob?.cancel()
        // Runs in two phases: a bounded probe of known addresses, then a full scan. Cancelling the
        // job stops either phase.
        discoveryJob = viewModelScope.launch {
            val discovery = Voice2TextDiscovery(app)

            // Phase 1: Verify history addresses first; show waiting state
            if (historyCandidates.isNotEmpty()) {
                // Only the first candidate's host is shown while all candidates are probed.
                _discoveryState.value = DiscoveryState.VerifyingSaved(historyCandidates.first().host)
                // Capped at 4000 ms. Both a timeout and a null result fall through to the full
                // scan.
                val verifyResult = withTimeoutOrNull(4000L) {
                    discovery.discoverByAnyProof(historyCandidates, scanPort)
                }
                if (verifyResult != null) {
                    // The connect starts before Found is published, and the method returns so the
                    // full scan is skipped.
                    discoveryAutoConnect(verifyResult.host, verifyResult.port)
                    _discoveryState.value = DiscoveryState.Found(listOf(verifyResult))
                    return@launch
                }
            }

            // Phase 2: Full scan
            _discoveryState.value = DiscoveryState.Scanning
            // The full scan still receives the history candidates and runs with a 3500 ms timeout.
            val results = discovery.discover(
                timeoutMs = 3500,
                port = scanPort,
                historyCandidates = historyCandidates,
            )
            if (results.isEmpty()) {
                _discoveryState.value = DiscoveryState.NoneFound
            } else {
                _discoveryState.value = DiscoveryState.Found(results)
                // Only the first result is auto-connected. The rest stay in Found for
                // chooseDiscovered.
                discoveryAutoConnect(results.first().host, results.first().port)
            }
        }
    }

    /**
     * A user choice: it goes through connectInternal directly, so it reconnects even to the
     * current target.
     */
    fun chooseDiscovered(found: Voice2TextDiscovery.Found) {
        if (!ensureNetworkingAllowed()) return
        cancelBackgroundDiscovery()
        _hostDraft.value = found.host
        _portDraft.value = found.port.toString()
        connectInternal(found.host, found.port)
    }

    fun rescan() {
        if (!ensureNetworkingAllowed()) return
        cancelBackgroundDiscovery()
        // Disconnects before scanning. The empty candidate list skips the saved-address phase
        // entirely.
        disconnectStaleConnection()
        // Falls back to DEFAULT_PORT when the draft is empty or not a number.
        val port = _portDraft.value.toIntOrNull() ?: ConnectionSettings.DEFAULT_PORT
        startDiscovery(emptyList(), port)
    }

    /**
     * Re-scan the LAN whenever the device's default network changes, so a changed server IP is
     * found. Does nothing when already connected.
     */
    private fun registerNetworkListener() {
        if (networkCallback != null) return
        // All three callbacks funnel into scheduleNetworkRescan, whose delay merges them into one
        // rescan.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = scheduleNetworkRescan()

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = scheduleNetworkRescan()

            override fun onLost(network: Network) {
                scheduleNetworkRescan()
            }
        }
        networkCallback = cb
        connectivityManager.registerDefaultNetworkCallback(cb)
    }

    private fun scheduleNetworkRescan() {
        if (!ensureNetworkingAllowed()) return
        // Checked again after the delay, because the state can change while the delay runs.
        if (state.value is ConnectionState.Connected) return
        // Replacing the job restarts the delay, so only the last callback in a burst triggers a
        // rescan.
        networkRescanJob?.cancel()
        networkRescanJob = viewModelScope.launch {
            delay(NETWORK_RESCAN_DEBOUNCE_MS) // coalesce a burst of callbacks (e.g. onLost + onAvailable)
            val current = state.value
            // Reconnecting is not excluded here, so a reconnect still in progress is dropped by
            // the disconnect below.
            if (current is ConnectionState.Connected || current is ConnectionState.Connecting) return@launch
            // Network changed: drop the current socket, then run history-aware discovery on the new network.
            discoveryJob?.cancel()
            disconnectStaleConnection()
            startHistoryAwareDiscovery()
        }
    }

    /**
     * Unregisters the network callback and stops timers. The client connection is left as it is.
     */
    override fun onCleared() {
        cancelPendingCommit()
        networkRescanJob?.cancel()
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = null
        super.onCleared()
    }

    fun onTextChanged(newValue: TextFieldValue) {
        val old = _textState.value
        val oldText = old.text
        val newText = newValue.text

        // Marks the moment an IME composition ends, which the scheduling rule below uses.
        val compositionJustClosed = old.composition != null && newValue.composition == null

        // 1) backspace on empty editor (sentinel padding deleted)
        if (oldText == PAD && newText.isEmpty()) {
            cancelPendingCommit()
            val connected = state.value is ConnectionState.Connected
            // The backspace goes to the remote side only while connected. The field is re-padded
            // either way so the next backspace is detected too.
            if (connected) client.sendKey("backspace")
            _textState.value = blankField()
            return
        }

        // 2) Enter: IME often inserts "\n" in content (not KEYCODE_ENTER) — do not rely on onKeyEvent.
        if (newText.contains('\n')) {
            cancelPendingCommit()
            val connected = state.value is ConnectionState.Connected
            // Example: a padded "hi\n" gives content "hi", which is committed. The newline itself
            // is not sent as a key.
            val content = newText.replace("\n", "").stripPad()
            val newlineCount = newText.count { it == '\n' }

            if (content.isNotBlank()) {
                flushCommit(content, clearField = true)
                return
            }

            if (connected) {
                // Example: two newlines on an otherwise blank field send two "enter" keys.
                repeat(newlineCount) { client.sendKey("enter") }
                _textState.value = blankField()
                return
            }

            _textState.value = blankField()
            return
        }

        // Stored before the checks below, so the field shows the text even when nothing is sent.
        _textState.value = newValue

        // 3) otherwise keep the new value and debounce the commit
        val content = newValue.text.stripPad()
        if (content.isBlank()) {
            cancelPendingCommit()
            return
        }

        val connected = state.value is ConnectionState.Connected
        // When disconnected, no timer is started and the text stays in the field.
        if (!connected) return

        // 仅在“组合结束”或已有待提交任务时重新排程，减少高频打断。
        val shouldSchedule = compositionJustClosed || pendingCommitJob != null
        // Plain typing without composition starts no timer. Once a timer exists, each change
        // restarts its 600 ms wait.
        if (shouldSchedule) scheduleDebouncedCommit()
    }

    fun commit() {
        cancelPendingCommit()
        val content = _textState.value.text.stripPad()
        flushCommit(content, clearField = true)
    }

    /**
     * Resets the field and calls client.clear whether or not a connection exists.
     */
    fun clear() {
        cancelPendingCommit()
        _textState.value = blankField()
        client.clear()
    }

    // ---- 提交编排 ----

    private fun scheduleDebouncedCommit() {
        pendingCommitJob?.cancel()
        pendingCommitJob = viewModelScope.launch {
            delay(COMMIT_DEBOUNCE_MS)
            // Reads the field when the timer fires, not when it was scheduled, so edits made
            // during the wait are included.
            val content = _textState.value.text.stripPad()
            flushCommit(content, clearField = true)
            pendingCommitJob = null
        }
    }

    private fun cancelPendingCommit() {
        pendingCommitJob?.cancel()
        pendingCommitJob = null
    }

    private fun flushCommit(content: String, clearField: Boolean) {
        if (content.isBlank()) {
            if (clearField) _textState.value = blankField()
            return
        }

        val now = SystemClock.elapsedRealtime()
        // Example: "hi" committed at 1000 ms and again at 2000 ms is a duplicate, since 1000 <
        // 1500. It is not sent, and the stamp moves to 2000, so a third "hi" at 3000 ms is dropped
        // as well.
        val isDuplicate = content == lastCommittedContent && (now - lastCommittedAtMs) < COMMIT_DEDUP_WINDOW_MS
        val connected = state.value is ConnectionState.Connected
        // When disconnected, nothing is sent and nothing is recorded, but the field is still
        // cleared below.
        if (!isDuplicate && connected) {
            client.sendText(content)
            // The text is sent before the commit, which carries the cached press-Enter choice.
            client.commit(_pressEnter.value)
            lastCommittedContent = content
            lastCommittedAtMs = now
        } else if (isDuplicate) {
            lastCommittedAtMs = now
        }

        if (clearField) _textState.value = blankField()
    }

    companion object {
        private const val PAD = "\u200b"
        /**
         * The idle time after the last change before a scheduled commit fires.
         */
        private const val COMMIT_DEBOUNCE_MS = 600L
        /**
         * The debounce for the live sendText stream, kept much shorter than the commit delay.
         */
        private const val THROTTLE_MS = 50L

        private const val COMMIT_DEDUP_WINDOW_MS = 1500L
        /** Coalesce a burst of connectivity callbacks (onLost + onAvailable) into one re-scan. */
        private const val NETWORK_RESCAN_DEBOUNCE_MS = 400L

        fun factoryFor(app: Voice2TextApp): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Ignores modelClass and always builds this type, so the cast succeeds only
                    // when this view model is requested.
                    return Voice2TextViewModel(app) as T
                }
            }
    }
}
