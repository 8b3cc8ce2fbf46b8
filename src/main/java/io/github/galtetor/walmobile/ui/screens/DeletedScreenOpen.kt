/*
 * Ties one open callback to a chat and a message, so a later call with no arguments hands their
 * two ids to it.
 */
package io.github.galtetor.walmobile.ui.screens

import io.github.galtetor.walmobile.core.ChatRef
import io.github.galtetor.walmobile.core.Message

class DeletedScreenOpen(
    val onOpen: (String, String) -> Unit,
    val chat: ChatRef,
    val message: Message
) : () -> Unit {
    /**
     * Passes the chat id first, then the message id.
     */
    override fun invoke() {
        onOpen(chat.id, message.id)
    }
}
