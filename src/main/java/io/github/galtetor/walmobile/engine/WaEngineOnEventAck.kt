/*
 * Raises a stored message's ack level from an event and emits a message update tagged "ack". It
 * returns silently if the event carries no ack or the message is unknown.
 */
package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.store.values

import io.github.galtetor.walmobile.core.ServerEvent

import io.github.galtetor.walmobile.core.num

import kotlinx.serialization.json.JsonObject

internal class WaEngineOnEventAck(private val engine: WaEngine, private val eventId: String, private val m: JsonObject) {
    suspend operator fun invoke() {
            val ingest = engine.ingest
            val ack = num(m, "ack")?.toInt() ?: return
            val msg = ingest.repo.getMessage(eventId) ?: return
            val id = msg.id
            val cur = msg.ack
            // Acks only move upward: with a stored 3, an incoming 2 or 3 returns here without
            // writing.
            if (cur != null && cur >= ack) return
            ingest.repo.updateMessage(id, values("ack" to ack, "updated_at" to ingest.now()))
            ingest.events.tryEmit(ServerEvent.MessageUpdate(msg.chatId, id, "ack"))
    }
}
