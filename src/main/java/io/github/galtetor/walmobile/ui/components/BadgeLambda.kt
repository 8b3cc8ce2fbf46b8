/*
 * Draws a small pill-shaped status label whose colour comes from its tone. The tone is mapped once
 * to a foreground colour, and that colour then tints the text, the optional icon and, at reduced
 * alpha, the pill background, so all three share one hue. Theme colours come from LocalWaColors.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * Body of Badge with the captured arguments, and icon may be null.
 */
class BadgeLambda(
  text: String,
  tone: BadgeTone,
  icon: ImageVector?,
  modifier: Modifier,
  changed: Int,
  changed1: Int,
) {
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
    this.changed = changed.toByte()
    this.changed1 = changed1.toByte()
  }

  @Composable
  operator fun invoke() {
    val colors = LocalWaColors.current
    // Green, Red and Gray follow the theme, while Amber is a fixed colour that is the same in
    // light and dark themes.
    val fg = when (tone) {
      BadgeTone.Green -> colors.ok
      BadgeTone.Amber -> Color(0xFFB7791F)
      BadgeTone.Red -> colors.danger
      BadgeTone.Gray -> colors.muted
    }
    // RoundedCornerShape(50) rounds each corner by 50 percent, giving a pill. The fill is fg at 22
    // percent alpha on dark themes and 12 percent on light ones, so the text stays readable
    // against it.
    Row(
      modifier
        .clip(RoundedCornerShape(50))
        .background(fg.copy(alpha = if (colors.isDark) 0.22f else 0.12f))
        .padding(horizontal = 8.dp, vertical = 2.dp),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The 4.dp spacing applies only when an icon is present, because a single Text child has no
      // gap.
      if (icon != null) WaIcon(icon, 12.dp, fg)
      // maxLines = 1 keeps the badge one line high.
      Text(text, color = fg, style = WaType.tiny.copy(fontWeight = FontWeight.SemiBold), maxLines = 1)
    }
  }
}
