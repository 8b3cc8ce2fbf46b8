package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.Composable

import io.github.galtetor.walmobile.core.Message

internal class MessageDialogRestart(
    private val message: Message,
    private val function: () -> Unit,
    private val kind: Byte,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Kind 0 shows the edit history and any other value shows reactions. Both receive
        // function.
        when (kind) {
            0 -> {
                EditHistoryDialog(message, function)
            }

            else -> {
                ReactionsDialog(message, function)
            }
        }

    }
}
