/*
 * Checks how the connect screen finds desktops. A saved host is reached and stays listed for
 * picking, and a rescan skips saved hosts. Nothing is networked before consent. An unreachable
 * saved host ends at the none-found state until the activity resumes again. The last test calls
 * Voice2TextDiscovery directly to check which addresses it would probe on the active network.
 */
package net.welrabex.ariken.voice2text

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import net.welrabex.ariken.voice2text.net.Voice2TextDiscovery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DiscoveryTest : AppTest() {
    @Test fun savedHostIsVerifiedAndConnectedThenPickedThenRescanned() {
        StandIn().use { standIn ->
            saved("127.0.0.1", standIn.port)
            launch().use {
                val connected = text(R.string.status_connected_to, "127.0.0.1", standIn.port)
                until { shows(connected) }
                click(text(R.string.input_disconnect))
                // The verified server stays listed to pick; picking it connects.
                until { shows(text(R.string.discovery_pick)) }
                click("127.0.0.1:${standIn.port}")
                until { shows(connected) }
                click(text(R.string.input_disconnect))
                // Rescan leaves the saved hosts out and scans the (here empty) network.
                until { shows(text(R.string.discovery_rescan)) }
                click(text(R.string.discovery_rescan))
                until { shows(text(R.string.discovery_none_found)) }
                assertEquals(3, standIn.lines.count { it.startsWith("connected") })
            }
        }
    }

    @Test fun nothingListeningEndsAtNoneFoundAndComingBackLooksAgain() {
        // Binds and at once releases an ephemeral port, leaving a port number with nothing
        // listening until StandIn(port) takes it below.
        val port = ServerSocket(0).use { it.localPort }
        saved("127.0.0.1", port)
        launch().use { scenario ->
            until { shows(text(R.string.discovery_none_found)) }
            StandIn(port).use {
                scenario.moveToState(Lifecycle.State.CREATED)
                scenario.moveToState(Lifecycle.State.RESUMED)
                until { shows(text(R.string.status_connected_to, "127.0.0.1", port)) }
            }
        }
    }

    @Test fun nothingNetworksBeforeConsent() {
        StandIn().use { standIn ->
            saved("127.0.0.1", standIn.port, consent = false)
            launch().use {
                until { shows(text(R.string.privacy_consent_title)) }
                Thread.sleep(1_000)
                until { true }
                assertFalse(standIn.lines.any { it.startsWith("connected") })
                click(text(R.string.privacy_consent_agree))
                until { shows(text(R.string.status_connected_to, "127.0.0.1", standIn.port)) }
            }
        }
    }

    @Test fun candidatesAreTheActiveNetworksSlash24() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val link = LinkProperties()
        listOf("192.168.5.20/24", "127.0.0.1/8", "fe80::1/64").forEach { link.addLinkAddress(LinkAddress(it)) }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, link)
        val candidates = Voice2TextDiscovery(app).enumerateCandidatesForActiveNetwork(app)
        assertEquals(253, candidates.size)
        assertEquals("192.168.5.1", candidates.first())
        assertEquals("192.168.5.254", candidates.last())
        assertFalse("192.168.5.20" in candidates)
    }
}
