package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Re-invokes OkNote, and both variants make the same call.
 */
class OkNoteLambda(
  text: String,
  icon: ImageVector,
  changed: Int,
  changed1: Int,
  variant: Byte,
) : (GapComposer, Int) -> Unit {
  val variant: Byte
  val changed: Byte
  val changed1: Byte
  val icon: ImageVector
  val text: String

  init {
    this.variant = variant
    this.text = text
    this.icon = icon
    // Both flag words keep only their low 8 bits, so 255 becomes -1 and the or 1 leaves it -1.
    this.changed = changed.toByte()
    this.changed1 = changed1.toByte()
  }

  override fun invoke(composer: GapComposer, flags: Int) {
    when (variant.toInt()) {
      0 -> OkNote(text, icon, composer, Updater.updateChangedFlags(changed.toInt() or 1), changed1)
      else -> OkNote(text, icon, composer, Updater.updateChangedFlags(changed.toInt() or 1), changed1)
    }
  }
}
