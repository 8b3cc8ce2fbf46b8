/*
 * Checks that WaJson writes and reads enums by their stored snake-case names, and that Settings
 * fills in defaults and ignores unknown keys. Readers of stored values fall back on unknown names
 * instead of failing. An unknown message type becomes Unknown, and an unknown quoted type inside a
 * stored meta falls back to QuotedInfo's default, so the rest of the meta still opens.
 */
package io.github.galtetor.walmobile.core

import io.github.galtetor.walmobile.core.wa.MessageMeta
import io.github.galtetor.walmobile.core.wa.QuotedInfo
import io.github.galtetor.walmobile.store.PresenterKt
import kotlinx.serialization.KSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SerializationTest {
    /**
     * For each constant, the JSON must be exactly its storedName in quotes, and decoding that JSON
     * must give the same constant back.
     */
    private fun <E : Enum<E>> roundTrip(s: KSerializer<E>, values: Array<E>) = values.forEach {
        assertEquals("\"${storedName(it)}\"", WaJson.encodeToString(s, it))
        assertEquals(it, WaJson.decodeFromString(s, WaJson.encodeToString(s, it)))
    }

    @Test
    fun enumsUseStoredNames() {
        assertEquals("too_large", storedName(MediaStatus.TooLarge))
        assertEquals("view_once", storedName(MessageType.ViewOnce))
        roundTrip(MediaStatus.serializer(), MediaStatus.values())
        roundTrip(MessageType.serializer(), MessageType.values())
        roundTrip(ChatKind.serializer(), ChatKind.values())
        roundTrip(WaState.serializer(), WaState.values())
        roundTrip(SendMediaKind.serializer(), SendMediaKind.values())
        // Only stored names decode; the Kotlin constant name is refused.
        assertThrows(Exception::class.java) { WaJson.decodeFromString(MediaStatus.serializer(), "\"TooLarge\"") }
        // A whole message decodes with its type and its nested media status both given as stored
        // names.
        val m = WaJson.decodeFromString(Message.serializer(), """{"id":"a","chatId":"c","ts":1,"type":"live_location","media":{"status":"view_once"}}""")
        assertEquals(MessageType.LiveLocation, m.type)
        assertEquals(MediaStatus.ViewOnce, m.media!!.status)
        // Stored names read back from the database, unknown ones falling back.
        assertEquals(MessageType.MultiVcard, PresenterKt.messageTypeOf("multi_vcard"))
        assertEquals(MessageType.Unknown, PresenterKt.messageTypeOf("future_kind"))
        assertEquals(ChatKind.Newsletter, PresenterKt.chatKindOf("newsletter"))
        // The two fallbacks differ: an unknown message type becomes Unknown, while an unknown chat
        // kind becomes User.
        assertEquals(ChatKind.User, PresenterKt.chatKindOf("future_kind"))
        // Events are tagged in snake case, the session's revocation too.
        assertEquals(ServerEvent.SessionRevoked, WaJson.decodeFromString(ServerEvent.serializer(), """{"type":"session_revoked"}"""))
        // A stored meta naming a type the app no longer knows still opens.
        assertEquals(
            QuotedInfo(text = "t"),
            PresenterKt.metaJson.decodeFromString(MessageMeta.serializer(), """{"quoted":{"type":"future_kind","text":"t"}}""").quoted,
        )
    }

    @Test
    fun settingsDefaultsAndRoundTrip() {
        val s = Settings.serializer()
        // An empty object gives every default: true, true, 100, 200, false.
        assertEquals(Settings(true, true, 100, 200, false), WaJson.decodeFromString(s, "{}"))
        // One key overrides its own field, and the unknown key other is ignored rather than
        // raising an error.
        assertEquals(Settings(true, true, 50, 200, false), WaJson.decodeFromString(s, """{"mediaMaxMb":50,"other":1}"""))
        for (v in listOf(Settings(true, true, 100, 200, false), Settings(false, false, 5, 10, true))) {
            assertEquals(v, WaJson.decodeFromString(s, WaJson.encodeToString(s, v)))
        }
    }
}
