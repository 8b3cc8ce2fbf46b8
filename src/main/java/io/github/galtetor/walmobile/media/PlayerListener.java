/*
 * Keeps AudioController's published state in step with the ExoPlayer. Each play or state change
 * triggers publish. When playback ends, the player is stopped and rewound.
 */
package io.github.galtetor.walmobile.media;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerListener implements Player.Listener {
    private final AudioController controller;
    private final ExoPlayer player;

    public PlayerListener(AudioController controller, ExoPlayer player) {
        this.controller = controller;
        this.player = player;
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        controller.publish();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Clearing play-when-ready and seeking to 0 means the ended clip sits paused at the start.
        // The next play begins from the beginning.
        if (state == Player.STATE_ENDED) {
            player.setPlayWhenReady(false);
            player.seekTo(0);
        }
        controller.publish();
    }
}
