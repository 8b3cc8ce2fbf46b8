/*
 * Wraps one media item change so a ListenerSet can deliver it to each registered Player.Listener.
 */
package io.github.galtetor.walmobile.engine

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.UnstableApi

/** [ListenerSet.Event] adapter for onMediaItemTransition. */
@OptIn(UnstableApi::class)
class MediaItemTransitionEvent(
  private val item: MediaItem?,
  private val index: Int,
) : ListenerSet.Event<Player.Listener> {
  /**
   * The second argument of onMediaItemTransition is the transition reason, so index must hold a
   * Player reason value.
   */
  override fun invoke(l: Player.Listener) = l.onMediaItemTransition(item, index)
}
