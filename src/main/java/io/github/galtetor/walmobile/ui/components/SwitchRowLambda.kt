package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class SwitchRowLambda(
  changed: Int,
  changed1: Int,
  modifier: Modifier,
  label: String,
  onCheckedChange: (Boolean) -> Unit,
  checked: Boolean,
  enabled: Boolean,
) : (GapComposer, Int) -> Unit {
  val changed1: Byte
  val checked: Boolean
  val enabled: Boolean
  val label: String
  val modifier: Modifier
  val onCheckedChange: (Boolean) -> Unit

  init {
    this.changed1 = changed1.toByte()
    this.modifier = modifier
    this.label = label
    this.onCheckedChange = onCheckedChange
    this.checked = checked
    this.enabled = enabled
  }

  override fun invoke(composer: GapComposer, flags: Int) {
    SwitchRow(
      Updater.updateChangedFlags(385),
      changed1,
      composer,
      modifier,
      label,
      onCheckedChange,
      checked,
      enabled,
    )
  }
}
