/*
 * Passes a revoke event to ingest.revoke, giving it the post-revoke message and the event's
 * "before" object.
 */
package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.core.obj

import kotlinx.serialization.json.JsonObject

internal class WaEngineOnEventRevoke(private val engine: WaEngine, private val after: JsonObject, private val m: JsonObject) {
    suspend operator fun invoke() {
            engine.ingest.revoke(after, obj(m, "before"))
    }
}
