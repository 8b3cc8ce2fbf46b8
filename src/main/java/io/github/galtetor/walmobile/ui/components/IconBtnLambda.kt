/*
 * Draws a round, tappable icon button of a given size. Colours arrive as raw Long values and are
 * turned back into Color, and an unspecified value falls back to a default: transparent for the
 * container and the theme's secondary text colour for the icon. Disabled state is shown by
 * lowering alpha, and adaptive picks whether that dimming applies to the whole button or only to
 * the icon.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors

/**
 * Body of IconBtn. containerColor and tint are carried as raw Longs (Color.value), and
 * contentDescription may be null. adaptive dims the icon, not the container, while disabled.
 */
class IconBtnLambda(
  imageVector: ImageVector,
  contentDescription: String?,
  onClick: () -> Unit,
  modifier: Modifier,
  enabled: Boolean,
  size: Float,
  iconSize: Float,
  containerColor: Long,
  adaptive: Boolean,
  changed: Int,
  changed1: Int,
  tint: Long,
) {
  val adaptive: Boolean
  val changed: Int
  val changed1: Short
  val containerColor: Long
  val contentDescription: String?
  val enabled: Boolean
  val iconSize: Float
  val imageVector: ImageVector
  val modifier: Modifier
  val onClick: () -> Unit
  val size: Float
  val tint: Long

  init {
    this.imageVector = imageVector
    this.contentDescription = contentDescription
    this.onClick = onClick
    this.modifier = modifier
    this.enabled = enabled
    this.size = size
    this.iconSize = iconSize
    this.containerColor = containerColor
    this.adaptive = adaptive
    this.changed = changed
    this.changed1 = changed1.toShort()
    this.tint = tint
  }

  @Composable
  operator fun invoke() {
    val colors = LocalWaColors.current
    // Disabled buttons are drawn at 40 percent opacity, and enabled ones at full opacity.
    val dim = if (enabled) 1f else 0.4f
    Box(
      modifier
        .size(size.dp)
        .alpha(if (adaptive) 1f else dim)
        .clip(CircleShape)
        .background(Color(containerColor.toULong()).takeOrElse { Color.Transparent })
        .clickable(enabled = enabled, role = Role.Button, onClickLabel = contentDescription, onClick = onClick),
      contentAlignment = Alignment.Center,
    ) {
      // The icon keeps its own iconSize inside the size-by-size box and is centered by
      // contentAlignment.
      Icon(
        imageVector,
        contentDescription,
        Modifier.size(iconSize.dp).alpha(if (adaptive) dim else 1f),
        tint = Color(tint.toULong()).takeOrElse { colors.text2 },
      )
    }
  }
}
