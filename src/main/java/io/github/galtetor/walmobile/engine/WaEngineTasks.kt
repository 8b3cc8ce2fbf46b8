package io.github.galtetor.walmobile.engine

import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.PressGestureScopeImpl
import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.platform.WeakCache
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.data.AppController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Drain queued actions one at a time. */
private suspend fun WaEngine.runQueuedActions() {
    for (action in work) action()
}

// Scroll by each received wheel delta while the scope is active; the job reference is cleared on exit.
private suspend fun MouseWheelScrollingLogic.receiveWheelEvents(
    coroutineScope: CoroutineScope
) {
    try {
        while (coroutineScope.isActive) {
            val delta = channel.receive()
            val threshold: Float = with(density) { 6.dp.toPx() }
            val speed: Float = with(density) { 1.dp.toPx() }

            scrollingLogic.dispatchMouseWheelScroll(
                delta,
                threshold,
                speed
            )
        }
    } finally {
        // Clearing runs on cancellation too, so the job reference never outlives this receiver.
        receivingMouseWheelEventsJob = null
    }
}

private suspend fun PressGestureScopeImpl.resetAfter(job: Job) {
    job.join()
    // Reset happens only after the given job has finished.
    reset()
}

// Wait for one frame, then react to every stylus handwriting trigger.
private suspend fun awaitStylusTrigger(inputService: AndroidLegacyPlatformTextInputServiceAdapter, view: WeakCache) {
    withFrameMillis { }
    val stylusHandwritingTrigger = inputService.stylusHandwritingTrigger
        ?: return
    stylusHandwritingTrigger.collect {
        view.startStylusHandwriting()
    }
}

// Show the cursor, then blink it every 500 ms while animation is on; hide it when cancelled.
private suspend fun blinkCursor(cursorAnimationState: CursorAnimationState, previousJob: Job?): Nothing {
    // The previous blink loop is stopped first so two loops never write cursorAlpha at once.
    previousJob?.cancelAndJoin()
    try {
        cursorAnimationState.cursorAlpha = 1f

        if (!cursorAnimationState.animate) {
            awaitCancellation()
        }
        // The cursor stays visible for a full 500 ms before the first blink.
        delay(500L)
        while (true) {
            cursorAnimationState.cursorAlpha = 0f
            delay(500L)
            cursorAnimationState.cursorAlpha = 1f
            delay(500L)
        }
    } finally {
        // Cancellation always ends here, even while parked in awaitCancellation, leaving the
        // cursor hidden.
        cursorAnimationState.cursorAlpha = 0f
    }
}

// Load the vault, publish the onboarding state read on the IO dispatcher, and start the
// service when the vault has a writer.
private suspend fun AppController.loadOnboarding() {
    graph.vault.load()
    _onboarded.value = withContext(Dispatchers.IO) { onboardedLoader() }
    if (graph.vault.writer != null) WaService.start(graph.context)
}

private fun JsonElement?.str(): String? = this?.jsonPrimitive?.contentOrNull

private fun JsonElement?.int(): Int? {
    val value = this?.jsonPrimitive?.longOrNull ?: return null
    // Out-of-range values become null rather than wrapping; 4294967296 would otherwise truncate to
    // 0.
    return if (value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) value.toInt() else null
}

// Route page messages from the inbox. A hello marks a page reload: adopt the new proxy,
// fail the pending calls, then pass the hello on.
private suspend fun PageBridge.dispatchInbox() {
    for ((rawJson, sourceProxy) in inbox) {
        // Malformed JSON and non-object messages are skipped without stopping the loop.
        val o = try {
            json.decodeFromString(JsonElement.serializer(), rawJson)
        } catch (e: Exception) {
            null
        } as? JsonObject ?: continue
        when {
            o["t"].str() == "hello" -> {
                // The proxy is switched before pending calls fail, so later messages from the
                // reloaded page pass the live-proxy check; onMessage receives the incremented page
                // number.
                proxy = sourceProxy; page++
                failAll("page reloaded")
                onMessage(page, o)
            }
            o["t"].str() == "res" -> {
                // A reply without an integer id cannot be matched and is dropped.
                val id = o["id"].int() ?: continue
                // Removing the waiter completes it at most once; an unknown or repeated id is
                // ignored.
                pending.remove(id)?.let { w ->
                    if (o["ok"].str() == "true") w.complete(o["data"] ?: JsonNull)
                    else w.completeExceptionally(PageError(o["error"].str() ?: "page error", o["code"].str()))
                }
            }
            sourceProxy === proxy -> onMessage(page, o)   // live proxy; a stale proxy is suppressed
        }
    }
}
