package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Re-invokes Badge with the captured arguments, and icon may be null.
 */
class BadgeLambda(
  text: String,
  tone: BadgeTone,
  icon: ImageVector?,
  modifier: Modifier,
  changed: Int,
  changed1: Int,
) : (GapComposer, Int) -> Unit {
  val changed: Byte
  val changed1: Byte
  val icon: ImageVector?
  val modifier: Modifier
  val text: String
  val tone: BadgeTone

  init {
    this.text = text
    this.tone = tone
    this.icon = icon
    this.modifier = modifier
    // Only the low 8 bits are kept, so flags above 127 read back negative: 130 becomes -126.
    this.changed = changed.toByte()
    this.changed1 = changed1.toByte()
  }

  override fun invoke(composer: GapComposer, flags: Int) {
    Badge(
      text,
      tone,
      icon,
      modifier,
      composer,
      Updater.updateChangedFlags(changed.toInt() or 1),
      changed1,
    )
  }
}
