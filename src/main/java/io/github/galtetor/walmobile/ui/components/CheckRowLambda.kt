/*
 * Draws one checkbox row whose checked state belongs to the caller: invoke() reads the captured
 * values each time it composes and never changes them itself. Taps on the box and on the rest of
 * the row both reach onCheckedChange, so the box only shows a new state once the caller supplies a
 * new checked value.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * Body of CheckRow, built from captured values: a checkbox with its label; tapping the label
 * ticks it too.
 */
internal class CheckRowLambda(
    changed: Int,
    defaults: Int,
    private val modifier: Modifier,
    private val label: String,
    private val onCheckedChange: Function1<Any?, Unit>,
    private val checked: Boolean,
    private val enabled: Boolean,
) {
    // Stored narrowed, as the generated restart lambda keeps them
    private val changed: Short = changed.toShort()
    private val defaults: Byte = defaults.toByte()

    @Composable
    operator fun invoke() {
        // Colours come from the composition local, so the row follows whichever palette encloses
        // it.
        val colors = LocalWaColors.current
        // The whole padded row is the tap target, announced with the checkbox role; with enabled
        // false, the clickable ignores taps, as the disabled Checkbox does.
        Row(
            modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, role = Role.Checkbox, onClick = ToggleLambda(onCheckedChange, checked, 1))
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The box hands its own change straight to the caller's callback, while the row uses
            // ToggleLambda built from that callback and the current checked value.
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
                colors = CheckboxDefaults.colors(checkedColor = colors.accent, uncheckedColor = colors.muted),
            )
            // The label is plain text with no click handler of its own, so taps on it are caught
            // by the row's clickable.
            Text(label, color = colors.text, style = WaType.base)
        }
    }
}
