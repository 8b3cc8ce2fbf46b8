/*
 * Marks a stored message as deleted for this device by stamping deleted_for_me_at, then emits a
 * message update tagged "deleted".
 */
package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.store.values

import io.github.galtetor.walmobile.core.ServerEvent

internal class WaEngineOnEventDeleteMessage(private val engine: WaEngine, private val eventId: String) {
    suspend operator fun invoke() {
            val ingest = engine.ingest
            val msg = ingest.repo.getMessage(eventId) ?: return
            val id = msg.id
            // An already-deleted message keeps its first timestamp and emits no second update.
            if (msg.deletedForMeAt != null) return
            val now = ingest.now()
            ingest.repo.updateMessage(id, values("deleted_for_me_at" to now, "updated_at" to now))
            ingest.events.tryEmit(ServerEvent.MessageUpdate(msg.chatId, id, "deleted"))
    }
}
