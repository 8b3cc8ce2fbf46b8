/*
 * Draws an inline error message in the theme's danger colour, with a warning icon in front of the
 * text. The stored variant is not read by invoke, so every instance renders the same.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * Body of ErrorNote, and both variants draw the same note.
 */
class ErrorNoteLambda(text: String, modifier: Modifier, changed: Int, changed1: Int, variant: Byte) {
  val variant: Byte
  val changed: Byte
  val changed1: Byte
  val modifier: Modifier
  val text: String

  init {
    this.variant = variant
    this.text = text
    this.modifier = modifier
    this.changed = changed.toByte()
    this.changed1 = changed1.toByte()
  }

  @Composable
  operator fun invoke() {
    val colors = LocalWaColors.current
    // Top alignment, together with the icon's 1.dp top padding, keeps the icon level with the
    // first line when the text wraps onto several lines.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
      WaIcon(WaIcons.warn, 16.dp, colors.danger, Modifier.padding(top = 1.dp))
      // WaType.small keeps the note smaller than body text.
      Text(text, color = colors.danger, style = WaType.small)
    }
  }
}
