/*
 * Sends body as a text message to chatId, replying to replyTo when it is set, then clears the text
 * state and calls onDone. If the send throws, the text stays in the composer.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.MutableState

import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.engine.LocalSender

internal class ComposerSendTextTask(
    private val sender: LocalSender,
    private val chatId: String,
    private val body: String,
    private val replyTo: Message?,
    private val onDone: () -> Unit,
    private val text: MutableState<String>,
) {
    suspend operator fun invoke() {
        sender.sendText(chatId, body, replyTo?.id)
        text.value = ""
        onDone()
    }
}
