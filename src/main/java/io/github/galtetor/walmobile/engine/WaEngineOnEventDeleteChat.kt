/*
 * Soft-deletes a known chat by stamping removed_at and updated_at with the same time, then emits a
 * chat update. The row itself stays.
 */
package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.core.ServerEvent

internal class WaEngineOnEventDeleteChat(private val engine: WaEngine, private val eventId: String) {
    suspend operator fun invoke() {
            val ingest = engine.ingest
            ingest.repo.getChat(eventId) ?: return
            val now = ingest.now()
            ingest.repo.exec("UPDATE chats SET removed_at = ?, updated_at = ? WHERE id = ?", now, now, eventId)
            ingest.events.tryEmit(ServerEvent.ChatUpdate(eventId))
    }
}
