/*
 * Draws a success message with a caller-chosen icon in the theme's ok colour. It mirrors the error
 * note but takes no modifier, so callers cannot pad or size it. The stored variant is not read by
 * invoke.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * Body of OkNote, and both variants draw the same note.
 */
class OkNoteLambda(
  text: String,
  icon: ImageVector,
  changed: Int,
  changed1: Int,
  variant: Byte,
) {
  val variant: Byte
  val changed: Byte
  val changed1: Byte
  val icon: ImageVector
  val text: String

  init {
    this.variant = variant
    this.text = text
    this.icon = icon
    this.changed = changed.toByte()
    this.changed1 = changed1.toByte()
  }

  @Composable
  operator fun invoke() {
    val colors = LocalWaColors.current
    // Top alignment, together with the icon's 1.dp top padding, keeps the icon level with the
    // first line of text when the text wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
      // The icon and the text both use colors.ok.
      WaIcon(icon, 16.dp, colors.ok, Modifier.padding(top = 1.dp))
      Text(text, color = colors.ok, style = WaType.small)
    }
  }
}
