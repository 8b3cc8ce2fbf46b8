/*
 * Runs one sync pass, initial or periodic, and then sets Ready only if the generation and page are
 * unchanged and the state is linked. Avatars are refreshed either way.
 */
package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.core.WaState

import java.util.concurrent.CancellationException

/** Oneshot readiness рефреш. */
internal class WaEngineReadyRefresh(private val firstSync: Boolean, private val engine: WaEngine, private val gen: Int, private val page: Int) {
    suspend operator fun invoke() {
                try {
                    if (firstSync) engine.sync.initial() else engine.periodicSync()
                } catch (e: Exception) {
                    // Sync failures are swallowed so that the Ready check and avatars still run,
                    // while cancellation is rethrown to stop the coroutine.
                    if (e is CancellationException) throw e
                }
                // still current (not superseded/aborted) → ensure Ready
                if (gen == engine.generation && page == engine.readyPage &&
                    (engine._status.value.state in engine.linkedStates)
                ) {
                    engine.setState(WaState.Ready, null)
                }
                engine.refreshAvatars(gen, page)
    }
}
