package io.github.galtetor.walmobile.ui.components

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.WaText
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.media.VoiceRecorder
import io.github.galtetor.walmobile.ui.OutgoingFile
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The reactions offered in a row at the top of the message menu. */
val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** MIME types sent as photo or video; any other picked file is sent as a document. */
val PHOTO_OR_VIDEO = Regex("(image|video)/.+")

/**
 * The message input of a chat: text with a send button, an attachment (sent with the text as its
 * caption), a voice note, a reply to [replyTo] or the edit of own message [editing]. [onDone]
 * runs after a send and when the reply or edit is cancelled, so the caller clears both.
 */
@Composable
fun Composer(
    chatId: String,
    sender: LocalSender,
    replyTo: Message?,
    editing: Message?,
    placeholder: String,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) = ComposerLambda0(chatId, sender, replyTo, editing, placeholder, onDone, modifier, 0)()

/** The state as [ClearAndInvoke] takes it, which writes "" or false into it. */
@Suppress("UNCHECKED_CAST")
internal fun MutableState<*>.erased(): MutableState<Any?> = this as MutableState<Any?>

/** A line of text standing for [message] in a reply or edit bar. */
internal fun previewOf(message: Message): String =
    message.text?.let { WaText.strip(it) } ?: QUOTE_LABEL[message.type] ?: "Message"

/**
 * Runs [send] with [sending] set; [failed] is set when it throws. The composer's state is only
 * reset by the send task itself, after it succeeded.
 */
fun launchSend(scope: CoroutineScope, sending: MutableState<Boolean>, failed: MutableState<Boolean>, send: suspend () -> Unit) {
    sending.value = true
    failed.value = false
    scope.launch {
        try {
            send()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed.value = true
        } finally {
            sending.value = false
        }
    }
}

/** Takes a picked file as the attachment, or shows why it cannot be sent. */
fun attachPicked(
    context: Context,
    error: MutableState<String?>,
    attachment: MutableState<OutgoingFile?>,
    asDocument: MutableState<Boolean>,
    uri: Uri?,
) {
    if (uri != null) {
        val contentResolver = context.contentResolver
        // -1 stands for an unknown size. It passes the size limit below.
        var size = -1L
        var name: String? = null
        try {
            val query =
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            query?.use { cursor ->

                if (cursor.moveToFirst()) {
                    name = cursor.getString(0)
                    // A provider may report no size; a null column keeps -1.
                    if (!cursor.isNull(1)) size = cursor.getLong(1)
                }
            }
        } catch (e: Throwable) {
            // Name and size stay unknown when the provider cannot be queried.
        }
        val type: String? = contentResolver.getType(uri)
        // Falls back to the generic binary type when the provider gives none.
        val mime = type ?: "application/octet-stream"
        val file = OutgoingFile(uri, name, mime, size)
        // A rejected file only sets the error, and any earlier selection stays.
        if (size > 64L * 1024 * 1024) error.value = "The file is too large (64 MB at most)."
        else {
            error.value = null
            attachment.value = file
            // True when the MIME type does not match PHOTO_OR_VIDEO.
            asDocument.value = !PHOTO_OR_VIDEO.matches(mime)
        }
    }
}

/** Starts a voice note; [startedAt] and [recording] drive the recording bar. */
fun startRecording(recorder: VoiceRecorder, error: MutableState<String?>, startedAt: MutableLongState, recording: MutableState<Boolean>) {
    try {
        recorder.start()
        error.value = null
        startedAt.longValue = System.currentTimeMillis()
        recording.value = true
    } catch (e: IOException) {
        error.value = "The recording could not be started."
    } catch (e: RuntimeException) {
        error.value = "The recording could not be started."
    }
}

/**
 * Ends the voice note; with [send] it goes to [chatId] (replying to [replyTo]), otherwise it is
 * thrown away. A recording under a second yields nothing to send.
 */
@Suppress("UNCHECKED_CAST")
fun stopRecording(
    recorder: VoiceRecorder,
    recording: MutableState<*>,
    sending: MutableState<*>,
    sender: LocalSender,
    chatId: String,
    replyTo: Message?,
    onDone: Function0<*>,
    scope: CoroutineScope,
    failed: MutableState<*>,
    send: Boolean,
) {
    (recording as MutableState<Boolean>).value = false
    val file = recorder.stop() ?: return
    if (!send) {
        file.delete()
        return
    }
    val task = ComposerSendTask(sender, replyTo, chatId, { onDone() }, null, file, 1)
    launchSend(scope, sending as MutableState<Boolean>, failed as MutableState<Boolean>) { task() }
}

/**
 * The strip above the input: what the next send refers to ([title], [subtitle]), with a close
 * button ([onClick]) and optional extra [content] below.
 */
@Composable
fun ComposeBar(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit = {},
) = ComposeBarContent(icon, title, subtitle, onClick, content, 0, 0)()

/** The round accent button at the end of the composer. */
@Composable
fun SendButton(icon: ImageVector, description: String, onClick: () -> Unit, enabled: Boolean = true) =
    SendButtonContent(0, 0, icon, description, onClick, enabled)()

/** One entry of the message menu; [danger] draws it in the danger colour. */
@Composable
fun MenuItem(icon: ImageVector, title: String, danger: Boolean = false, onClick: () -> Unit) =
    ComposerDelegateContent(0, 0, icon, title, onClick, danger)()

/**
 * The menu of a long-pressed message, as a dialog. [actionsEnabled] offers the reactions, reply,
 * edit and delete (when the page can act); copy is always there for text.
 */
@Composable
fun MessageMenu(
    message: Message,
    actionsEnabled: Boolean,
    onDismiss: () -> Unit,
    onReply: () -> Unit,
    onReact: (String) -> Unit,
    onEdit: () -> Unit,
    onDeleteForEveryone: () -> Unit,
) {
    val colors = LocalWaColors.current
    val context = LocalContext.current
    val confirmDelete = remember(message.id) { mutableStateOf(false) }
    val ageMillis = System.currentTimeMillis() - message.ts
    val currentReaction = message.reactions.firstOrNull { it.fromMe }?.emoji
    val content = MessageMenuContent(
        actionsEnabled, onDismiss, onReply, message, ageMillis, onEdit, onDeleteForEveryone,
        currentReaction, colors, onReact, context, confirmDelete,
    )
    Dialog(onDismissRequest = ClearAndInvoke(onDismiss, confirmDelete.erased(), 1)) {
        Column(
            Modifier
                .widthIn(max = 380.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.panel)
                .padding(12.dp),
        ) {
            content()
        }
    }
}

/** The new-chat dialog: a phone number in, its chat opened through [onOpen]. */
@Composable
fun NewChatDialog(sender: LocalSender, onDismiss: () -> Unit, onOpen: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val phoneState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    WaDialog("New chat", onDismiss) {
        ComposerLambda0(phoneState, busyState, errorState, sender, onDismiss, onOpen, scope)()
    }
}

/**
 * Submits the new-chat dialog: asks the page for the chat of the number in [phoneState]; a
 * number not on WhatsApp or a failure shows in [errorState], otherwise the dialog closes and
 * [onOpen] gets the chat id.
 */
@Suppress("UNCHECKED_CAST")
fun newChatDialogSubmit(
    phoneState: MutableState<*>,
    busyState: MutableState<*>,
    errorState: MutableState<*>,
    sender: LocalSender,
    onDismiss: () -> Unit,
    onOpen: (String) -> Unit,
    scope: CoroutineScope,
) {
    val busy = busyState as MutableState<Boolean>
    val error = errorState as MutableState<String?>
    if (busy.value) return
    val phone = phoneState.value as String
    error.value = null
    busy.value = true
    scope.launch {
        try {
            val chatId = sender.numberJid(phone)
            if (chatId == null) {
                error.value = "This number is not on WhatsApp."
            } else {
                onDismiss()
                onOpen(chatId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "The chat could not be opened."
        } finally {
            busy.value = false
        }
    }
}
