package io.github.galtetor.walmobile.engine

import kotlinx.coroutines.delay

/** Delayed rebuild of the engine, skipped when a newer generation has started meanwhile. */
internal class WaEngineScheduleReload(private val wait: Long, private val gen: Int, private val engine: WaEngine) {
    suspend operator fun invoke() {
                delay(wait)
                // Generation is compared after the delay, so a restart during the wait skips this
                // reload.
                if (gen == engine.generation) engine.create()
    }
}
