/*
 * A foreground service that keeps an ongoing notification in step with the connection client and
 * runs the floating icon. onCreate posts the notification at once and registers the HOME/recents
 * receiver. It then starts three coroutines on one main-thread scope: one rewrites the
 * notification on each client state, one creates or removes the overlay on each settings change,
 * and one polls every 500 ms to show or hide the overlay from LauncherForegroundMonitor. The
 * static sync decides from consent, client state and the floating icon setting whether the service
 * should run at all.
 */
package net.welrabex.ariken.voice2text.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.provider.Settings
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import net.welrabex.ariken.voice2text.MainActivity
import net.welrabex.ariken.voice2text.R
import net.welrabex.ariken.voice2text.Voice2TextApp
import net.welrabex.ariken.voice2text.data.ConnectionSettings
import net.welrabex.ariken.voice2text.net.ConnectionState

/**
 * Foreground service that keeps the connection alive in the background, with an ongoing
 * notification that follows the client's state, and runs the floating icon while it is enabled.
 */
class ConnectionService : Service() {
    /**
     * This is a getter, so the cast is checked on each access.
     */
    private val app get() = application as Voice2TextApp
    /**
     * SupervisorJob keeps one failing collector from cancelling the others. Main.immediate keeps
     * overlay and notification work on the main thread without re-dispatching when it is already
     * there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Both the receiver and the polling loop use this, so it must be set before either starts, as
     * onCreate does.
     */
    private lateinit var monitor: LauncherForegroundMonitor
    /**
     * Null whenever no overlay exists. It being non-null also adds the floating-icon sub-text to
     * the notification.
     */
    private var overlay: FloatingOverlayController? = null

    /** The system's close-system-dialogs broadcast names HOME and the recent-apps switch. */
    private val systemDialogsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without a reason extra, or with any other reason, is ignored.
            when (intent.getStringExtra("reason")) {
                "homekey" -> monitor.notifyHomePressed()
                "recentapps" -> monitor.notifyRecentsOpened()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Must come before registerReceiver and the polling loop, since both read monitor.
        monitor = LauncherForegroundMonitor(this)
        // Posted at once: the service is started right before the client connects.
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.notification_connecting)))
        ContextCompat.registerReceiver(
            this,
            systemDialogsReceiver,
            IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS),
            ContextCompat.RECEIVER_EXPORTED,
        )
        // The state flow emits its current value first, so the placeholder connecting text is
        // replaced as soon as collection starts.
        scope.launch { app.connectionClient.state.collect { updateNotification() } }
        scope.launch { app.settingsRepository.settings.collect { refreshOverlay(it) } }
        // A null overlay makes each pass a no-op. The loop ends at its next delay once the scope
        // is cancelled.
        scope.launch {
            while (true) {
                overlay?.setVisible(monitor.shouldShowOverlay())
                delay(OVERLAY_CHECK_MS)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start re-checks the overlay, e.g. after the overlay permission was granted.
        scope.launch { refreshOverlay(app.settingsRepository.settings.first()) }
        // START_STICKY lets the system recreate the service after it is killed. The restart runs
        // onCreate again and passes a null intent, which this method ignores.
        return START_STICKY
    }

    override fun onDestroy() {
        // The scope is cancelled before the overlay is removed, so neither the loop nor a
        // collector can touch or recreate it afterwards.
        scope.cancel()
        overlay?.remove()
        overlay = null
        unregisterReceiver(systemDialogsReceiver)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Reuses an existing controller and applies the new settings to it through ensure. A
     * controller is created only when the icon is enabled and overlay permission is granted;
     * otherwise it is removed. The notification is refreshed because its sub-text depends on the
     * overlay.
     */
    private fun refreshOverlay(settings: ConnectionSettings) {
        if (settings.floatingIconEnabled && Settings.canDrawOverlays(this)) {
            val controller = overlay ?: FloatingOverlayController(this) {
                // Tapping the icon opens MainActivity in a new task, which a Service context
                // requires, with EXTRA_OPEN_INPUT set.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(MainActivity.EXTRA_OPEN_INPUT, true)
                )
            }
            overlay = controller
            controller.ensure(settings)
        } else {
            overlay?.remove()
            overlay = null
        }
        updateNotification()
    }

    private fun updateNotification() {
        val text = when (val s = app.connectionClient.state.value) {
            is ConnectionState.Disconnected -> getString(R.string.notification_disconnected)
            is ConnectionState.Connecting -> getString(R.string.notification_connecting_to, s.host, s.port)
            is ConnectionState.Connected -> getString(R.string.notification_connected_to, s.host, s.port)
            is ConnectionState.Reconnecting -> getString(R.string.notification_reconnecting, s.host, s.port)
            is ConnectionState.Failed -> getString(R.string.notification_failed, s.host, s.port)
        }
        // Posts with the same id used by startForeground, so it replaces the ongoing notification
        // instead of adding a second one.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSubText(overlay?.let { getString(R.string.notification_floating_active) })
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            )
            .build()

    companion object {
        private const val CHANNEL_ID = "voice2text.connection"
        private const val NOTIFICATION_ID = 1
        private const val OVERLAY_CHECK_MS = 500L

        // startForegroundService requires the service to call startForeground soon after; onCreate
        // does this at once.
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ConnectionService::class.java))
        }

        /**
         * Runs the service while consent is given and the client is connected or trying to be,
         * or the floating icon is enabled; stops it otherwise.
         */
        suspend fun sync(context: Context) {
            // Example: with consent given, client Disconnected and the icon off, the service is
            // stopped. Without consent it is stopped even while connected.
            val app = context.applicationContext as Voice2TextApp
            val settings = app.settingsRepository.settings.first()
            val needed = app.settingsRepository.privacyAccepted.first() &&
                (app.connectionClient.state.value !is ConnectionState.Disconnected || settings.floatingIconEnabled)
            if (needed) start(context) else context.stopService(Intent(context, ConnectionService::class.java))
        }
    }
}
