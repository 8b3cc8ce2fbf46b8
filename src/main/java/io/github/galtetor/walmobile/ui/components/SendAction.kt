/*
 * Decides what one press of send does and hands the work to a task run through launchSend, with
 * the shared sending and failed states. An edit is sent only when the draft is non-blank and
 * differs from the original text; otherwise the draft is cleared and onDone is called without
 * sending. For a new message, an attachment takes precedence over text, and a blank draft with no
 * attachment does nothing.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.MutableState
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.ui.OutgoingFile
import kotlinx.coroutines.CoroutineScope

/** Send action of the composer: saves the edit of [editing] when one is in progress,
 *  otherwise sends the attachment (with the draft as caption) or the draft text. */
class SendAction(
    private val disabled: Boolean,
    private val editing: Message?,
    private val onDone: () -> Unit,
    private val draft: MutableState<String>,
    private val attachment: MutableState<OutgoingFile?>,
    private val sender: LocalSender,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val chatId: String,
    private val replyTo: Message?,
    private val busy: MutableState<Boolean>,
) : Function0<Unit> {

    override operator fun invoke() {
        // When disabled, the whole press does nothing, and the draft is not cleared either.
        if (this.disabled) return

        val text: String = this.draft.value

        val file: OutgoingFile? = this.attachment.value

        val editing: Message? = this.editing
        val onDone = this.onDone
        val sender = this.sender
        val scope = this.scope
        val sending = this.sending
        val failed = this.failed

        if (editing != null) { // editing an existing message
            // For example, editing "hi" to "hi" or to "  " sends nothing; it only clears the draft
            // and calls onDone.
            if (!text.isBlank() && text != editing.text) {
                launchSend(scope, sending, failed) { ComposerSendTask(sender, editing, text, onDone, draft, null, 0)() }
            } else {
                draft.value = ""
                onDone()
            }
        } else { // new message: attachment or text
            val chatId = this.chatId
            val replyTo = this.replyTo
            // An attachment is sent even with a blank draft; the draft text then goes along as its
            // caption.
            if (file != null) {
                launchSend(scope, sending, failed) { ComposerSendFileTask(sender, chatId, file, text, replyTo, onDone, this.busy, attachment, draft)() }
            } else if (!text.isBlank()) {
                launchSend(scope, sending, failed) { ComposerSendTextTask(sender, chatId, text, replyTo, onDone, draft)() }
            }
        }
    }
}
