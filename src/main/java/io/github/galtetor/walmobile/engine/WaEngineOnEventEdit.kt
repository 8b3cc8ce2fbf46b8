/*
 * Passes an edit event to ingest.edit, giving it the post-edit message plus newBody, prevBody and
 * the blob flag from the event.
 */
package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.core.bool
import io.github.galtetor.walmobile.core.str

import kotlinx.serialization.json.JsonObject

internal class WaEngineOnEventEdit(private val engine: WaEngine, private val after: JsonObject, private val m: JsonObject) {
    suspend operator fun invoke() {
            engine.ingest.edit(after, str(m, "newBody"), str(m, "prevBody"), bool(m, "blob"))
    }
}
