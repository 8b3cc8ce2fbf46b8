package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import io.github.galtetor.walmobile.ui.MainShellLambda37

/** Recomposes [SetupRecoveryScreen] with the same arguments. */
class SetupRecoveryScreenRestart(
    private val recoveryKey: String,
    private val onDone: () -> Unit,
    changed: Int,
    private val kind: Byte,
) {
    @Composable
    operator fun invoke() {
        when (kind.toInt()) {
            // Both kinds make the same call with the captured key and callback.
            0 -> Screen()
            else -> Screen()
        }
    }

    /** Shows a new recovery key once; Continue needs the tick that it was stored. */
    @Composable
    private fun Screen() {
        val stored = remember { mutableStateOf(false) }
        AuthShell(
            "Store your recovery key",
            "It is the only way back in if you forget your password. It is shown only this once.",
        ) {
            MainShellLambda37(recoveryKey, onDone, stored, 11.toByte())()
        }
    }
}
