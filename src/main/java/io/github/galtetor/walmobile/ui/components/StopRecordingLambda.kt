/*
 * Binds the composer's stop-recording action to a parameterless function. The discard and send
 * buttons each hold one instance, which forwards the recorder, state holders, sender, chat id,
 * reply target, callback and scope to stopRecording.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.MutableState
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.media.VoiceRecorder
import kotlin.Unit
import kotlinx.coroutines.CoroutineScope

/** Calls [stopRecording], passing `false` when [classId] is 0 and `true` otherwise. */
class StopRecordingLambda(
    recorder: VoiceRecorder,
    firstState: MutableState<*>,
    secondState: MutableState<*>,
    sender: LocalSender,
    text: String,
    message: Message?,
    function: Function0<*>,
    scope: CoroutineScope,
    thirdState: MutableState<*>,
    classId: Byte,
) : Function0<Any?> {
    /**
     * Every constructor argument is kept so that invoke can pass all of them, unchanged and in
     * order, to stopRecording.
     */
    val classId: Byte = classId
    val recorder: VoiceRecorder = recorder
    val firstState: MutableState<*> = firstState
    val secondState: MutableState<*> = secondState
    val sender: LocalSender = sender
    val text: String = text
    val message: Message? = message
    val function: Function0<*> = function
    val scope: CoroutineScope = scope
    val thirdState: MutableState<*> = thirdState

    /**
     * classId 0 belongs to the composer's discard button and passes false. classId 1 belongs to
     * its send button and passes true. Both branches return Unit, so callers use this only for its
     * effect.
     */
    override fun invoke(): Any? {
        val unit = Unit
        return when (classId.toInt()) {
            0 -> {
                stopRecording(recorder, firstState, secondState, sender, text, message, function, scope, thirdState, false)
                unit
            }

            else -> {
                stopRecording(recorder, firstState, secondState, sender, text, message, function, scope, thirdState, true)
                unit
            }
        }
    }
}
