package net.welrabex.ariken.voice2text.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.json.Json

private val Context.dataStore by preferencesDataStore(name = "voice2text_settings")

/**
 * Ignoring unknown keys lets entries with extra fields still decode.
 */
private val historyJson = Json { ignoreUnknownKeys = true }

private fun decodeHistory(raw: String?): List<ConnectionHistoryEntry> {
    if (raw.isNullOrBlank()) return emptyList()
    // Malformed JSON yields an empty history instead of throwing.
    return runCatching { historyJson.decodeFromString<List<ConnectionHistoryEntry>>(raw) }
        .getOrDefault(emptyList())
}
