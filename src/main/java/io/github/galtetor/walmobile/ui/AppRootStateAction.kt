package io.github.galtetor.walmobile.ui

import androidx.compose.runtime.MutableState

/** Login gate: enter or leave recovery-code mode. */
internal class AppRootStateAction(
    private val state: MutableState<Boolean>,
    private val enable: Boolean,
) : () -> Unit {

    override fun invoke() {
        // enable is stored as given: true opens recovery-code mode, false returns to login.
        if (enable) state.value = true else state.value = false
    }
}
