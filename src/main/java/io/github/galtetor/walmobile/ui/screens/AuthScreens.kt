/*
 * Holds the start screens around the vault: a shared card shell, the sign-up form, and entry
 * points for login, recovery, showing a recovery key, password hints and the key box. It also has
 * a helper that copies text to the clipboard marked as sensitive. AuthActions carries the suspend
 * calls the forms make, and a call fails by throwing. SignupScreen keeps its fields, error and
 * busy flag in remembered state, checks that both entries match, then launches createSubmit in its
 * own coroutine scope. The other entry points pass their arguments, with numeric selectors, to
 * AuthScreenRestart, SetupRecoveryScreenRestart and AuthTextRestart and call what comes back.
 */
package io.github.galtetor.walmobile.ui.screens

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.ErrorNote
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.components.WaTextField
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import kotlinx.coroutines.launch

/** What the sign-up, unlock and recover forms call; each throws with a message for the user. */
class AuthActions(
    /** Creates the vault with this password. */
    val create: suspend (String) -> Unit,
    /** Unlocks the vault with this password. */
    val unlock: suspend (String) -> Unit,
    /** Recovers with (recovery key, new password). */
    val recover: suspend (String, String) -> Unit,
    /** Unlocks with the fingerprint; null while fingerprint unlock is off. */
    val fingerprint: (suspend (Context) -> Unit)? = null,
)

/** The card that every start screen sits in: the banner, the app's mark, a title and a hint. */
@Composable
fun AuthShell(
    title: String,
    hint: String?,
    wide: Boolean = false,
    content: @Composable () -> Unit,
) {
    /**
     * The theme colours are passed to authCardContent together with the wide flag, title, hint and
     * content.
     */
    val t = LocalWaColors.current
    /**
     * The background fills the whole screen, and the card content comes from authCardContent.
     */
    BoxWithConstraints(
        Modifier.fillMaxSize().background(t.bg),
        content = authCardContent(t, wide, title, hint, content),
    )
}

/** First start: pick the password that protects the vault. */
@Composable
fun SignupScreen(actions: AuthActions) {
    val scope = rememberCoroutineScope()
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Both fields must be non-empty. Until then the button is disabled and the keyboard action
    // does nothing.
    val canCreate = password.value.isNotEmpty() && confirm.value.isNotEmpty()
    // The keyboard action and the button run the same checks.
    val onCreate: () -> Unit = {
        if (canCreate && !busy.value) {
            // A previous error is cleared at the start of every attempt.
            error.value = null
            if (password.value != confirm.value) {
                error.value = "Passwords do not match."
            } else {
                // busy is set before the launch, so a second tap while createSubmit runs fails the
                // !busy check.
                busy.value = true
                // The state holders themselves are passed, so createSubmit works on the same error
                // and busy values the form shows.
                scope.launch { createSubmit(actions, password, error, busy) }
            }
        }
    }
    AuthShell(
        "Create your password",
        "It encrypts everything this app logs. There is no way to read the log without it or the recovery key.",
    ) {
        // ImeAction.Next moves focus on to the confirm field.
        WaTextField(
            password.value, { password.value = it }, "Password",
            isPassword = true, imeAction = ImeAction.Next,
        )
        // Done on the keyboard runs the same onCreate as the button.
        WaTextField(
            confirm.value, { confirm.value = it }, "Confirm password",
            isPassword = true, imeAction = ImeAction.Done, onAction = onCreate,
        )
        // The hints follow what is typed, but canCreate does not consult them.
        PasswordHints(password.value)
        ErrorNote(error.value)
        WaButton("Create", onCreate, style = BtnStyle.Primary, enabled = canCreate, fullWidth = true, busy = busy.value)
    }
}

/** Boot gate of a locked vault: password, fingerprint when it is on, and the way to recovery. */
@Composable
fun LoginScreen(actions: AuthActions, onForgot: () -> Unit) = AuthScreenRestart(actions, onForgot, 0, 0)()

/** Forgotten password: the recovery key and a new password; a new recovery key follows. */
@Composable
fun RecoverScreen(actions: AuthActions, onBackToLogin: () -> Unit) = AuthScreenRestart(actions, onBackToLogin, 0, 1)()

/** Shows a new recovery key once; Continue needs the tick that it was stored. */
@Composable
fun SetupRecoveryScreen(phrase: String, onContinue: () -> Unit) = SetupRecoveryScreenRestart(phrase, onContinue, 0, 0)()

/** Password policy hints, each ticked once the typed password meets it. */
@Composable
fun PasswordHints(password: String) = AuthTextRestart(password, 0, 0)()

/** A recovery key in a monospaced box, with a copy button. */
@Composable
fun RecoveryKeyBox(text: String) = AuthTextRestart(text, 0, 1)()

/** Puts [text] on the clipboard marked as sensitive, so the system does not preview it. */
fun copySensitive(context: Context, label: String, text: String) {
    // Without a clipboard service, nothing is copied.
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    val clip = ClipData.newPlainText(label, text)
    val extras = PersistableBundle()
    // ClipDescription.EXTRA_IS_SENSITIVE exists from API 33. Older releases get the same key as a
    // literal string.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
    } else {
        extras.putBoolean("android.content.extra.IS_SENSITIVE", true)
    }
    // The extras are attached before setPrimaryClip, so the clip is flagged when it reaches the
    // clipboard.
    clip.description.extras = extras
    clipboard.setPrimaryClip(clip)
}
