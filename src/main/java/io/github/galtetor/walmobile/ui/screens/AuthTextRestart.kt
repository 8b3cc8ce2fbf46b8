package io.github.galtetor.walmobile.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.sp

import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/** Recomposes [PasswordHints] or [RecoveryKeyBox] with the same text. */
class AuthTextRestart(
    private val text: String,
    changed: Int,
    private val kind: Byte,
) : (GapComposer, Int) -> Unit {
    override fun invoke(composer: GapComposer, changed: Int) {
        when (kind.toInt()) {
            // Kind 0 restarts PasswordHints and any other kind restarts RecoveryKeyBox. Both get
            // the captured text, with changed flags rebuilt from 1 rather than taken from the
            // incoming value.
            0 -> PasswordHints(text, composer, updateChangedFlags(1))
            else -> RecoveryKeyBox(text, composer, updateChangedFlags(1))
        }
    }
}

/** A small monospaced line of [text] in the theme's text colour. */
internal fun monoText(text: String): @Composable () -> Unit = {
    Text(
        text,
        color = LocalWaColors.current.text,
        style = WaType.mono.copy(fontSize = 10.sp, lineHeight = 13.sp),
    )
}
