package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/**
 * Re-invokes WaTextField_wgoceCA. changed, changed1 and changed2 are passed as plain Byte
 * arguments, never through updateChangedFlags.
 */
class WaTextFieldLambda(
  value: String,
  onValueChange: (String) -> Unit,
  label: String,
  modifier: Modifier,
  readOnly: Boolean,
  changed: Int,
  changed1: Int,
  onAction: () -> Unit,
  digits: Boolean,
  supportingText: String?,
  isError: Boolean,
  singleLine: Boolean,
  changed2: Int,
  changed3: Int,
  changed4: Int,
  changed5: Int,
) : (GapComposer, Int) -> Unit {
  val changed: Byte
  val changed1: Byte
  val changed2: Byte
  /**
   * Only changed3 is kept as a full Int. changed4 and changed5 are cut to Short, and changed
   * through changed2 to Byte.
   */
  val changed3: Int
  val changed4: Short
  val changed5: Short
  val digits: Boolean
  val isError: Boolean
  val label: String
  val modifier: Modifier
  val onAction: () -> Unit
  val onValueChange: (String) -> Unit
  val readOnly: Boolean
  val singleLine: Boolean
  val supportingText: String?
  val value: String

  init {
    this.value = value
    this.onValueChange = onValueChange
    this.label = label
    this.modifier = modifier
    this.readOnly = readOnly
    this.changed = changed.toByte()
    this.changed1 = changed1.toByte()
    this.onAction = onAction
    this.digits = digits
    this.supportingText = supportingText
    this.isError = isError
    this.singleLine = singleLine
    this.changed2 = changed2.toByte()
    this.changed3 = changed3
    this.changed4 = changed4.toShort()
    this.changed5 = changed5.toShort()
  }

  override fun invoke(composer: GapComposer, flags: Int) {
    // Bit 0 is forced only on changed3. changed4 goes through updateChangedFlags unmodified, and
    // changed5 is passed as stored.
    WaTextField_wgoceCA(
      value,
      onValueChange,
      label,
      modifier,
      readOnly,
      changed,
      changed1,
      onAction,
      digits,
      supportingText,
      isError,
      singleLine,
      changed2,
      composer,
      Updater.updateChangedFlags(changed3 or 1),
      Updater.updateChangedFlags(changed4.toInt()),
      changed5,
    )
  }
}
