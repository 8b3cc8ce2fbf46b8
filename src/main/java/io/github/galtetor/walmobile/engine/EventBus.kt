/*
 * Provides two hot streams: every server event, and a bare reload signal. Neither replays, so a
 * collector sees only what is emitted after it subscribes, and nothing is kept while no one
 * listens. With DROP_OLDEST, tryEmit on either stream never fails, so emit can ignore the result.
 */
package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.core.ServerEvent
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide event stream shared by the engine, the media queue and the view models.
 * Emitting never suspends: a slow collector loses the oldest events rather than stalling ingest.
 */
class EventBus {
    private val _flow = MutableSharedFlow<ServerEvent>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Every [ServerEvent] as it happens. */
    val flow: SharedFlow<ServerEvent> = _flow.asSharedFlow()

    /**
     * With one slot, several reloads that arrive before a collector runs collapse into a single
     * pending signal.
     */
    private val _reloads = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Fires when lists must be read again as a whole: a sync pass ended, or the data was wiped. */
    val reloads: SharedFlow<Unit> = _reloads.asSharedFlow()

    fun emit(event: ServerEvent) {
        tryEmit(event)
    }

    fun tryEmit(event: ServerEvent): Boolean {
        val ok = _flow.tryEmit(event)
        // The end of a sync pass is reported as null progress.
        if (event is ServerEvent.SyncProgressChanged && event.sync == null) reload()
        return ok
    }

    fun reload() {
        _reloads.tryEmit(Unit)
    }
}
