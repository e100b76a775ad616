/*
 * Checks the JSON line format ProtocolMessages builds and how it parses the lines the desktop
 * sends.
 */
package net.welrabex.ariken.voice2text.net

import net.welrabex.ariken.voice2text.net.ProtocolMessages.Incoming
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProtocolMessagesTest {
    @Test fun outgoingLinesAreTheWireFormat() {
        assertEquals("""{"type":"commit","press_enter":true}""", ProtocolMessages.commit(true))
        assertEquals("""{"type":"key","name":"backspace"}""", ProtocolMessages.key("backspace"))
        // Non-ASCII text stays as it is, and only the quotes are escaped.
        assertEquals("""{"type":"text","content":"你好 \"x\""}""", ProtocolMessages.text("你好 \"x\""))
    }

    @Test fun incomingLinesParseOrAreRejected() {
        assertNull(ProtocolMessages.parseIncoming("not json"))
        // A JSON array, or a type that is not a string, is rejected just like invalid JSON.
        assertNull(ProtocolMessages.parseIncoming("""["welcome"]"""))
        assertNull(ProtocolMessages.parseIncoming("""{"type":5}"""))
        assertEquals(Incoming.Unknown("shout"), ProtocolMessages.parseIncoming("""{"type":"shout"}"""))
        // The string protocol "3" parses to 3, the extra key is ignored and the missing field
        // defaults to an empty string.
        assertEquals(
            Incoming.Welcome("Voice2Text", "", 3),
            ProtocolMessages.parseIncoming("""{"type":"welcome","server":"Voice2Text","protocol":"3","extra":1}"""),
        )
        assertEquals(Incoming.Pong(42), ProtocolMessages.parseIncoming("""{"type":"pong","ts":42}"""))
        // A numeric code yields an empty code rather than the number.
        assertEquals(Incoming.Error("", "m"), ProtocolMessages.parseIncoming("""{"type":"error","code":7,"message":"m"}"""))
    }
}
