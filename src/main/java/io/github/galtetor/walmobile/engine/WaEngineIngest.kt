/*
 * Forwards chat, contact, message and media calls to the engine's page bridge, each with its own
 * timeout, and decodes the JSON replies with WaJson into typed values. Media reads use a token:
 * prepare gets it from the page, slice reads byte ranges with it, and release ends its use, so
 * calls run in that order.
 */
package io.github.galtetor.walmobile.engine

import android.content.Context
import io.github.galtetor.walmobile.core.WaJson
import io.github.galtetor.walmobile.core.args
import io.github.galtetor.walmobile.core.num
import io.github.galtetor.walmobile.core.str
import java.util.Base64
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Page, sync and download calls of [WaEngine], passed through to its page bridge.
 */
class WaEngineIngest(private val engine: WaEngine) {

    /** The app context, for what ingest posts (the "deleted" notification). */
    val context: Context get() = engine.context

    /**
     * A reply that is not a JSON object gives null rather than an error.
     */
    suspend fun chatInfo(jid: String): ChatLite? =
        (engine.bridge.call("chatInfo", args("id" to jid), timeoutMs = 20_000) as? JsonObject)
            ?.let { WaJson.decodeFromJsonElement(ChatLite.serializer(), it) }

    suspend fun contactInfo(jid: String): ContactInfo? =
        (engine.bridge.call("contactInfo", args("id" to jid), timeoutMs = 20_000) as? JsonObject)
            ?.let { WaJson.decodeFromJsonElement(ContactInfo.serializer(), it) }

    /** Hands the id to the engine's media queue. */
    fun enqueue(id: String, priority: Priority) = engine.media.enqueue(id, priority)

    /**
     * Array items that are not objects are dropped, and any reply that is not an array gives an
     * empty list.
     */
    suspend fun fetchMessages(jid: String, limit: Int): List<JsonObject> =
        when (val r = engine.bridge.call(
            "fetchMessages", args("id" to jid, "limit" to limit), timeoutMs = 300_000)) {
            is JsonArray -> r.mapNotNull { it as? JsonObject }; else -> emptyList()
        }

    /**
     * The reply is decoded without a type check, so a reply that is not a list of chats makes
     * decoding throw.
     */
    suspend fun listChats(): List<ChatLite> = WaJson.decodeFromJsonElement(
        ListSerializer(ChatLite.serializer()),
        engine.bridge.call("listChats", timeoutMs = 60_000))

    /** Asks the page to prepare media [id], bounded by [max]. */
    suspend fun prepare(id: String, max: Long): Prep =
        when (val r = engine.bridge.call("mediaPrepare", args("id" to id, "max" to max), timeoutMs = 180_000)) {
            is JsonObject -> when (val status = r.str("status")) {
                "ok" -> Prep.Ok(r.str("token") ?: return Prep.Status(),
                    r.num("size")?.toLong() ?: 0L, r.str("mimetype"), r.str("filename"))
                else -> status?.let { Prep.Status(it, r.str("reason")) } ?: Prep.Status()
            }
            else -> Prep.Status()
        }

    /**
     * The page returns the range as Base64 text, which is decoded here. A JSON null or a reply
     * that is not a primitive gives null.
     */
    suspend fun slice(token: String, offset: Long, length: Int): ByteArray? =
        (engine.bridge.call("mediaSlice", args("token" to token, "offset" to offset, "length" to length), timeoutMs = 60_000)
            as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.let { Base64.getDecoder().decode(it) }

    /**
     * The page's reply is ignored; only a failed call reaches the caller.
     */
    suspend fun release(token: String) {
        engine.bridge.call("mediaRelease", args("token" to token), timeoutMs = 10_000)
    }
}
