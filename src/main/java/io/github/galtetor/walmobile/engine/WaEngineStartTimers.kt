package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.core.WaState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Runs a sync every 10 minutes while this generation and page are the ready ones. */
internal suspend fun WaEngine.startPeriodicSync(gen: Int, page: Int) {
    while (currentCoroutineContext().isActive) {
        // The first sync runs only after a full 10 minutes.
        delay(600_000L)
        // A newer generation or page ends this loop.
        if (gen != generation || page != readyPage) return
        // Ticks outside Ready are skipped without ending the loop.
        if (_status.value.state == WaState.Ready) {
            // A failed sync is simply retried on the next tick.
            runCatching { periodicSync() }
        }
    }
}

/** Refreshes avatars every 30 minutes while this generation and page are the ready ones. */
internal suspend fun WaEngine.startAvatarTimer(gen: Int, page: Int) {
    while (currentCoroutineContext().isActive) {
        // As with sync, the first refresh comes after a full 30 minutes.
        delay(1_800_000L)
        if (gen != generation || page != readyPage) return
        refreshAvatars(gen, page)
    }
}
