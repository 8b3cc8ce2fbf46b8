package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/**
 * Re-invokes ErrorNote, and both variants make the same call.
 */
class ErrorNoteLambda(text: String, modifier: Modifier, changed: Int, changed1: Int, variant: Byte) :
  (GapComposer, Int) -> Unit {
  val variant: Byte
  val changed: Byte
  val changed1: Byte
  val modifier: Modifier
  val text: String

  init {
    this.variant = variant
    this.text = text
    this.modifier = modifier
    // Narrowed to Byte, so flags must lie in -128..127 to arrive unchanged; 129 becomes -127.
    this.changed = changed.toByte()
    this.changed1 = changed1.toByte()
  }

  override fun invoke(composer: GapComposer, flags: Int) {
    when (variant.toInt()) {
      0 -> ErrorNote(text, modifier, composer, Updater.updateChangedFlags(changed.toInt() or 1), changed1)
      else -> ErrorNote(text, modifier, composer, Updater.updateChangedFlags(changed.toInt() or 1), changed1)
    }
  }
}
