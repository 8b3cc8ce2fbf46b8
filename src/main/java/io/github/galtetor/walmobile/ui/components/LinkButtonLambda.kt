/*
 * Draws a text link that can be tapped, with an optional leading icon, in the link colour or a
 * colour the caller gives. The colour arrives as a raw Long and is turned back into a Color, and
 * that one tint colours both the icon and the text. There is no enabled flag, so the link always
 * reacts to taps.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * Body of LinkButton. style and icon may be null, and color is carried as a raw Long.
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
) {
  val changed: Int
  val changed1: Int
  /**
   * Raw colour value, decoded with Color(color.toULong()) in invoke.
   */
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
    this.changed = changed
    this.changed1 = changed1
  }

  @Composable
  operator fun invoke() {
    // An unspecified colour falls back to the link colour, a null style to the base style.
    val tint = Color(color.toULong()).takeOrElse { LocalWaColors.current.link }
    Row(
      modifier
        .clip(RoundedCornerShape(4.dp))
        .clickable(role = Role.Button, onClick = onClick)
        .padding(horizontal = 4.dp, vertical = 4.dp),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The icon is a fixed 16.dp whatever the text style, and it takes the same tint as the text.
      if (icon != null) WaIcon(icon, 16.dp, tint)
      Text(text, color = tint, style = style ?: WaType.base)
    }
  }
}
