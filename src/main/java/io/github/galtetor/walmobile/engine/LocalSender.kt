/*
 * Each action sends one named call with a JSON argument through the engine's bridge and waits up
 * to a set timeout; nothing is written to the store here. Sends return the new message's id from
 * the reply, or null when the reply carries no string id. File sends wait up to 300 seconds. Text,
 * edit, react and revoke calls wait 60, and markRead and numberJid wait 30.
 */
package io.github.galtetor.walmobile.engine

import android.content.Context
import io.github.galtetor.walmobile.core.SendMediaKind
import io.github.galtetor.walmobile.ui.OutgoingFile
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Acts in WhatsApp from the app, through the page: send, edit, react, delete for everyone, mark
 * read. What is sent comes back from the page as a message event and is logged like any other.
 */
class LocalSender(private val context: Context, private val engine: WaEngine) {

    /** Sends [text] to [chatId], quoting [replyTo] when given; returns the new message's id. */
    suspend fun sendText(chatId: String, text: String, replyTo: String?): String? =
        idOf(engine.bridge.call("sendText", buildJsonObject {
            put("chatId", chatId)
            put("text", text)
            if (replyTo != null) put("quotedId", replyTo)
        }, timeoutMs = 60_000))

    /** Sends [file] as [kind] with an optional [caption], quoting [replyTo]; returns the new message's id. */
    suspend fun sendFile(chatId: String, file: OutgoingFile, kind: SendMediaKind, caption: String?, replyTo: String?): String? {
        // The whole file is read into memory on the IO dispatcher and sent as Base64, which is
        // about four thirds of its size. A provider that gives no stream ends in IOException.
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(file.uri)?.use { it.readBytes() }
                ?: throw IOException("The file could not be read.")
        }
        return idOf(engine.bridge.call("sendFile", buildJsonObject {
            put("chatId", chatId)
            put("data", Base64.getEncoder().encodeToString(bytes))
            put("mimetype", file.mime)
            put("filename", file.name ?: "file")
            // The kind is sent as its enum name in lower case.
            put("kind", kind.name.lowercase())
            if (caption != null) put("caption", caption)
            if (replyTo != null) put("quotedId", replyTo)
        }, timeoutMs = 300_000))
    }

    /** Replaces the text of own message [id]. */
    suspend fun edit(id: String, text: String) {
        engine.bridge.call("edit", buildJsonObject {
            put("id", id)
            put("text", text)
        }, timeoutMs = 60_000)
    }

    /** Reacts to message [id] with [emoji]; an empty emoji removes the reaction. */
    suspend fun react(id: String, emoji: String) {
        engine.bridge.call("react", buildJsonObject {
            put("id", id)
            put("emoji", emoji)
        }, timeoutMs = 60_000)
    }

    /** Marks chat [chatId] read on WhatsApp: its senders see their messages read. */
    suspend fun markRead(chatId: String) {
        engine.bridge.call("markRead", buildJsonObject { put("id", chatId) }, timeoutMs = 30_000)
    }

    /** Deletes own message [id] for everyone. */
    suspend fun deleteForEveryone(id: String) {
        engine.bridge.call("revoke", buildJsonObject { put("id", id) }, timeoutMs = 60_000)
    }

    /** The chat id of phone number [phone], or null when the number is not on WhatsApp. */
    suspend fun numberJid(phone: String): String? {
        // Only digits are sent, so "+49 170 1234" goes out as "491701234".
        val r = engine.bridge.call("numberJid", buildJsonObject { put("phone", phone.filter { it.isDigit() }) }, timeoutMs = 30_000)
        // A JSON null or any other non-string reply gives null.
        return (r as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }

    /**
     * Any reply other than an object whose id is a string yields null; a numeric id is not turned
     * into text.
     */
    private fun idOf(r: JsonElement): String? =
        ((r as? JsonObject)?.get("id") as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
