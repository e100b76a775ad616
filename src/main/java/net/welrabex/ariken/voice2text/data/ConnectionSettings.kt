/*
 * An immutable snapshot of connection and floating-icon preferences, with defaults used when
 * nothing is stored.
 */
package net.welrabex.ariken.voice2text.data

data class ConnectionSettings(
    val host: String = "",
    val port: Int = DEFAULT_PORT,
    val pressEnterOnCommit: Boolean = true,
    val autoReconnect: Boolean = true,
    val floatingIconEnabled: Boolean = false,
    /** 0 完全透明 …… 100 完全不透明 */
    val floatingIconAlphaPercent: Int = 100,
    /** 悬浮球位置，[UNSET_FLOAT_ICON_POS] 表示未设置 */
    val floatingIconX: Int = UNSET_FLOAT_ICON_POS,
    val floatingIconY: Int = UNSET_FLOAT_ICON_POS,
) {
    /**
     * Both conditions must hold. For example, the default 47823 with a blank host is invalid, and
     * port 80 fails even when a host is set.
     */
    val isValid: Boolean
        get() = host.isNotBlank() && port in MIN_PORT..MAX_PORT

    companion object {
        const val DEFAULT_PORT = 47823
        const val MIN_PORT = 1024
        const val MAX_PORT = 65535
        const val MIN_FLOAT_ALPHA_PERCENT = 5
        const val MAX_FLOAT_ALPHA_PERCENT = 100
        const val UNSET_FLOAT_ICON_POS = -1
    }
}
