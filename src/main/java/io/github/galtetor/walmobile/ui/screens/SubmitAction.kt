/*
 * One click handler serves two forms: password recovery (kind 0) and the new-chat dialog (any
 * other kind). The private constructor stores untyped slots whose meaning depends on kind. Each
 * public constructor fills them in a fixed pairing, so invoke can cast them back by kind. For
 * recovery, invoke checks that the passwords match, raises busy and launches actions.recover in
 * the given scope. For the dialog, it hands everything to newChatDialogSubmit.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.MutableState

import io.github.galtetor.walmobile.core.userMessage
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.ui.components.newChatDialogSubmit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Submit handler of a form: kind 0 checks the new password and its confirmation and
 * starts the request, the other kinds submit the new-chat dialog.
 */
@Suppress("UNCHECKED_CAST")
class SubmitAction private constructor(
    private val kind: Byte,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val password: MutableState<String>,
    private val confirm: MutableState<String>,
    private val busyOrSender: Any?,
    private val actionsOrOnOpen: Any?,
    private val keyOrOnDismiss: Any?,
) : () -> Unit {

    /**
     * Recovery form: kind is fixed to 0, with busy in the first slot, actions in the second and
     * the recovery key state in the third.
     */
    constructor(
        scope: CoroutineScope,
        error: MutableState<String?>,
        password: MutableState<String>,
        confirm: MutableState<String>,
        busy: MutableState<Boolean>,
        actions: AuthActions,
        recoveryKey: MutableState<String>,
    ) : this(0, scope, error, password, confirm, busy, actions, recoveryKey)

    /**
     * New-chat dialog: the caller's kind is kept and must be non-zero, because invoke casts the
     * slots by kind. Note that onOpen goes in the second slot and onDismiss in the third.
     */
    constructor(
        scope: CoroutineScope,
        error: MutableState<String?>,
        password: MutableState<String>,
        confirm: MutableState<String>,
        sender: LocalSender,
        onDismiss: () -> Unit,
        onOpen: (String) -> Unit,
        kind: Byte,
    ) : this(kind, scope, error, password, confirm, sender, onOpen, onDismiss)

    override fun invoke() {
        when (kind.toInt()) {
            0 -> {
                val busy = busyOrSender as MutableState<Boolean>
                val actions = actionsOrOnOpen as AuthActions
                val recoveryKey = keyOrOnDismiss as MutableState<String>
                error.value = null
                // Recover's onReset checks only the key and the length, so the match is checked
                // here. "secret12" against "secret13" shows the message and never calls recover.
                if (password.value != confirm.value) {
                    error.value = "Passwords do not match."
                } else {
                    // Busy is raised before the coroutine starts, so Recover's onReset guard
                    // rejects another submit while recover runs. The finally clears it on success
                    // and on failure alike.
                    busy.value = true
                    scope.launch {
                        try {
                            actions.recover(recoveryKey.value, password.value)
                        } catch (e: Exception) {
                            error.value = e.userMessage()
                        } finally {
                            busy.value = false
                        }
                    }
                }
            }
            // Kind 1 and every other non-zero kind make the same call.
            1 -> {
                val sender = busyOrSender as LocalSender
                val onDismiss = keyOrOnDismiss as () -> Unit
                val onOpen = actionsOrOnOpen as (String) -> Unit
                newChatDialogSubmit(error, password, confirm, sender, onDismiss, onOpen, scope)
            }
            else -> {
                val sender = busyOrSender as LocalSender
                val onDismiss = keyOrOnDismiss as () -> Unit
                val onOpen = actionsOrOnOpen as (String) -> Unit
                newChatDialogSubmit(error, password, confirm, sender, onDismiss, onOpen, scope)
            }
        }
    }
}
