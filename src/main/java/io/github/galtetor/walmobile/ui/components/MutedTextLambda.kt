/*
 * Draws text in the theme's muted colour, with the style, alignment and line limit left to the
 * caller. Text beyond maxLines is cut off with an ellipsis instead of growing the layout.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import io.github.galtetor.walmobile.ui.theme.LocalWaColors

/**
 * Body of MutedText. maxLines and changed are kept as full Ints, and only changed1 is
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
) {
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
    this.changed1 = changed1.toByte()
  }

  @Composable
  operator fun invoke() {
    // With maxLines = 1 a long sentence ends in "…" on one line. A larger maxLines lets the text
    // wrap up to that many lines before it is cut.
    Text(
      text,
      modifier,
      color = LocalWaColors.current.muted,
      style = style,
      textAlign = align,
      maxLines = maxLines,
      overflow = TextOverflow.Ellipsis,
    )
  }
}
