/*
 * Turns the engine's WaStatus into a labelled, coloured badge, with the status message beside it
 * in full mode.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.core.WaState
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.ui.theme.WaType

/** Body of WaStatePill: the engine state as a badge; unless compact, the state's message follows it. */
internal class WaStatePillLambda(
    private val status: WaStatus,
    private val compact: Boolean,
    private val modifier: Modifier,
    private val changed: Int,
    defaults: Int,
) {
    private val defaults: Byte = defaults.toByte()

    @Composable
    operator fun invoke() {
        // As an expression without an else branch, this when must name every WaState. States still
        // in progress share amber, Ready alone is green, and Qr, Disconnected and Error are red.
        val (label, tone) = when (status.state) {
            WaState.Idle -> "Stopped" to BadgeTone.Gray
            WaState.Starting -> "Starting…" to BadgeTone.Amber
            WaState.Qr -> "Not linked" to BadgeTone.Red
            WaState.Authenticating -> "Linking…" to BadgeTone.Amber
            WaState.Syncing -> "Syncing…" to BadgeTone.Amber
            WaState.Ready -> "Connected" to BadgeTone.Green
            WaState.Disconnected -> "Disconnected" to BadgeTone.Red
            WaState.Error -> "Error" to BadgeTone.Red
        }
        val message = status.message
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Badge(label, tone)
            // The message appears only when compact is false and it holds non-blank text; a null,
            // empty or whitespace-only message leaves the badge alone. MutedText limits it to two
            // lines.
            if (!compact && !message.isNullOrBlank()) {
                MutedText(message, style = WaType.small, maxLines = 2)
            }
        }
    }
}
