/*
 * A serializable host and port pair that makes up one connection-history record.
 */
package net.welrabex.ariken.voice2text.data

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionHistoryEntry(
    val host: String,
    val port: Int,
) {
    companion object {
        const val MAX_CONNECTION_HISTORY = 5
    }
}
