/*
 * Writes an event's archive flag onto an existing chat row, bumps its updated time and emits a
 * chat update. Events for unknown chats are dropped.
 */
package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.core.ServerEvent

import io.github.galtetor.walmobile.core.bool

import kotlinx.serialization.json.JsonObject

internal class WaEngineOnEventArchive(private val engine: WaEngine, private val eventId: String, private val m: JsonObject) {
    suspend operator fun invoke() {
            val ingest = engine.ingest
            val archived = bool(m, "archived")
            // The lookup only guards that the chat exists; its result is discarded.
            ingest.repo.getChat(eventId) ?: return
            val now = ingest.now()
            ingest.repo.exec("UPDATE chats SET archived = ?, updated_at = ? WHERE id = ?", archived, now, eventId)
            ingest.events.tryEmit(ServerEvent.ChatUpdate(eventId))
    }
}
