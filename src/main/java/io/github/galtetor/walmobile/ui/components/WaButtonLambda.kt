package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Re-invokes WaButton with every argument in constructor order, and icon may be null.
 */
class WaButtonLambda : (GapComposer, Int) -> Unit {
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
    // Narrowed to Short while changed stays an Int, so 0x18000 arrives as -32768.
    this.changed1 = changed1.toShort()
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

  override fun invoke(composer: GapComposer, flags: Int) {
    // Bit 0 is always set on changed before it goes through updateChangedFlags, while changed1 is
    // passed as stored.
    WaButton(
      text,
      onClick,
      modifier,
      style,
      enabled,
      loading,
      adaptive,
      bold,
      icon,
      composer,
      Updater.updateChangedFlags(changed or 1),
      changed1,
    )
  }
}
