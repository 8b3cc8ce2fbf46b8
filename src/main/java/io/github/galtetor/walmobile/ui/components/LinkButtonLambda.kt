package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle

/**
 * Re-invokes LinkButton_FHprtrg. style and icon may be null, and color is carried as a raw Long.
 */
class LinkButtonLambda(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier,
  style: TextStyle?,
  color: Long,
  icon: ImageVector?,
  changed: Int,
  changed1: Int,
) : (GapComposer, Int) -> Unit {
  val changed: Byte
  val changed1: Byte
  val color: Long
  val icon: ImageVector?
  val modifier: Modifier
  val onClick: () -> Unit
  val style: TextStyle?
  val text: String

  init {
    this.text = text
    this.onClick = onClick
    this.modifier = modifier
    this.style = style
    this.color = color
    this.icon = icon
    // Both flag words keep only their low 8 bits, so 0x1F0 becomes -16.
    this.changed = changed.toByte()
    this.changed1 = changed1.toByte()
  }

  override fun invoke(composer: GapComposer, flags: Int) {
    LinkButton_FHprtrg(
      text,
      onClick,
      modifier,
      style,
      color,
      icon,
      composer,
      Updater.updateChangedFlags(changed.toInt() or 1),
      changed1,
    )
  }
}
