package io.github.galtetor.walmobile.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import io.github.galtetor.walmobile.core.userMessage
import io.github.galtetor.walmobile.ui.components.ComposerLambda0
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Recomposes [LoginScreen] or [RecoverScreen] with the same arguments. */
class AuthScreenRestart(
    private val actions: AuthActions,
    private val onSwitch: () -> Unit,
    changed: Int,
    private val kind: Byte,
) {
    @Composable
    operator fun invoke() {
        when (kind.toInt()) {
            // Kind 0 restarts LoginScreen and any other kind restarts RecoverScreen, both with the
            // same actions and switch callback.
            0 -> Login()
            else -> Recover()
        }
    }

    /** Boot gate of a locked vault: password, fingerprint when it is on, and the way to recovery. */
    @Composable
    private fun Login() {
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        val password = remember { mutableStateOf("") }
        val error = remember { mutableStateOf<String?>(null) }
        val busy = remember { mutableStateOf(false) }
        // The keyboard action and the Unlock button both run this: an empty password never
        // reaches unlock, where it would count as a failed attempt.
        val onUnlock: () -> Unit = {
            if (password.value.isNotEmpty() && !busy.value) {
                error.value = null
                busy.value = true
                scope.launch { unlockSubmit(actions, password, error, busy) }
            }
        }
        val fingerprint = actions.fingerprint
        val fingerprintHandler: ((Context) -> Unit)? = fingerprint?.let { unlock ->
            { ctx: Context ->
                if (!busy.value) {
                    error.value = null
                    busy.value = true
                    scope.launch {
                        try {
                            unlock(ctx)
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            error.value = e.userMessage()
                        } finally {
                            busy.value = false
                        }
                    }
                }
            }
        }
        val onFingerprint: () -> Unit = { fingerprintHandler?.invoke(context) }
        AuthShell("Unlock", "Enter your password to open the log.") {
            ComposerLambda0(onUnlock, fingerprintHandler, onFingerprint, password, error, busy, onSwitch)()
        }
    }

    /** Forgotten password: the recovery key and a new password; a new recovery key follows. */
    @Composable
    private fun Recover() {
        val scope = rememberCoroutineScope()
        val recoveryKey = remember { mutableStateOf("") }
        val newPassword = remember { mutableStateOf("") }
        val confirm = remember { mutableStateOf("") }
        val error = remember { mutableStateOf<String?>(null) }
        val busy = remember { mutableStateOf(false) }
        val submit = remember(scope, actions) {
            SubmitAction(scope, error, newPassword, confirm, busy, actions, recoveryKey)
        }
        // The keyboard action runs the Reset button's checks before the submit.
        val onReset: () -> Unit = {
            if (!recoveryKey.value.isBlank() && newPassword.value.length >= 8 && !busy.value) submit()
        }
        AuthShell(
            "Reset your password",
            "Enter the recovery key you stored when you set up the app, and a new password.",
        ) {
            ComposerLambda0(onReset, recoveryKey, newPassword, confirm, error, busy, onSwitch)()
        }
    }
}
