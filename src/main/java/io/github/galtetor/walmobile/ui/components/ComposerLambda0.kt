/*
 * Renders one of four Compose screen bodies from a single class: a phone-number form that opens a
 * chat, a chat message composer, a password unlock form and a password reset form. Each secondary
 * constructor packs its arguments into the same eight private-constructor slots in its own order
 * and fixes classId. invoke switches on classId, casts the slots back to their types and draws the
 * matching layout. The three form variants only read and write MutableState objects and call
 * callbacks handed in by the caller. The composer keeps its own draft, attachment and recording
 * state, and hands sending and recording to SendAction, StopRecordingLambda and startRecording.
 */
package io.github.galtetor.walmobile.ui.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import io.github.galtetor.walmobile.ui.MainShellLambda23
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.media.VoiceRecorder
import io.github.galtetor.walmobile.ui.MainShellFieldDecoration
import io.github.galtetor.walmobile.ui.OutgoingFile
import io.github.galtetor.walmobile.ui.screens.PasswordHints
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Compose content lambdas sharing one class; [classId] selects the body [invoke] runs:
 * 0 phone-number entry, 1 the [Composer], 2 password unlock, 3 password reset.
 */
class ComposerLambda0 private constructor(
    val classId: Byte,
    val firstCapture: Any?,
    val secondCapture: Any?,
    val action: Function0<*>,
    val fourthCapture: Any?,
    val fifthCapture: Any?,
    val sixthCapture: Any?,
    val seventhCapture: Any?,
) {

    /**
     * Phone-number variant (classId 0). The slots are filled as scope, sender, action, callback,
     * phoneState, busyState, errorState, which is the order the classId 0 branch of invoke casts
     * them back in. Changing the order on either side makes those casts fail at runtime.
     */
    constructor(
        phoneState: MutableState<*>,
        busyState: MutableState<*>,
        errorState: MutableState<*>,
        sender: LocalSender,
        action: Function0<*>,
        callback: Function1<*, *>,
        scope: CoroutineScope,
    ) : this(0.toByte(), scope, sender, action, callback, phoneState, busyState, errorState)

    /**
     * Composer variant (classId 1). flags is not stored.
     */
    constructor(
        text: String,
        sender: LocalSender,
        firstMessage: Message?,
        secondMessage: Message?,
        secondText: String,
        action: Function0<*>,
        modifier: Modifier,
        flags: Int,
    ) : this(1.toByte(), text, sender, action, firstMessage, secondMessage, secondText, modifier)

    /**
     * Password reset variant (classId 3). invoke's else branch handles every classId other than 0,
     * 1 and 2, so that branch draws this variant. errorState and busyState go into the first two
     * slots and onBack into the fourth.
     */
    constructor(
        action: Function0<*>,
        recoveryKeyState: MutableState<*>,
        newPasswordState: MutableState<*>,
        confirmState: MutableState<*>,
        errorState: MutableState<*>,
        busyState: MutableState<*>,
        onBack: Function0<*>,
    ) : this(3.toByte(), errorState, busyState, action, onBack, recoveryKeyState, newPasswordState, confirmState)

    /**
     * Password unlock variant (classId 2). fingerprintHandler may be null, which hides the
     * fingerprint button. It is only tested for null and never called here; the button runs
     * onFingerprint.
     */
    constructor(
        action: Function0<*>,
        fingerprintHandler: Function1<*, *>?,
        onFingerprint: Function0<*>,
        passwordState: MutableState<*>,
        errorState: MutableState<*>,
        busyState: MutableState<*>,
        onForgotPassword: Function0<*>,
    ) : this(2.toByte(), onFingerprint, onForgotPassword, action, fingerprintHandler, passwordState, errorState, busyState)

    /**
     * Draws the variant selected by classId. Every cast below assumes the slot layout written by
     * the matching constructor, so a mismatch fails with ClassCastException during composition.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // Plain base modifier, used by the unlock and reset branches to build their full-width,
        // centred link row.
        val emptyModifier = Modifier
        when (classId.toInt()) {
            0 -> {
                val scope = firstCapture as CoroutineScope
                val sender = secondCapture as LocalSender
                val callback = fourthCapture as Function1<*, *>
                val phoneState = fifthCapture as MutableState<*>
                val busyState = sixthCapture as MutableState<*>
                val errorState = seventhCapture as MutableState<*>
                Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    // Reading phoneState.value inside the Column subscribes this content to it, so
                    // each keystroke recomposes the field, the digit count and the button.
                    val phone = phoneState.value as String
                    // The phone-change
                    // handler depends only on phoneState, so it is built once and reused on every
                    // recomposition.
                    val onPhoneChange = remember(phoneState) { { value: String -> (phoneState as MutableState<String>).value = value } }
                    // Adapts action to a Unit-returning function so it can be passed to
                    // newChatDialogSubmit.
                    val onDismiss = { action(); Unit }
                    // callback receives the chat id as a String; the cast to Function1<String, *>
                    // is unchecked and relies on the caller passing such a function.
                    val onOpen = { chatId: String -> (callback as Function1<String, *>)(chatId); Unit }
                    // The keyboard Go action and the button share this handler, so both paths run
                    // newChatDialogSubmit with the same phone, busy and error states.
                    val onSubmit = remember(scope, sender, action, callback) {
                        { newChatDialogSubmit(phoneState, busyState, errorState, sender, onDismiss, onOpen, scope) }
                    }
                    WaTextField(
                        phone, onPhoneChange, "Phone number with country code",
                        keyboardType = KeyboardType.Phone, imeAction = ImeAction.Go, onAction = onSubmit,
                        placeholder = "+90 555 123 45 67",
                    )
                    ErrorNote(errorState.value as String?)
                    // The button is enabled once the entered number holds at least six digits.
                    val currentPhone = phoneState.value as String
                    var digits = 0
                    for (index in 0 until currentPhone.length) {
                        if (Character.isDigit(currentPhone[index])) {
                            digits++
                        }
                    }
                    // Example: "+90 555" holds five digits and keeps the button disabled, while
                    // "+90 5551" holds six and enables it. The plus sign, spaces and dashes are
                    // not counted.
                    val enoughDigits = digits >= 6
                    // While busy is true, WaButton is given busy = true; the enabled flag still
                    // depends only on the digit count.
                    val busy = busyState.value as Boolean
                    WaButton("Open chat", onSubmit, enabled = enoughDigits, fullWidth = true, busy = busy)
                }
            }

            1 -> {
                val text = firstCapture as String
                val sender = secondCapture as LocalSender
                val firstMessage = fourthCapture as Message?
                val secondMessage = fifthCapture as Message?
                val secondText = sixthCapture as String
                val modifier = seventhCapture as Modifier
                // The message input of a chat: text is the chat id, firstMessage the message replied
                // to, secondMessage the own message being edited, secondText the placeholder and
                // action runs after a send and when the reply or edit is cancelled.
                val chatId = text
                val replyTo = firstMessage
                val editing = secondMessage
                val placeholder = secondText
                // Wraps action with a fixed () -> Unit type for the compose bars and send helpers
                // below.
                val onDone: () -> Unit = { action() }
                val colors = LocalWaColors.current
                val context = LocalContext.current
                val scope = rememberCoroutineScope()
                // Draft, attachment and the send-as-document flag are keyed on chatId, so opening
                // another chat resets them. The send, error and recording states below are
                // remembered without a key and carry over.
                val draft = remember(chatId) { mutableStateOf("") }
                val attachment = remember(chatId) { mutableStateOf<OutgoingFile?>(null) }
                val asDocument = remember(chatId) { mutableStateOf(false) }
                val sending = remember { mutableStateOf(false) }
                val failed = remember { mutableStateOf(false) }
                val error = remember { mutableStateOf<String?>(null) }
                val recording = remember { mutableStateOf(false) }
                // Holds the recording start time in milliseconds; the elapsed-time display
                // subtracts it from the current time.
                val startedAt = remember { mutableLongStateOf(0L) }
                val focus = remember { FocusRequester() }
                // The recorder is created once per composition and is given the application
                // context instead of the activity context.
                val recorder = remember { VoiceRecorder(context.applicationContext) }
                // Leaving the chat while recording drops the recording.
                DisposableEffect(recorder) {
                    // Whatever stop returns is deleted when it is not null, so an unfinished
                    // recording is not kept.
                    onDispose { recorder.stop()?.delete() }
                }
                // Runs again whenever the edited or replied-to message changes. It hands both to
                // ComposerLaunchTask together with draft and focus, inside this effect's
                // coroutine, so a newer key change cancels the older run.
                LaunchedEffect(editing, replyTo) {
                    ComposerLaunchTask(editing, replyTo, draft, focus, 0).invoke(this)
                }
                // Gets the content URI chosen in the system picker. MainShellLambda23 is built
                // with the error, attachment and asDocument states it updates.
                val onPicked = remember(context) { MainShellLambda23(context, error, attachment, asDocument) }
                val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> onPicked(uri) }
                // Reuses MainShellLambda23 through its recorder constructor for the permission
                // answer. The granted flag from the dialog is passed to it.
                val onMicResult = remember(recorder) { MainShellLambda23(recorder, error, startedAt, recording, 7) }
                val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> onMicResult(granted) }
                // With RECORD_AUDIO already granted, recording starts at once. Otherwise the
                // permission is requested, and onMicResult handles the answer.
                val onMic: () -> Unit = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        startRecording(recorder, error, startedAt, recording)
                    } else {
                        micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }

                // fillMaxWidth and the panel background are appended after the caller's modifier,
                // so the caller's settings apply first.
                Column(modifier.fillMaxWidth().background(colors.panel2)) {
                    ErrorNote(error.value, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
                    // failed is passed to SendAction and StopRecordingLambda, which can set it;
                    // while it is true this fixed notice stays visible.
                    if (failed.value) ErrorNote("Sending failed. Try again.", Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
                    // Editing takes precedence: when both an edit and a reply target are set, only
                    // the edit bar shows.
                    if (editing != null) {
                        // Cancelling an edit also drops the edited text.
                        ComposeBar(WaIcons.edit, "Edit message", previewOf(editing), ClearAndInvoke(onDone, draft.erased(), 0))
                    } else if (replyTo != null) {
                        // The reply label reads "yourself" for own messages, otherwise the sender
                        // name, or "Unknown" when that is null. Closing this bar only runs onDone
                        // and keeps the draft.
                        ComposeBar(WaIcons.enter, "Reply to " + (if (replyTo.fromMe) "yourself" else replyTo.senderName ?: "Unknown"), previewOf(replyTo), onDone)
                    }
                    val file = attachment.value
                    // The attachment bar is hidden while editing, but the attachment state itself
                    // is kept.
                    if (file != null && editing == null) {
                        // The icon comes from matching the MIME type against PHOTO_OR_VIDEO. The
                        // subtitle joins formatSize of the byte count with the MIME type, for
                        // example formatSize(2048) then " · " then the MIME type. A negative size
                        // counts as unknown and leaves only the MIME type. Closing the bar clears
                        // the attachment through ClearAndInvoke.
                        ComposeBar(
                            if (PHOTO_OR_VIDEO.matches(file.mime)) WaIcons.image else WaIcons.document,
                            file.name ?: "File",
                            listOfNotNull(file.size.takeIf { it >= 0 }?.let { formatSize(it) }, file.mime).joinToString(" · "),
                            ClearAndInvoke({ attachment.value = null }, asDocument.erased(), 1),
                        ) {
                            CheckRow("Send as document", asDocument.value, { asDocument.value = it })
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // While recording, this row replaces the attach button, text field and
                        // send button.
                        if (recording.value) {
                            // elapsed is recomputed from startedAt every 500 ms rather than
                            // counted up, so missed ticks do not add drift. The loop ends when
                            // this branch leaves composition and restarts if startedAt changes.
                            val elapsed by produceState(0L, startedAt.longValue) {
                                while (true) {
                                    value = System.currentTimeMillis() - startedAt.longValue
                                    delay(500L)
                                }
                            }
                            // Discard uses StopRecordingLambda with classId 0, which passes false
                            // to stopRecording.
                            IconBtn(
                                WaIcons.deleted,
                                "Discard recording",
                                { StopRecordingLambda(recorder, recording, sending, sender, chatId, replyTo, onDone, scope, failed, 0)() },
                                tint = colors.danger,
                            )
                            Row(
                                Modifier.weight(1f).heightIn(min = 44.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(Modifier.size(10.dp).clip(CircleShape).background(colors.danger))
                                Text("Recording " + formatDuration(elapsed), color = colors.text, style = WaType.base)
                            }
                            // Sending the voice message uses classId 1, which passes true to
                            // stopRecording. The button is disabled while another send is running.
                            SendButton(
                                WaIcons.send,
                                "Send voice message",
                                { StopRecordingLambda(recorder, recording, sending, sender, chatId, replyTo, onDone, scope, failed, 1)() },
                                !sending.value,
                            )
                        } else {
                            // Opens the system content picker for any MIME type. It is disabled
                            // while editing or sending.
                            IconBtn(
                                WaIcons.attach,
                                "Attach a file",
                                { PermissionLauncherLambda(pickLauncher, 0)() },
                                enabled = editing == null && !sending.value,
                            )
                            // Grows to six lines at most. The focus requester is the same one
                            // ComposerLaunchTask receives. The decoration box hands the draft and
                            // placeholder to MainShellFieldDecoration.
                            BasicTextField(
                                value = draft.value,
                                onValueChange = { draft.value = it },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 44.dp)
                                    .clip(RoundedCornerShape(22.dp))
                                    .background(colors.panel)
                                    .padding(horizontal = 14.dp, vertical = 12.dp)
                                    .focusRequester(focus),
                                textStyle = WaType.base.copy(color = colors.text),
                                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                                maxLines = 6,
                                cursorBrush = SolidColor(colors.accent),
                                decorationBox = { inner -> MainShellFieldDecoration(draft.value, placeholder, colors, true).invoke(inner) },
                            )
                            // Example: a draft of only spaces with no attachment counts as empty
                            // and shows the mic button. Typing one letter or picking a file
                            // switches it to the send button.
                            val empty = draft.value.isBlank() && attachment.value == null
                            // While editing, the save button shows even for a blank draft, so an
                            // edit never turns into a recording.
                            if (empty && editing == null) {
                                SendButton(WaIcons.mic, "Record a voice message", onMic, !sending.value)
                            } else {
                                // SendAction receives a snapshot of sending.value together with
                                // the live state holders it reads and updates: draft, attachment,
                                // sending, failed and asDocument.
                                SendButton(
                                    if (editing != null) WaIcons.check else WaIcons.send,
                                    if (editing != null) "Save the edit" else "Send",
                                    SendAction(
                                        sending.value, editing, onDone, draft, attachment, sender, scope, sending, failed,
                                        chatId, replyTo, asDocument,
                                    ),
                                    !sending.value,
                                )
                            }
                        }
                    }
                }

            }

            2 -> {
                val fingerprintHandler = fourthCapture as Function1<*, *>?
                val onFingerprint = firstCapture as Function0<*>
                val passwordState = fifthCapture as MutableState<*>
                // The error and busy states are typed as read-only State because this branch only
                // reads them.
                val errorState: State<*> = sixthCapture as MutableState<*>
                val busyState: State<*> = seventhCapture as MutableState<*>
                val onForgotPassword = secondCapture as Function0<*>
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    val password = passwordState.value as String
                    // Built once per passwordState, so each keystroke does not allocate a new
                    // handler.
                    val onPasswordChange = remember(passwordState) { { value: String -> (passwordState as MutableState<String>).value = value } }
                    val onUnlock = action
                    WaTextField(
                        password, onPasswordChange, "Password",
                        isPassword = true, imeAction = ImeAction.Done, onAction = { onUnlock() },
                    )
                    ErrorNote(errorState.value as String?)
                    val busy = busyState.value as Boolean
                    // Any non-empty input enables Unlock, including input made only of spaces.
                    val hasPassword = (passwordState.value as String).length > 0
                    WaButton("Unlock", { onUnlock() }, enabled = hasPassword, fullWidth = true, busy = busy)
                    // The fingerprint button appears only when a handler was supplied.
                    if (fingerprintHandler != null) {
                        val lock: ImageVector = WaIcons.lock
                        WaButton("Use fingerprint", { onFingerprint() }, style = BtnStyle.Ghost, fullWidth = true, icon = lock)
                    }
                    val boxModifier = emptyModifier.fillMaxWidth(1.0f)
                    Box(boxModifier, contentAlignment = Alignment.Center) {
                        LinkButton("Forgot your password?", { onForgotPassword() }, style = WaType.small)
                    }
                }
            }

            else -> {
                val recoveryKeyState = fifthCapture as MutableState<*>
                val newPasswordState = sixthCapture as MutableState<*>
                val confirmState = seventhCapture as MutableState<*>
                val errorState: State<*> = firstCapture as MutableState<*>
                val busyState: State<*> = secondCapture as MutableState<*>
                val onBack = fourthCapture as Function0<*>
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    val recoveryKey = recoveryKeyState.value as String
                    val onRecoveryKeyChange = remember(recoveryKeyState) { { value: String -> (recoveryKeyState as MutableState<String>).value = value } }
                    // The recovery key field is a monospaced, multi-line input of at least three
                    // lines. Its Next action moves on to the new password field.
                    WaTextField(
                        recoveryKey, onRecoveryKeyChange, "Recovery key",
                        mono = true, singleLine = false, minLines = 3, imeAction = ImeAction.Next,
                    )
                    val newPassword = newPasswordState.value as String
                    val onNewPasswordChange = remember(newPasswordState) { { value: String -> (newPasswordState as MutableState<String>).value = value } }
                    WaTextField(newPassword, onNewPasswordChange, "New password", isPassword = true, imeAction = ImeAction.Next)
                    val confirmPassword = confirmState.value as String
                    val onConfirmChange = remember(confirmState) { { value: String -> (confirmState as MutableState<String>).value = value } }
                    val onReset = action
                    WaTextField(
                        confirmPassword, onConfirmChange, "Confirm new password",
                        isPassword = true, imeAction = ImeAction.Done, onAction = { onReset() },
                    )
                    // The hints are given the live new-password text, so they update on every
                    // keystroke.
                    PasswordHints(newPasswordState.value as String)
                    ErrorNote(errorState.value as String?)
                    val busy = busyState.value as Boolean
                    // Example: a blank recovery key, or a new password of seven characters, keeps
                    // Reset disabled. The rule does not look at the confirmation field.
                    val canReset = !(recoveryKeyState.value as String).isBlank() &&
                        (newPasswordState.value as String).length >= 8
                    WaButton("Reset password", { onReset() }, enabled = canReset, fullWidth = true, busy = busy)
                    val boxModifier = emptyModifier.fillMaxWidth(1.0f)
                    Box(boxModifier, contentAlignment = Alignment.Center) {
                        LinkButton("Back to unlock", { onBack() }, style = WaType.small)
                    }
                }
            }
        }
    }
}
