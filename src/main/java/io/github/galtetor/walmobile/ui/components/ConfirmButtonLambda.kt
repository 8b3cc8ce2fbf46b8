package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/**
 * Re-invokes ConfirmButton with the captured arguments.
 */
class ConfirmButtonLambda(
  text: String,
  subtitle: String?,
  onClick: () -> Unit,
  modifier: Modifier,
  style: BtnStyle,
  enabled: Boolean,
  changed: Int,
  changed1: Int,
) : (GapComposer, Int) -> Unit {
  val changed: Short
  val changed1: Byte
  val enabled: Boolean
  val modifier: Modifier
  val onClick: () -> Unit
  val style: BtnStyle
  val subtitle: String?
  val text: String

  init {
    this.text = text
    this.subtitle = subtitle
    this.onClick = onClick
    this.modifier = modifier
    this.style = style
    this.enabled = enabled
    // Narrowed to Short, and changed1 to Byte. Flags outside -32768..32767 or -128..127 do not
    // round-trip, e.g. 200 becomes -56.
    this.changed = changed.toShort()
    this.changed1 = changed1.toByte()
  }

  override fun invoke(composer: GapComposer, flags: Int) {
    ConfirmButton(
      text,
      subtitle,
      onClick,
      modifier,
      style,
      enabled,
      composer,
      Updater.updateChangedFlags(changed.toInt() or 1),
      changed1,
    )
  }
}
