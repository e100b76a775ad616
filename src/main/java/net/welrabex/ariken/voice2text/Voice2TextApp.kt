/*
 * Holds app-wide objects that are each created lazily on first access: a shared coroutine scope,
 * the settings repository, and the connection client, which runs on that scope. At process start,
 * it registers the notification channel used for connection notifications.
 */
package net.welrabex.ariken.voice2text

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import net.welrabex.ariken.voice2text.data.SettingsRepository
import net.welrabex.ariken.voice2text.net.Voice2TextClient

class Voice2TextApp : Application() {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings. Nothing here cancels
     * this scope, so it lasts as long as the process.
     */
    val appScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    val settingsRepository by lazy {
        SettingsRepository(this)
    }

    val connectionClient by lazy {
        Voice2TextClient(appScope)
    }

    override fun onCreate() {
        super.onCreate()
        createConnectionNotificationChannel()
    }

    /** 连接通知所用的通知通道（低优先级，不显示角标）。 */
    private fun createConnectionNotificationChannel() {
        // If the manager is unavailable, no channel is registered and startup continues.
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Registering an existing channel ID again only updates its name and description, so
        // running this on every process start is harmless.
        val channel = NotificationChannel(
            "voice2text.connection",
            getString(R.string.notification_channel_connection_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.notification_channel_connection_description)
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }
}
