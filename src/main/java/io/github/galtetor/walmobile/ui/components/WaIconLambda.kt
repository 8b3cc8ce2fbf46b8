package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors

/**
 * Body of WaIcon. tint is carried as a raw Long (Color.value), and contentDescription may be null.
 */
class WaIconLambda(
  imageVector: ImageVector,
  size: Float,
  tint: Long,
  modifier: Modifier,
  contentDescription: String?,
  changed: Int,
  changed1: Int,
) {
  val changed: Int
  val changed1: Byte
  val contentDescription: String?
  val imageVector: ImageVector
  val modifier: Modifier
  val size: Float
  val tint: Long

  init {
    this.imageVector = imageVector
    this.size = size
    this.tint = tint
    this.modifier = modifier
    this.contentDescription = contentDescription
    this.changed = changed
    // changed stays a full Int, but changed1 is cut to a Byte, so 300 becomes 44.
    this.changed1 = changed1.toByte()
  }

  @Composable
  operator fun invoke() {
    // An unspecified tint falls back to the secondary text colour.
    val color = Color(tint.toULong()).takeOrElse { LocalWaColors.current.text2 }
    Icon(imageVector, contentDescription, modifier.size(size.dp), tint = color)
  }
}
