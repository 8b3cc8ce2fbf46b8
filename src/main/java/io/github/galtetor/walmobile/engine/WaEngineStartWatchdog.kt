package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.core.WaState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** JS-edge watchdog: pings the page once a minute and rebuilds it after two
 *  unhealthy answers in a row, or when a page still starting has not shown
 *  WhatsApp after three minutes. */
internal suspend fun WaEngine.startWatchdog(gen: Int) {
    // Counts time since this watchdog began, including minutes skipped while borrowed.
    var elapsedMs = 0L
    while (true) {
        if (!currentCoroutineContext().isActive || gen != generation) return
        delay(60_000L)
        elapsedMs += 60_000L
        // Checked again because the generation may have changed during the delay.
        if (gen != generation) return
        // a borrowed page owns the bridge: do NOT ping or rebuild it
        if (_borrowed.value) continue
        val reply =
            try {
                ((bridge.call("ping", timeoutMs = 20_000L) as? JsonPrimitive)?.let {
                     if (it is JsonNull) {
                         null
                     } else {
                         it.content
                     }
                 })
            } catch (_: PageError) {
                null
            }
        val linked = linkedStates.contains(_status.value.state)
        watchdogFailures =
            when {
                reply == "ok" -> {
                    0
                }

                // a page still loading is fine until the account is linked
                reply == "loading" && !linked -> {
                    0
                }

                // no answer from a bridge already gone while in Error
                reply == null &&
                    bridge.proxy == null &&
                    _status.value.state == WaState.Error
                -> {
                    0
                }

                else -> {
                    watchdogFailures + 1
                }
            }
        // The first check can pass only on the third tick, at 180000 ms.
        val stuckStarting =
            waSeenPage != bridge.page &&
                elapsedMs >= 180_000L &&
                _status.value.state == WaState.Starting
        // Example: two non-healthy replies in a row give 2 and rebuild; an "ok" in between resets
        // to 0.
        if (watchdogFailures < 2 && !stuckStarting) {
            continue
        }
        audit("wa_page_lost", "unresponsive")
        withContext(Dispatchers.Main) { create() }
        // Ends this watchdog after a single rebuild.
        return
    }
}
