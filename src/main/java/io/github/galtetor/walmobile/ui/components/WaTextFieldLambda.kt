/*
 * Draws a labelled text input built on BasicTextField. The text is controlled by the caller, who
 * passes value and updates it from onValueChange. Around the field are the label above, an
 * optional muted supporting line below and a rounded, bordered box. A shared decoration draws the
 * inner text and the placeholder. The keyboard type is chosen from isPassword, digits and
 * keyboardType in that order of priority. The keyboard's action key runs onAction through an
 * ActionLambda.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.MainShellFieldDecoration
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * Body of WaTextField. readOnly blocks editing, digits asks for the number keyboard,
 * supportingText is a muted line under the field and isError draws the field in the danger
 * colour; isPassword hides the text, keyboardType and imeAction pick the keyboard, placeholder
 * shows while the field is empty, mono sets the text in the monospace style and minLines above 1
 * makes it a multi-line field.
 */
class WaTextFieldLambda(
  value: String,
  onValueChange: (String) -> Unit,
  label: String,
  modifier: Modifier,
  readOnly: Boolean,
  changed: Int,
  changed1: Int,
  onAction: (() -> Unit)?,
  digits: Boolean,
  supportingText: String?,
  isError: Boolean,
  singleLine: Boolean,
  changed2: Int,
  changed3: Int,
  changed4: Int,
  changed5: Int,
  isPassword: Boolean,
  keyboardType: KeyboardType,
  imeAction: ImeAction,
  placeholder: String?,
  mono: Boolean,
  minLines: Int,
) {
  val changed: Byte
  val changed1: Byte
  val changed2: Byte
  val changed3: Int
  val changed4: Short
  val changed5: Short
  val digits: Boolean
  val isError: Boolean
  val label: String
  val modifier: Modifier
  val onAction: (() -> Unit)?
  val onValueChange: (String) -> Unit
  val readOnly: Boolean
  val singleLine: Boolean
  val supportingText: String?
  val value: String
  val isPassword: Boolean
  val keyboardType: KeyboardType
  val imeAction: ImeAction
  val placeholder: String?
  val mono: Boolean
  val minLines: Int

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
    this.isPassword = isPassword
    this.keyboardType = keyboardType
    this.imeAction = imeAction
    this.placeholder = placeholder
    this.mono = mono
    this.minLines = minLines
  }

  @Composable
  operator fun invoke() {
    val colors = LocalWaColors.current
    // Keyed on onAction, so the wrapper is rebuilt only when a different action is passed, not on
    // every recomposition.
    val runAction = remember(onAction) { ActionLambda(onAction, 0) }
    val shape = RoundedCornerShape(8.dp)
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // The label is always shown above the field, in secondary text colour at medium weight.
      Text(label, color = colors.text2, style = WaType.small.copy(fontWeight = FontWeight.Medium))
      BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
          .fillMaxWidth()
          .clip(shape)
          .background(colors.panel2)
          .border(1.dp, if (isError) colors.danger else colors.border, shape)
          .padding(horizontal = 12.dp, vertical = 10.dp),
        readOnly = readOnly,
        textStyle = (if (mono) WaType.mono else WaType.base).copy(color = colors.text),
        keyboardOptions = KeyboardOptions(
          keyboardType = when {
            // The order decides conflicts. isPassword wins over digits, which wins over
            // keyboardType, so isPassword with digits still gets the password keyboard.
            isPassword -> KeyboardType.Password
            digits -> KeyboardType.Number
            else -> keyboardType
          },
          imeAction = imeAction,
        ),
        // Without an action the keyboard key keeps its default behaviour (next field, done).
        keyboardActions = if (onAction != null) KeyboardActions(onAny = { runAction(this) }) else KeyboardActions.Default,
        singleLine = singleLine && minLines <= 1,
        minLines = minLines,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(colors.accent),
        decorationBox = { inner -> MainShellFieldDecoration(value, placeholder, colors, false).invoke(inner) },
      )
      // A null supportingText adds no line and no 6.dp gap under the field.
      if (supportingText != null) MutedText(supportingText, style = WaType.small)
    }
  }
}
