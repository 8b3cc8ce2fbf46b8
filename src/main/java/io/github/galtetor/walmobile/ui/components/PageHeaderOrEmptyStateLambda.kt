package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Restart lambda for either PageHeader or EmptyState. Which constructor built it fixes both
 * variant and the runtime type of subtitleOrContent.
 */
class PageHeaderOrEmptyStateLambda : (GapComposer, Int) -> Unit {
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
    // Only the low 16 bits survive, so 0x12345 is stored as 0x2345.
    this.changed = changed.toShort()
  }

  constructor(
    icon: ImageVector,
    title: String,
    modifier: Modifier,
    content: Function2<*, *, *>,
    changed: Int,
  ) {
    this.variant = 1
    this.icon = icon
    this.title = title
    this.subtitleOrContent = content
    this.modifier = modifier
    this.changed = changed.toShort()
  }

  // 0 re-invokes PageHeader, anything else EmptyState
  val variant: Byte
  // The subtitle for PageHeader or the content for EmptyState
  val subtitleOrContent: Any
  val changed: Short
  val icon: ImageVector
  val modifier: Modifier
  val title: String

  override fun invoke(composer: GapComposer, flags: Int) {
    when (variant.toInt()) {
      0 -> {
        // This cast cannot fail, because variant 0 is set only by the constructor that stores a
        // String.
        val subtitle = subtitleOrContent as String
        PageHeader(
          icon,
          title,
          subtitle,
          modifier,
          composer,
          Updater.updateChangedFlags(changed.toInt() or 1),
        )
      }
      else -> {
        val content = subtitleOrContent as Function2<*, *, *>
        EmptyState(
          icon,
          title,
          modifier,
          content,
          composer,
          Updater.updateChangedFlags(changed.toInt() or 1),
        )
      }
    }
  }
}
