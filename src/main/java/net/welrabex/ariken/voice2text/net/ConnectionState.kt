/*
 * Closed set of connection states: every state except Disconnected carries host and port,
 * Reconnecting adds an attempt count and Failed a message.
 */
package net.welrabex.ariken.voice2text.net

sealed interface ConnectionState {
    data object Disconnected : ConnectionState
    data class Connecting(val host: String, val port: Int) : ConnectionState
    data class Connected(val host: String, val port: Int) : ConnectionState
    data class Reconnecting(val host: String, val port: Int, val attempt: Int) : ConnectionState
    data class Failed(val host: String, val port: Int, val message: String) : ConnectionState
}
