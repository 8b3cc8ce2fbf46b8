/*
 * Shows a button that needs two taps before it acts, so a single accidental tap cannot trigger
 * onClick. The armed flag is local composition state: the first tap sets it, and the button then
 * changes its label and shows a Cancel button next to it. A second tap clears the flag and then
 * calls onClick.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * Body of ConfirmButton with the captured arguments: the first tap arms it ("Tap again to
 * confirm"), the second runs onClick.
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
) {
  val changed: Int
  val changed1: Int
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
    this.changed = changed
    this.changed1 = changed1
  }

  @Composable
  operator fun invoke() {
    // remember keeps the flag across recompositions but not after the button leaves composition,
    // so a screen change disarms it.
    var armed by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        WaButton(
          if (armed) "Tap again to confirm" else text,
          {
            // armed is cleared before onClick runs, so the button is back at its normal label even
            // if onClick recomposes or navigates.
            if (armed) {
              armed = false
              onClick()
            } else {
              armed = true
            }
          },
          style = style,
          enabled = enabled,
        )
        // Cancel only disarms and is not tied to enabled, so it stays tappable while the main
        // button is disabled.
        if (armed) WaButton("Cancel", { armed = false }, style = BtnStyle.Ghost)
      }
      // A null subtitle adds no line and no 6.dp gap.
      if (subtitle != null) MutedText(subtitle, style = WaType.small)
    }
  }
}
