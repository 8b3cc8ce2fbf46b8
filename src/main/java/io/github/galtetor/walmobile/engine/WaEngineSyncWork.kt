package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.core.args
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Small engine jobs sent over the page bridge. */
class WaEngineSyncWork(private val engine: WaEngine) {

    /** Runs [block] through the engine's serial queue. */
    suspend fun serial(block: suspend () -> Unit) {
        engine.serial(block)
    }

    /** Same as [serial], so a holder can run `work { ... }`. */
    suspend operator fun invoke(block: suspend () -> Unit) = serial(block)

    /** Profile picture URL for [id], or null when the page has none. */
    suspend fun profilePicUrl(id: String): String? {
        val el = engine.bridge.call("profilePicUrl", args("id" to id), timeoutMs = 30_000)
        // JsonNull is itself a JsonPrimitive, so it is filtered out here; otherwise a page null
        // would come back as the string "null" instead of null.
        return (el as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    }

    /** Sets the page viewport width. Best-effort. */
    suspend fun setViewport() {
        runCatching { engine.bridge.call("setViewport", args("width" to 960), timeoutMs = 10_000) }
    }

    /** Asks the page to refresh the QR code. Best-effort. */
    suspend fun refreshQr() {
        // Any bridge failure or timeout is swallowed, so callers never learn whether the refresh
        // happened.
        runCatching { engine.bridge.call("refreshQr", timeoutMs = 15_000) }
    }
}
