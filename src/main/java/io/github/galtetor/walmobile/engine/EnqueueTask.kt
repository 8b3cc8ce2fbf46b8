/*
 * Wraps one pending message action as a suspend lambda, so a caller can hold it and run it later.
 * invoke picks the LocalSender call by kind. A null text is sent as an empty string, which for a
 * reaction removes it.
 */
package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.core.Message

/**
 * One message action run through [sender]: kind 0 deletes [message] for everyone, kind 1 edits
 * it to [text], any other kind reacts to it with [text] as the emoji. The fourth argument is the
 * unused continuation slot of the callers' compiled form.
 */
class EnqueueTask(
    private val sender: LocalSender,
    private val message: Message,
    private val text: String?,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
    private val kind: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        when (kind) {
            0 -> sender.deleteForEveryone(message.id)
            1 -> sender.edit(message.id, text.orEmpty())
            else -> sender.react(message.id, text.orEmpty())
        }
    }
}
