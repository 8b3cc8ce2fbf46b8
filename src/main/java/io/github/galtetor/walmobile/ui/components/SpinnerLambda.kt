/*
 * Draws an indeterminate circular progress indicator in the accent colour, at a square size given
 * in dp, with a thinner stroke for small sizes.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors

/**
 * Body of Spinner, with size passed through as the raw Float (dp).
 */
class SpinnerLambda(size: Float, modifier: Modifier, changed: Int, changed1: Int) {
  val changed: Byte
  val changed1: Byte
  val modifier: Modifier
  val size: Float

  init {
    this.size = size
    this.modifier = modifier
    this.changed = changed.toByte()
    this.changed1 = changed1.toByte()
  }

  @Composable
  operator fun invoke() {
    CircularProgressIndicator(
      modifier.size(size.dp),
      color = LocalWaColors.current.accent,
      strokeWidth = if (size < 20f) 2.dp else 3.dp,
    )
  }
}
