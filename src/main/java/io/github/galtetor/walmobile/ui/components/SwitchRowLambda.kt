/*
 * Draws a full-width row with a label and a switch. Tapping anywhere on the row toggles the value
 * through a ToggleLambda, which calls onCheckedChange with the opposite of checked. The Switch
 * itself reports through the same callback, so the caller keeps the state and feeds it back
 * through checked. The enabled flag gates both the row click and the switch.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/** Body of SwitchRow: a label with a switch; tapping anywhere on the row flips it. */
class SwitchRowLambda(
  changed: Int,
  changed1: Int,
  modifier: Modifier,
  label: String,
  onCheckedChange: (Boolean) -> Unit,
  checked: Boolean,
  enabled: Boolean,
) {
  val changed1: Byte
  val checked: Boolean
  val enabled: Boolean
  val label: String
  val modifier: Modifier
  /**
   * Called with the new value, whether the row or the switch is tapped. Nothing changes on screen
   * until the caller passes an updated checked value.
   */
  val onCheckedChange: (Boolean) -> Unit

  init {
    this.changed1 = changed1.toByte()
    this.modifier = modifier
    this.label = label
    this.onCheckedChange = onCheckedChange
    this.checked = checked
    this.enabled = enabled
  }

  @Composable
  operator fun invoke() {
    val colors = LocalWaColors.current
    Row(
      modifier
        .fillMaxWidth()
        .clickable(enabled = enabled, role = Role.Switch, onClick = ToggleLambda(onCheckedChange, checked, 0))
        .padding(vertical = 6.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) gives the label all remaining width, pushing the switch to the end of the row.
      // Long labels wrap instead of shrinking the switch.
      Text(label, Modifier.weight(1f), color = colors.text, style = WaType.base)
      // The Switch handles its own taps and passes its new value straight to onCheckedChange. The
      // row's click handler covers the rest of the row.
      Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
          checkedThumbColor = Color.White,
          checkedTrackColor = colors.accent,
          uncheckedThumbColor = colors.muted,
          uncheckedTrackColor = colors.panel2,
          uncheckedBorderColor = colors.border,
        ),
      )
    }
  }
}
