package io.github.galtetor.walmobile.media;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import io.github.galtetor.walmobile.WaLoggerApp;

import java.util.Objects;
import java.util.concurrent.CancellationException;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class AudioController {

    public final WaLoggerApp context;
    public final MediaAccess media;
    public final CoroutineScope scope;

    public final MutableStateFlow<AudioState> _state;
    public final StateFlow<AudioState> state;

    public ExoPlayer player;
    public Job ticker;

    public AudioController(WaLoggerApp context, MediaAccess media, CoroutineScope scope) {
        this.context = context;
        this.media = media;
        this.scope = scope;

        // Starts from a default AudioState; state is the read-only view of the same flow.
        this._state = StateFlowKt.MutableStateFlow(new AudioState());
        this.state = FlowKt.asStateFlow(this._state);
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

        // The id is carried over unchanged; the last flag is true while buffering.
        _state.setValue(new AudioState(
                this._state.getValue().id,
                player.isPlaying(),
                player.getCurrentPosition(),
                finalDuration,
                player.getPlaybackState() == Player.STATE_BUFFERING
        ));
    }

    /**
     * Plays the audio of message {@code id} from {@code uri} (walm://media/{id}). The same message
     * resumes where it was paused; another one replaces it and starts from the beginning.
     */
    public void play(String id, String uri) {
        var player = this.player;
        // The player is created once and kept for the session.
        if (player == null) {
            player = PlayerKt.buildPlayer(context, media);
            player.addListener(new PlayerListener(this, player));
            this.player = player;
        }
        // A failed load leaves the player idle; playing the same message again reloads it.
        if (!Objects.equals(this._state.getValue().id, id) || player.getPlaybackState() == ExoPlayer.STATE_IDLE) {
            _state.setValue(new AudioState(id, false, 0L, 0L, true));
            player.setMediaItem(MediaItem.fromUri(uri));
            player.prepare();
        }
        player.play();
        startTicking();
    }

    /** Pauses; the position is kept for the next {@link #play} of the same message. */
    public void pause() {
        var player = this.player;
        if (player == null) return;
        player.pause();
        publish();
    }

    /** Moves the playback of message {@code id} to {@code positionMs}; ignored when another message is loaded. */
    public void seek(String id, long positionMs) {
        var player = this.player;
        if (player == null || !Objects.equals(this._state.getValue().id, id)) return;
        player.seekTo(Math.max(0L, positionMs));
        publish();
    }

    private void startTicking() {
        var ticker = this.ticker;
        if (ticker != null) ticker.cancel((CancellationException) null);
        this.ticker = PlayerKt.startTicker(this);
    }
}
