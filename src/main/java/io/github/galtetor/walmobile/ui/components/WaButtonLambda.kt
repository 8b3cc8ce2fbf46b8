/*
 * Draws the app's standard button, whose background and content colours come from one of three
 * styles. The content colour is shared by the label, the icon and the loading spinner. A chain of
 * modifiers adds, in order, optional full width, disabled dimming, a rounded clip, the fill, a
 * border for Ghost only, the click handler and the inner padding. small switches shape, padding,
 * icon size and text style together, so the compact and regular sizes stay consistent.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * Body of WaButton with every argument in constructor order, and icon may be null. loading shows
 * a spinner in place of the icon and ignores taps, adaptive stretches the button over the width
 * available, bold sets the label in semi-bold and small is the compact size used inside rows.
 */
class WaButtonLambda {
  constructor(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    style: BtnStyle,
    enabled: Boolean,
    loading: Boolean,
    adaptive: Boolean,
    bold: Boolean,
    icon: ImageVector?,
    changed: Int,
    changed1: Int,
    small: Boolean,
  ) {
    this.text = text
    this.onClick = onClick
    this.modifier = modifier
    this.style = style
    this.enabled = enabled
    this.loading = loading
    this.adaptive = adaptive
    this.bold = bold
    this.icon = icon
    this.changed = changed
    this.changed1 = changed1.toShort()
    this.small = small
  }

  val adaptive: Boolean
  val bold: Boolean
  val changed: Int
  val changed1: Short
  val enabled: Boolean
  val icon: ImageVector?
  val loading: Boolean
  val modifier: Modifier
  val onClick: () -> Unit
  val style: BtnStyle
  val text: String
  val small: Boolean

  @Composable
  operator fun invoke() {
    val colors = LocalWaColors.current
    // Each style yields a background and content pair. Primary and Danger draw white content on a
    // solid fill.
    val (background, content) = when (style) {
      BtnStyle.Primary -> colors.accent to Color.White
      BtnStyle.Danger -> colors.danger to Color.White
      // Ghost has no fill. Its text uses accent on dark themes and accent2 on light ones, so it
      // stays readable on either background.
      BtnStyle.Ghost -> Color.Transparent to if (colors.isDark) colors.accent else colors.accent2
    }
    // Small buttons get 6.dp corners and regular ones 8.dp. The border below reuses this shape so
    // that it follows the clip.
    val shape = RoundedCornerShape(if (small) 6.dp else 8.dp)
    Row(
      modifier = modifier
        .then(if (adaptive) Modifier.fillMaxWidth() else Modifier)
        .alpha(if (enabled) 1f else 0.5f)
        .clip(shape)
        .background(background)
        .then(if (style == BtnStyle.Ghost) Modifier.border(1.dp, colors.border, shape) else Modifier)
        .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick)
        .padding(horizontal = if (small) 10.dp else 18.dp, vertical = if (small) 5.dp else 10.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The spinner replaces the icon instead of appearing next to it, so the button keeps roughly
      // the same width while loading.
      if (loading) {
        CircularProgressIndicator(Modifier.size(if (small) 14.dp else 18.dp), color = content, strokeWidth = 2.dp)
      } else if (icon != null) {
        // The icon is 16.dp when small and 18.dp otherwise, in the content colour.
        WaIcon(icon, if (small) 16.dp else 18.dp, content)
      }
      // Labels stay on one line and end in an ellipsis when the button is too narrow. The weight
      // is semi-bold when bold is set and medium otherwise.
      Text(
        text,
        color = content,
        style = (if (small) WaType.small else WaType.base).copy(fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Medium),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}
