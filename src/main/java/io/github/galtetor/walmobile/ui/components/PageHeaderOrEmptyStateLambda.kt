/*
 * Draws one of two layouts, picked by which constructor was used. The first constructor builds a
 * page header, with the icon in an accent circle, a title and an optional subtitle. The second
 * builds a centered empty-state placeholder that shows caller content under the title. Both share
 * one untyped field, subtitleOrContent, and invoke casts it back according to variant, so the two
 * must always be set together by the same constructor.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * Body of either PageHeader or EmptyState. Which constructor built it fixes both
 * variant and the runtime type of subtitleOrContent.
 */
class PageHeaderOrEmptyStateLambda {
  /**
   * Page header form: it sets variant 0 and stores the subtitle String in subtitleOrContent.
   */
  constructor(
    icon: ImageVector,
    title: String,
    subtitle: String,
    modifier: Modifier,
    changed: Int,
  ) {
    this.variant = 0
    this.icon = icon
    this.title = title
    this.subtitleOrContent = subtitle
    this.modifier = modifier
    this.changed = changed.toShort()
  }

  /**
   * Empty-state form: it sets variant 1 and stores the composable content in subtitleOrContent.
   */
  constructor(
    icon: ImageVector,
    title: String,
    modifier: Modifier,
    content: @Composable () -> Unit,
    changed: Int,
  ) {
    this.variant = 1
    this.icon = icon
    this.title = title
    this.subtitleOrContent = content
    this.modifier = modifier
    this.changed = changed.toShort()
  }

  // 0 draws PageHeader, anything else EmptyState
  val variant: Byte
  // The subtitle for PageHeader or the content for EmptyState
  val subtitleOrContent: Any
  val changed: Short
  val icon: ImageVector
  val modifier: Modifier
  val title: String

  @Suppress("UNCHECKED_CAST")
  @Composable
  operator fun invoke() {
    val colors = LocalWaColors.current
    when (variant.toInt()) {
      0 -> {
        // Safe only because variant 0 is set solely by the String constructor.
        val subtitle = subtitleOrContent as String
        // Page title with its icon and, when not empty, the subtitle.
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
          // A 40.dp accent circle with a 22.dp white icon, so the icon sits with 9.dp of margin on
          // each side.
          Box(Modifier.size(40.dp).clip(CircleShape).background(colors.accent), contentAlignment = Alignment.Center) {
            WaIcon(icon, 22.dp, Color.White)
          }
          Column {
            // The title uses the auth title style with its size overridden to 20/26 sp.
            Text(title, color = colors.text, style = WaType.authTitle.copy(fontSize = 20.sp, lineHeight = 26.sp))
            // An empty subtitle ("") adds no muted line, so a header can show only its title.
            if (subtitle.isNotEmpty()) MutedText(subtitle, style = WaType.small)
          }
        }
      }
      else -> {
        // Matches the second constructor, which is the only one that sets variant 1.
        val content = subtitleOrContent as @Composable () -> Unit
        // Centered placeholder for an empty list or page, with the content below the title.
        Column(
          modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 16.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          WaIcon(icon, 44.dp, colors.muted)
          Text(title, color = colors.text2, style = WaType.base, textAlign = TextAlign.Center)
          // The content is composed inside the Column, so it follows the same 10.dp spacing and
          // centering as the title.
          content()
        }
      }
    }
  }
}
