package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/**
 * Re-invokes Spinner__orJrPs, with size passed through as the raw Float.
 */
class SpinnerLambda(size: Float, modifier: Modifier, changed: Int, changed1: Int) : (GapComposer, Int) -> Unit {
  val changed: Byte
  val changed1: Byte
  val modifier: Modifier
  val size: Float

  init {
    this.size = size
    this.modifier = modifier
    // Both flag words are narrowed to Byte, so only -128..127 round-trips.
    this.changed = changed.toByte()
    this.changed1 = changed1.toByte()
  }

  override fun invoke(composer: GapComposer, flags: Int) {
    Spinner__orJrPs(
      size,
      modifier,
      composer,
      Updater.updateChangedFlags(changed.toInt() or 1),
      changed1,
    )
  }
}
