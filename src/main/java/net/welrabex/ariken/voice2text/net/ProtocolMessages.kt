/*
 * Encodes outgoing protocol messages as JSON objects and decodes incoming lines into a typed
 * Incoming value. Each builder sets a "type" field, adds its payload fields and encodes the tree
 * with the shared json instance. parseIncoming reads the "type" string, picks a variant, and fills
 * its fields through lenient helpers that fall back to empty strings or numeric defaults instead
 * of failing.
 */
package net.welrabex.ariken.voice2text.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Builders and parser for the protocol messages. */
object ProtocolMessages {

    /**
     * Pretty printing stays off, so each encoded message is a single line of JSON.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    fun hello(client: String, version: String): String = buildJsonObject {
        put("type", JsonPrimitive("hello"))
        put("client", JsonPrimitive(client))
        put("version", JsonPrimitive(version))
    }.let { json.encodeToString(JsonObject.serializer(), it) }

    fun text(content: String): String = buildJsonObject {
        put("type", JsonPrimitive("text"))
        put("content", JsonPrimitive(content))
    }.let { json.encodeToString(JsonObject.serializer(), it) }

    /**
     * press_enter is written as a JSON boolean, e.g. {"type":"commit","press_enter":true}.
     */
    fun commit(pressEnter: Boolean): String = buildJsonObject {
        put("type", JsonPrimitive("commit"))
        put("press_enter", JsonPrimitive(pressEnter))
    }.let { json.encodeToString(JsonObject.serializer(), it) }

    fun clear(): String = buildJsonObject {
        put("type", JsonPrimitive("clear"))
    }.let { json.encodeToString(JsonObject.serializer(), it) }

    fun key(name: String): String = buildJsonObject {
        put("type", JsonPrimitive("key"))
        put("name", JsonPrimitive(name))
    }.let { json.encodeToString(JsonObject.serializer(), it) }

    /**
     * ts goes out as a JSON number; the ts of a Pong reply is read back through long().
     */
    fun ping(ts: Long): String = buildJsonObject {
        put("type", JsonPrimitive("ping"))
        put("ts", JsonPrimitive(ts))
    }.let { json.encodeToString(JsonObject.serializer(), it) }

    fun bye(): String = buildJsonObject {
        put("type", JsonPrimitive("bye"))
    }.let { json.encodeToString(JsonObject.serializer(), it) }

    /** Parsed incoming message types. Unknown types surface as [Unknown]. */
    sealed interface Incoming {
        data class Welcome(val server: String, val version: String, val protocol: Int) : Incoming
        data class Ack(val of: String) : Incoming
        data class Error(val code: String, val message: String) : Incoming
        data class Pong(val ts: Long) : Incoming
        data class Bye(val reason: String) : Incoming
        data class Unknown(val rawType: String) : Incoming
    }

    /** Parse one line into an [Incoming]. Returns null on malformed input or a missing string type. */
    fun parseIncoming(line: String): Incoming? {
        // A syntax error (caught by runCatching) and valid JSON that is not an object, such as an
        // array, both end in null.
        val obj = runCatching { json.parseToJsonElement(line) as? JsonObject }.getOrNull() ?: return null
        // type must be a JSON string: {"type":5} or a missing type returns null, while an
        // unrecognised string becomes Unknown.
        val type = (obj["type"] as? JsonPrimitive)?.contentOrNull ?: return null
        return when (type) {
            "welcome" -> Incoming.Welcome(
                server = obj.string("server"),
                version = obj.string("version"),
                protocol = obj.int("protocol", 1),
            )
            "ack" -> Incoming.Ack(of = obj.string("of"))
            "error" -> Incoming.Error(code = obj.string("code"), message = obj.string("message"))
            "pong" -> Incoming.Pong(ts = obj.long("ts"))
            "bye" -> Incoming.Bye(reason = obj.string("reason"))
            else -> Incoming.Unknown(rawType = type)
        }
    }

    /**
     * JSON null and numbers are not strings, so they give null here.
     */
    private val JsonPrimitive.contentOrNull: String?
        get() = if (isString) content else null

    /**
     * A missing or non-string field becomes "", e.g. {"server":3} gives server = "".
     */
    private fun JsonObject.string(key: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

    /**
     * Reads the primitive's raw content, so both 7 and "7" give 7, while 7.5, null or an absent
     * key give the default.
     */
    private fun JsonObject.int(key: String, default: Int = 0): Int =
        (this[key] as? JsonPrimitive)?.content?.toIntOrNull() ?: default

    /**
     * Same rule as int() over the Long range: 9000000000 parses, but 9e9 falls back to the
     * default.
     */
    private fun JsonObject.long(key: String, default: Long = 0L): Long =
        (this[key] as? JsonPrimitive)?.content?.toLongOrNull() ?: default
}
