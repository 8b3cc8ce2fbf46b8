/*
 * Resets a composer state, to an empty string for kind 0 or to false for any other kind, and only
 * then runs function, so the callback always sees the cleared state.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.MutableState

internal class ClearAndInvoke(
    private val function: () -> Unit,
    private val state: MutableState<Any?>,
    private val kind: Byte,
) : () -> Unit {
    override fun invoke() {
        when (kind.toInt()) {
            0 -> {
                state.value = ""
            }

            else -> {
                state.value = false
            }
        }

        function()
    }
}
