package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Re-invokes WaIcon_Ou1YvPQ. tint is carried as a raw Long, and contentDescription may be null.
 */
class WaIconLambda(
  imageVector: ImageVector,
  size: Float,
  tint: Long,
  modifier: Modifier,
  contentDescription: String?,
  changed: Int,
  changed1: Int,
) : (GapComposer, Int) -> Unit {
  val changed: Int
  val changed1: Byte
  val contentDescription: String?
  val imageVector: ImageVector
  val modifier: Modifier
  val size: Float
  val tint: Long

  init {
    this.imageVector = imageVector
    this.size = size
    this.tint = tint
    this.modifier = modifier
    this.contentDescription = contentDescription
    this.changed = changed
    // changed stays a full Int, but changed1 is cut to a Byte, so 300 becomes 44.
    this.changed1 = changed1.toByte()
  }

  override fun invoke(composer: GapComposer, flags: Int) {
    WaIcon_Ou1YvPQ(
      imageVector,
      size,
      tint,
      modifier,
      contentDescription,
      composer,
      Updater.updateChangedFlags(changed or 1),
      changed1,
    )
  }
}
