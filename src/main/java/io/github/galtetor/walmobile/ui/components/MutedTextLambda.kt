package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

/**
 * Re-invokes MutedText_nW1ISZY. maxLines and changed are kept as full Ints, and only changed1 is
 * narrowed.
 */
class MutedTextLambda(
  text: String,
  modifier: Modifier,
  style: TextStyle,
  align: TextAlign,
  maxLines: Int,
  changed: Int,
  changed1: Int,
) : (GapComposer, Int) -> Unit {
  val align: TextAlign
  val changed: Int
  val changed1: Byte
  val maxLines: Int
  val modifier: Modifier
  val style: TextStyle
  val text: String

  init {
    this.text = text
    this.modifier = modifier
    this.style = style
    this.align = align
    this.maxLines = maxLines
    this.changed = changed
    // Narrowed to Byte, so only -128..127 passes unchanged, e.g. 256 becomes 0.
    this.changed1 = changed1.toByte()
  }

  override fun invoke(composer: GapComposer, flags: Int) {
    MutedText_nW1ISZY(
      text,
      modifier,
      style,
      align,
      maxLines,
      composer,
      Updater.updateChangedFlags(changed or 1),
      changed1,
    )
  }
}
