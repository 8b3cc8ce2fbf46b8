/*
 * Sends one picked file to a chat. It is sent as a document when the user ticked that option and
 * with automatic kind detection otherwise. Afterwards it clears the composer's file, document flag
 * and text, then calls onDone.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.MutableState

import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.SendMediaKind
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.ui.OutgoingFile

internal class ComposerSendFileTask(
    private val sender: LocalSender,
    private val chatId: String,
    private val f: OutgoingFile,
    private val body: String,
    private val replyTo: Message?,
    private val onDone: () -> Unit,
    private val asDocument: MutableState<Boolean>,
    private val file: MutableState<OutgoingFile?>,
    private val text: MutableState<String>,
) {
    suspend operator fun invoke() {
        // A blank body sends no caption, and replyTo contributes only its id.
        sender.sendFile(
            chatId,
            f,
            if (asDocument.value) SendMediaKind.Document else SendMediaKind.Auto,
            body.ifBlank { null },
            replyTo?.id,
        )
        // These resets run only after sendFile returns, so a throwing send leaves the picked file,
        // the flag and the text in place for another try.
        file.value = null
        asDocument.value = false
        text.value = ""
        onDone()
    }
}
