/*
 * Keeps settings, connection history and privacy consent in one Preferences DataStore file and
 * exposes each of them as a Flow. Each Flow recomputes whenever any key in the file changes, not
 * just its own. Missing keys fall back to the ConnectionSettings defaults, and the floating-icon
 * alpha is clamped to 5..100 both on read and on write. History is kept as a single JSON string
 * that is decoded leniently and rewritten inside an edit. The suspend writers return only after
 * DataStore has committed the edit.
 */
package net.welrabex.ariken.voice2text.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import net.welrabex.ariken.voice2text.data.ConnectionSettings.Companion.MAX_FLOAT_ALPHA_PERCENT
import net.welrabex.ariken.voice2text.data.ConnectionSettings.Companion.MAX_PORT
import net.welrabex.ariken.voice2text.data.ConnectionSettings.Companion.MIN_FLOAT_ALPHA_PERCENT
import net.welrabex.ariken.voice2text.data.ConnectionSettings.Companion.MIN_PORT
import net.welrabex.ariken.voice2text.data.ConnectionSettings.Companion.UNSET_FLOAT_ICON_POS

/**
 * The delegate provides a single DataStore for this file name within the process. All reads and
 * writes go through this property instead of opening the file twice.
 */
private val Context.dataStore by preferencesDataStore(name = "voice2text_settings")

/**
 * Unknown keys are ignored, so stored entries that carry extra fields still decode.
 */
private val historyJson = Json { ignoreUnknownKeys = true }

private fun String?.decodeHistory(): List<ConnectionHistoryEntry> {
    // Null, blank and malformed JSON all produce an empty list instead of an exception, so an
    // unreadable history is replaced on the next push.
    if (isNullOrBlank()) return emptyList()
    return runCatching { historyJson.decodeFromString<List<ConnectionHistoryEntry>>(this) }
        .getOrDefault(emptyList())
}

/**
 * DataStore-backed persistence for [ConnectionSettings], the connection history and the
 * privacy consent flag.
 *
 * [update] performs a read-modify-write of the connection settings inside a single
 * DataStore edit transaction.
 */
class SettingsRepository(private val context: Context) {

    /**
     * Missing keys map to defaults and the stored alpha is clamped. For example, a stored alpha of
     * 0 is emitted as 5, and an absent host as an empty string.
     */
    val settings: Flow<ConnectionSettings> = context.dataStore.data.map { prefs ->
        ConnectionSettings(
            host = prefs[KEY_HOST] ?: "",
            port = prefs[KEY_PORT] ?: ConnectionSettings.DEFAULT_PORT,
            pressEnterOnCommit = prefs[KEY_PRESS_ENTER] ?: true,
            autoReconnect = prefs[KEY_AUTO_RECONNECT] ?: true,
            floatingIconEnabled = prefs[KEY_FLOAT_ENABLED] ?: false,
            floatingIconAlphaPercent = (prefs[KEY_FLOAT_ALPHA] ?: 100)
                .coerceIn(MIN_FLOAT_ALPHA_PERCENT, MAX_FLOAT_ALPHA_PERCENT),
            floatingIconX = prefs[KEY_FLOAT_X] ?: UNSET_FLOAT_ICON_POS,
            floatingIconY = prefs[KEY_FLOAT_Y] ?: UNSET_FLOAT_ICON_POS,
        )
    }

    val connectionHistory: Flow<List<ConnectionHistoryEntry>> = context.dataStore.data.map { prefs ->
        prefs[KEY_CONNECTION_HISTORY].decodeHistory()
    }

    val privacyAccepted: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[KEY_PRIVACY_ACCEPTED] ?: false
    }

    suspend fun setPrivacyAccepted(accepted: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_PRIVACY_ACCEPTED] = accepted
        }
    }

    /**
     * Removes every key, including history and consent. Afterwards, settings emits all defaults
     * and privacyAccepted emits false.
     */
    suspend fun clearAllUserData() {
        context.dataStore.edit { prefs -> prefs.clear() }
    }

    suspend fun pushConnectionHistory(host: String, port: Int) {
        val cleanHost = host.trim()
        // Invalid input returns silently. The host is trimmed first, so " pc " and "pc" count as
        // the same entry.
        if (cleanHost.isBlank() || port !in MIN_PORT..MAX_PORT) return
        // The history is read and written inside one edit, so concurrent pushes run one after
        // another and neither loses the other's entry.
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_CONNECTION_HISTORY].decodeHistory()
            // Newest entry first, without duplicates, keeping at most five entries.
            val next = listOf(ConnectionHistoryEntry(cleanHost, port)) +
                current.filterNot { it.host == cleanHost && it.port == port }
            // For example, pushing c:3 onto [a:1, b:2, c:3, d:4, e:5] gives [c:3, a:1, b:2, d:4,
            // e:5], while pushing a new f:6 drops e:5.
            prefs[KEY_CONNECTION_HISTORY] = historyJson.encodeToString(
                ListSerializer(ConnectionHistoryEntry.serializer()),
                next.take(ConnectionHistoryEntry.MAX_CONNECTION_HISTORY),
            )
        }
    }

    /**
     * transform runs inside the edit transaction. If it throws, the exception propagates and
     * nothing is written.
     */
    suspend fun update(transform: (ConnectionSettings) -> ConnectionSettings) {
        // The current value is rebuilt from prefs instead of being taken from settings, so the
        // read and the write share one transaction. These defaults must stay in step with those in
        // settings.
        context.dataStore.edit { prefs ->
            val current = ConnectionSettings(
                host = prefs[KEY_HOST] ?: "",
                port = prefs[KEY_PORT] ?: ConnectionSettings.DEFAULT_PORT,
                pressEnterOnCommit = prefs[KEY_PRESS_ENTER] ?: true,
                autoReconnect = prefs[KEY_AUTO_RECONNECT] ?: true,
                floatingIconEnabled = prefs[KEY_FLOAT_ENABLED] ?: false,
                floatingIconAlphaPercent = (prefs[KEY_FLOAT_ALPHA] ?: 100)
                    .coerceIn(MIN_FLOAT_ALPHA_PERCENT, MAX_FLOAT_ALPHA_PERCENT),
                floatingIconX = prefs[KEY_FLOAT_X] ?: UNSET_FLOAT_ICON_POS,
                floatingIconY = prefs[KEY_FLOAT_Y] ?: UNSET_FLOAT_ICON_POS,
            )
            val next = transform(current)
            // Every field is written back, so values that were only defaults become stored values.
            // Host and port are saved as given, without an isValid check.
            prefs[KEY_HOST] = next.host
            prefs[KEY_PORT] = next.port
            prefs[KEY_PRESS_ENTER] = next.pressEnterOnCommit
            prefs[KEY_AUTO_RECONNECT] = next.autoReconnect
            prefs[KEY_FLOAT_ENABLED] = next.floatingIconEnabled
            // Clamped again here because transform may return any value; for example, 150 is saved
            // as 100.
            prefs[KEY_FLOAT_ALPHA] =
                next.floatingIconAlphaPercent.coerceIn(MIN_FLOAT_ALPHA_PERCENT, MAX_FLOAT_ALPHA_PERCENT)
            prefs[KEY_FLOAT_X] = next.floatingIconX
            prefs[KEY_FLOAT_Y] = next.floatingIconY
        }
    }

    /**
     * These strings are the names stored on disk, so renaming one leaves values saved under the
     * old name unread.
     */
    companion object {
        private val KEY_HOST = stringPreferencesKey("host")
        private val KEY_PORT = intPreferencesKey("port")
        private val KEY_PRESS_ENTER = booleanPreferencesKey("press_enter")
        private val KEY_AUTO_RECONNECT = booleanPreferencesKey("auto_reconnect")
        private val KEY_FLOAT_ENABLED = booleanPreferencesKey("float_icon_enabled")
        private val KEY_FLOAT_ALPHA = intPreferencesKey("float_icon_alpha_pct")
        private val KEY_FLOAT_X = intPreferencesKey("float_icon_x")
        private val KEY_FLOAT_Y = intPreferencesKey("float_icon_y")
        private val KEY_CONNECTION_HISTORY = stringPreferencesKey("connection_history_json")
        private val KEY_PRIVACY_ACCEPTED = booleanPreferencesKey("privacy_accepted")
    }
}
