package net.welrabex.ariken.voice2text

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class InputScreenTest : AppTest() {
    @Test fun typingReachesTheDesktop() {
        saved()
        StandIn().use { standIn ->
            launch().use {
                connectByHand("127.0.0.1", standIn.port)
                val connected = text(R.string.status_connected_to, "127.0.0.1", standIn.port)
                until { shows(connected) }
                val field = compose.onNode(hasSetTextAction())

                field.performTextInput("hello world")
                field.performTextInput("\n")
                // window is JSON-quoted, so the typed newline appears escaped as backslash-n
                // inside the quotes.
                until { standIn.window == "\"hello world\\n\"" }
                // After sending, the field is expected to hold exactly one zero-width space,
                // U+200B, rather than be empty.
                assertEquals("\u200b", fieldText())
                // Backspace on the empty field removes one character on the desktop.
                field.performKeyInput { pressKey(Key.Backspace) }
                until { standIn.window == "\"hello world\"" }

                field.performTextInput("draft")
                click(text(R.string.input_clear))
                until { standIn.lines.any { it.startsWith("clear:") } }
                assertEquals("\u200b", fieldText())

                // A stopped desktop misses the heartbeat: the app says so and reconnects.
                standIn.pause()
                until(25_000) { shows(text(R.string.status_reconnecting, 1)) }
                assertTrue(ShadowToast.showedToast("心跳超时"))
                standIn.resume()
                until(10_000) { shows(connected) }

                click(text(R.string.input_disconnect))
                until { shows(text(R.string.connect_button)) && standIn.lines.count { it.startsWith("closed") } == 2 }
            }
        }
    }

    @Test fun desktopErrorAndByeReachTheUser() {
        saved()
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { desktop ->
            launch().use {
                connectByHand("127.0.0.1", desktop.localPort)
                desktop.accept().use { peer ->
                    val out = peer.getOutputStream().writer()
                    // Welcome and error go out in one write; the app must split them by line and
                    // show the error as code, a colon, then the message.
                    out.write("{\"type\":\"welcome\",\"server\":\"Voice2Text\"}\n{\"type\":\"error\",\"code\":\"busy\",\"message\":\"no window\"}\n")
                    out.flush()
                    until { ShadowToast.getTextOfLatestToast() == "busy: no window" }
                    out.write("{\"type\":\"bye\",\"reason\":\"quit\"}\n")
                    out.flush()
                    until { ShadowToast.getTextOfLatestToast() == "服务器已断开：quit" }
                }
            }
        }
    }
}
