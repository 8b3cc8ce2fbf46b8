/*
 * Finishes a composer action chosen by kind. Kind 0 saves new text for an existing message. Any
 * other kind sends a recorded voice file and then deletes it.
 */
package io.github.galtetor.walmobile.ui.components

import android.net.Uri

import androidx.compose.runtime.MutableState

import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.SendMediaKind
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.ui.OutgoingFile

import java.io.File

internal class ComposerSendTask(
    private val sender: LocalSender,
    private val message: Message?,
    private val body: String,
    private val onDone: () -> Unit,
    private val textState: MutableState<String>?,
    private val file: File?,
    private val kind: Byte,
) {
    suspend operator fun invoke() {
        when (kind.toInt()) {
            0 -> {
                // Kind 0 requires message and textState to be non-null. The text is cleared and
                // onDone runs only after the edit call returns.
                sender.edit(message!!.id, body)
                textState!!.value = ""
                onDone()
            }

            else -> {
                // Other kinds require file. Its length is read here as the OutgoingFile size.
                val file = file!!
                try {
                    val voice = OutgoingFile(
                        Uri.fromFile(file),
                        "voice.ogg",
                        "audio/ogg",
                        file.length(),
                    )
                    // The send is tagged Voice with a null caption. message, when present,
                    // supplies the reply id.
                    sender.sendFile(
                        body,
                        voice,
                        SendMediaKind.Voice,
                        null,
                        message?.id
                    )
                    onDone()
                } finally {
                    // The recording is deleted in finally whether the send succeeds or throws,
                    // while onDone runs only on success.
                    file.delete()
                }
            }
        }
    }
}
