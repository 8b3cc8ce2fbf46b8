package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.material3.`SliderState$drag$2`
import androidx.compose.runtime.`GapComposer$$ExternalSyntheticLambda0`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.`Recomposer$$ExternalSyntheticLambda6`
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.node.NodeCoordinator

import coil3.`RealImageLoader$execute$2`

import io.github.galtetor.walmobile.core.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Kind selects the branch. Kind 0 prefills and focuses the composer. Any other kind reads the same
 * fields as other types and launches two coroutines in scope.
 */
internal class ComposerLaunchTask(
    private val editing: Any?,
    private val replyTo: Any?,
    private val textDelegate: Any?,
    private val focus: Any?,
    private val kind: Byte,
) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(scope: CoroutineScope): Any {
        return when (kind) {
            0 -> {
                // When editing, the draft is replaced by the message text, and null text becomes
                // an empty string.
                val message = editing as Message?
                message?.let { msg ->
                    (textDelegate as MutableState<String>).value = msg.text ?: ""
                }
                // Focus is requested only when there is a message to edit or a reply target.
                if (message != null || replyTo != null) {
                    // Any throwable from requestFocus is swallowed, so this branch still returns
                    // Unit.
                    try {
                        (focus as FocusRequester).requestFocus()
                    } catch (_: Throwable) {
                    }
                }
                Unit
            }

            else -> {
                // Starts two concurrent child coroutines; the second one's Job is the result
                val node = editing as BringIntoViewResponderNode
                scope.launch(
                    block = `RealImageLoader$execute$2`(
                        node,
                        replyTo as NodeCoordinator,
                        textDelegate as `Recomposer$$ExternalSyntheticLambda6`,
                        null,
                        10,
                    ) as suspend CoroutineScope.() -> Unit
                )
                scope.launch(
                    block = `SliderState$drag$2`(
                        node,
                        focus as `GapComposer$$ExternalSyntheticLambda0`,
                        null,
                        7,
                    ) as suspend CoroutineScope.() -> Unit
                )
            }
        }
    }
}
