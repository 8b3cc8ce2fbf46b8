/*
 * Runs when the composer is opened for an edit or a reply target. For kind 0 it copies the edited
 * message's text into the text state and moves focus to the field. The returned Unit carries no
 * result.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import io.github.galtetor.walmobile.core.Message

import kotlinx.coroutines.CoroutineScope

/**
 * Kind selects the branch. Kind 0 prefills and focuses the composer; any other kind does nothing.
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
        return when (kind.toInt()) {
            0 -> {
                // editing must be a Message or null. textDelegate is cast only when there is a
                // message, and the FocusRequester cast sits inside the try, so a wrong focus type
                // is swallowed as well.
                val message = editing as Message?
                message?.let { msg ->
                    (textDelegate as MutableState<String>).value = msg.text ?: ""
                }
                // Focus is requested whenever there is an edit or a reply target, even when there
                // is no text to copy.
                if (message != null || replyTo != null) {
                    // Focus is best-effort: any Throwable from requestFocus is swallowed, so the
                    // launch never fails on it.
                    try {
                        (focus as FocusRequester).requestFocus()
                    } catch (_: Throwable) {
                    }
                }
                Unit
            }

            else -> Unit
        }
    }
}
