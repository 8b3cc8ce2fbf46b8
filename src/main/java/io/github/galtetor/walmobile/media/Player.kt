package io.github.galtetor.walmobile.media

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * An ExoPlayer for stored media. Files, content and data URIs are read as usual; any other
 * scheme, that is `walm://media/{id}`, goes to [WalmDataSource], which decrypts the file.
 */
fun buildPlayer(context: Context, mediaAccess: MediaAccess): ExoPlayer {
    val walm = DataSource.Factory { WalmDataSource(mediaAccess) }
    val sources = DefaultDataSource.Factory(context, walm)
    return ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(sources))
        .build()
}

/** Publishes the position every 200 ms until playback stops (paused, ended or failed). */
fun startTicker(controller: AudioController): Job = controller.scope.launch {
    while (true) {
        controller.publish()
        val player = controller.player ?: break
        if (!player.playWhenReady || player.playbackState == ExoPlayer.STATE_IDLE) break
        delay(200L)
    }
}
