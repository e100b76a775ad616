package net.welrabex.ariken.voice2text

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.welrabex.ariken.voice2text.service.ConnectionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class ConnectionServiceTest : AppTest() {
    /**
     * Robolectric shadow of the notification manager, used to read whatever is currently posted
     * under id 1.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Yields null when the notification or its text extra is missing, so the equality checks fail
     * rather than throw.
     */
    private fun Notification?.text() = this?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun untilStopped(service: ServiceController<ConnectionService>) {
        var stop: Intent? = null
        // The elvis keeps the first stop intent found, so a later poll that returns null cannot
        // undo it.
        until { stop = stop ?: shadowOf(app).nextStoppedService; stop != null }
        assertEquals(ConnectionService::class.java.name, stop!!.component?.className)
        // Destroying the controller runs the service's teardown before the check that notification
        // 1 is gone.
        service.destroy()
        assertNull(notifications.getNotification(1))
    }

    @Test fun notificationFollowsTheConnectionAndDisconnectStopsIt() {
        StandIn().use { standIn ->
            saved("127.0.0.1", standIn.port)
            launch().use {
                until { shows(text(R.string.status_connected_to, "127.0.0.1", standIn.port)) }
                val service = startedService()
                // lastForegroundNotification still holds the connecting text given when the
                // service went foreground, while the later connected text shows only in the
                // manager's entry for id 1.
                assertEquals(text(R.string.notification_connecting), shadowOf(service.get()).lastForegroundNotification.text())
                assertEquals(text(R.string.notification_connected_to, "127.0.0.1", standIn.port), notifications.getNotification(1).text())
                val tap = shadowOf(notifications.getNotification(1).contentIntent).savedIntent
                assertEquals(MainActivity::class.java.name, tap.component?.className)

                standIn.pause()
                val reconnecting = text(R.string.notification_reconnecting, "127.0.0.1", standIn.port)
                until(25_000) { notifications.getNotification(1).text() == reconnecting }
                click(text(R.string.input_disconnect))
                untilStopped(service)
            }
        }
    }

    @Test fun revokingConsentStopsIt() {
        val standIn = StandIn()
        saved("127.0.0.1", standIn.port)
        launch().use {
            until { shows(text(R.string.status_connected_to, "127.0.0.1", standIn.port)) }
            val service = startedService()
            standIn.close()
            // The connection keeps retrying in the background behind the connect screen.
            until { shows(text(R.string.account_deletion_entry)) }
            click(text(R.string.account_deletion_entry))
            click(text(R.string.account_deletion_confirm))
            untilStopped(service)
        }
    }
}
