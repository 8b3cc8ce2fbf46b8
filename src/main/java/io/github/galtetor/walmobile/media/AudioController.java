package io.github.galtetor.walmobile.media;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayerImpl;

import io.github.galtetor.walmobile.WaLoggerApp;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.StandaloneCoroutine;
import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;
import kotlinx.coroutines.flow.StateFlowKt;
import kotlinx.coroutines.internal.ContextScope;

public final class AudioController {

    public final WaLoggerApp context;
    public final MediaAccess media;
    public final CoroutineScope scope;

    public final StateFlowImpl _state;
    public final ReadonlyStateFlow state;

    public ExoPlayerImpl player;
    public StandaloneCoroutine ticker;

    public AudioController(WaLoggerApp context, MediaAccess media, ContextScope scope) {
        this.context = context;
        this.media = media;
        this.scope = scope;

        // Starts from a default AudioState; state is the read-only view of the same flow.
        this._state = StateFlowKt.MutableStateFlow(new AudioState());
        this.state = StateFlowKt.asStateFlow(this._state);
    }

    public void publish() {
        var player = this.player;
        // Without a player nothing is published and state keeps its last value.
        if (player == null) return;

        var duration = player.getDuration();
        // Duration is TIME_UNSET while unknown and is published as 0, so consumers never see the
        // sentinel.
        if (duration == C.TIME_UNSET) duration = 0L;
        var finalDuration = duration;

        // The id is carried over unchanged; the last flag is true while buffering (STATE_BUFFERING
        // is 2).
        _state.updateState(null, new AudioState(
                ((AudioState) this._state.getValue()).id,
                player.isPlaying(),
                player.getCurrentPosition(),
                finalDuration,
                player.getPlaybackState() == 2
        ));
    }
}
