package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags

/** Recomposes [SetupRecoveryScreen] with the same arguments. */
class SetupRecoveryScreenRestart(
    private val recoveryKey: String,
    private val onDone: () -> Unit,
    changed: Int,
    private val kind: Byte,
) : (GapComposer, Int) -> Unit {
    override fun invoke(composer: GapComposer, changed: Int) {
        when (kind.toInt()) {
            // Both kinds make the same call with the captured key and callback; the changed flags
            // are rebuilt from 1 rather than taken from the caller.
            0 -> SetupRecoveryScreen(recoveryKey, onDone, composer, updateChangedFlags(1))
            else -> SetupRecoveryScreen(recoveryKey, onDone, composer, updateChangedFlags(1))
        }
    }
}
