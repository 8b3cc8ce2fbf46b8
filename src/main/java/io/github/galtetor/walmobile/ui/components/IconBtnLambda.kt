package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Re-invokes IconBtn_WeqM154. containerColor is carried as the raw Long, and contentDescription
 * may be null.
 */
class IconBtnLambda(
  imageVector: ImageVector,
  contentDescription: String?,
  onClick: () -> Unit,
  modifier: Modifier,
  enabled: Boolean,
  size: Float,
  iconSize: Float,
  containerColor: Long,
  adaptive: Boolean,
  changed: Int,
  changed1: Int,
) : (GapComposer, Int) -> Unit {
  val adaptive: Boolean
  val changed: Int
  val changed1: Short
  val containerColor: Long
  val contentDescription: String?
  val enabled: Boolean
  val iconSize: Float
  val imageVector: ImageVector
  val modifier: Modifier
  val onClick: () -> Unit
  val size: Float

  init {
    this.imageVector = imageVector
    this.contentDescription = contentDescription
    this.onClick = onClick
    this.modifier = modifier
    this.enabled = enabled
    this.size = size
    this.iconSize = iconSize
    this.containerColor = containerColor
    this.adaptive = adaptive
    this.changed = changed
    // Only changed1 is narrowed, to Short, so 40000 arrives as -25536.
    this.changed1 = changed1.toShort()
  }

  override fun invoke(composer: GapComposer, flags: Int) {
    // Bit 0 is set on changed before updateChangedFlags, and changed1 skips that step.
    IconBtn_WeqM154(
      imageVector,
      contentDescription,
      onClick,
      modifier,
      enabled,
      size,
      iconSize,
      containerColor,
      adaptive,
      composer,
      Updater.updateChangedFlags(changed or 1),
      changed1,
    )
  }
}
