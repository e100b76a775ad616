/*
 * Drives the connect flow end to end against a local StandIn that exposes a port and is closed
 * afterwards. The first launch stores consent through the dialog and rejects invalid input. It
 * then connects and disconnects, which leaves a history entry. A second launch checks that tapping
 * that entry overwrites edited host and port fields. A separate test checks that refusing consent
 * finishes the activity.
 */
package net.welrabex.ariken.voice2text

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.welrabex.ariken.voice2text.net.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ConnectScreenTest : AppTest() {
    @Test fun consentThenConnectByHandThenHistory() {
        val standIn = StandIn()
        // No saved() call, so the app starts with no consent and the dialog must appear.
        launch().use {
            until { shows(text(R.string.privacy_consent_title)) }
            click(text(R.string.privacy_consent_agree))
            until { !shows(text(R.string.privacy_consent_title)) }

            // A blank host or a port outside 1024..65535 connects nothing.
            connectByHand("", standIn.port)
            connectByHand("127.0.0.1", 80)
            // Always true, so this only idles the main looper once, letting any pending work run
            // before the checks that nothing happened.
            until { true }
            assertEquals(ConnectionState.Disconnected, app.connectionClient.state.value)
            // Also checks that no service start was requested for the rejected input.
            assertNull(shadowOf(app).nextStartedService)

            connectByHand("127.0.0.1", standIn.port)
            until { shows(text(R.string.status_connected_to, "127.0.0.1", standIn.port)) }
            click(text(R.string.input_disconnect))
            until { shows(text(R.string.connect_button)) }
        }
        // Closed before the relaunch, so discovery finds nothing and the address can come only
        // from history.
        standIn.close()

        launch().use {
            val entry = "127.0.0.1:${standIn.port}"
            until { shows(text(R.string.discovery_none_found)) && shows(entry) }
            val host = text(R.string.connect_host_label)
            val port = text(R.string.connect_port_label)
            // Clears the host and changes the port first, so tapping the entry must overwrite both
            // fields.
            compose.onNodeWithContentDescription(text(R.string.connect_host_clear)).performClick()
            compose.onNodeWithText(port).performTextReplacement("5000")
            assertEquals("", fieldText(host))
            click(entry)
            assertEquals("127.0.0.1", fieldText(host))
            assertEquals("${standIn.port}", fieldText(port))
        }
    }

    @Test fun disagreeLeavesTheApp() {
        val scenario = launch()
        until { shows(text(R.string.privacy_consent_title)) }
        click(text(R.string.privacy_consent_disagree))
        var finishing = false
        // Read through onActivity so isFinishing is checked on the main thread.
        scenario.onActivity { finishing = it.isFinishing }
        assertTrue(finishing)
    }
}
