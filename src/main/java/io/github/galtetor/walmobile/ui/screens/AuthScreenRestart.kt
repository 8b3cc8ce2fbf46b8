package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags

/** Recomposes [LoginScreen] or [RecoverScreen] with the same arguments. */
class AuthScreenRestart(
    private val actions: AuthActions,
    private val onSwitch: () -> Unit,
    changed: Int,
    private val kind: Byte,
) : (GapComposer, Int) -> Unit {
    override fun invoke(composer: GapComposer, changed: Int) {
        when (kind.toInt()) {
            // Kind 0 restarts LoginScreen and any other kind restarts RecoverScreen, both with the
            // same actions and switch callback.
            0 -> LoginScreen(actions, onSwitch, composer, updateChangedFlags(1))
            else -> RecoverScreen(actions, onSwitch, composer, updateChangedFlags(1))
        }
    }
}
