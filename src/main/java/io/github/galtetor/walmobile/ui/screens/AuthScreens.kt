package io.github.galtetor.walmobile.ui.screens

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.galtetor.walmobile.core.crypto.Kdf
import io.github.galtetor.walmobile.core.userMessage
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.CheckRow
import io.github.galtetor.walmobile.ui.components.ErrorNote
import io.github.galtetor.walmobile.ui.components.LinkButton
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.components.WaTextField
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType
import kotlinx.coroutines.CancellationException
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
    val t = LocalWaColors.current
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
    val canCreate = password.value.isNotEmpty() && confirm.value.isNotEmpty()
    // The keyboard action and the button run the same checks.
    val onCreate: () -> Unit = {
        if (canCreate && !busy.value) {
            error.value = null
            if (password.value != confirm.value) {
                error.value = "Passwords do not match."
            } else {
                busy.value = true
                scope.launch { createSubmit(actions, password, error, busy) }
            }
        }
    }
    AuthShell(
        "Create your password",
        "It encrypts everything this app logs. There is no way to read the log without it or the recovery key.",
    ) {
        WaTextField(
            password.value, { password.value = it }, "Password",
            isPassword = true, imeAction = ImeAction.Next,
        )
        WaTextField(
            confirm.value, { confirm.value = it }, "Confirm password",
            isPassword = true, imeAction = ImeAction.Done, onAction = onCreate,
        )
        PasswordHints(password.value)
        ErrorNote(error.value)
        WaButton("Create", onCreate, style = BtnStyle.Primary, enabled = canCreate, busy = busy.value)
    }
}

/** Boot gate of a locked vault: password, fingerprint when it is on, and the way to recovery. */
@Composable
fun LoginScreen(actions: AuthActions, onForgot: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // An empty password keeps Unlock disabled; any single character enables it.
    val hasPassword = password.value.length > 0
    // The same action handles both the keyboard action on the field and the Unlock
    // button.
    val onUnlock: () -> Unit = {
        // An empty password never reaches unlock, where it would count as a failed attempt.
        if (hasPassword && !busy.value) {
            error.value = null
            busy.value = true
            scope.launch { unlockSubmit(actions, password, error, busy) }
        }
    }
    val fingerprint = actions.fingerprint
    val onFingerprint: () -> Unit = {
        if (fingerprint != null && !busy.value) {
            error.value = null
            busy.value = true
            scope.launch {
                try {
                    fingerprint(context)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    error.value = e.userMessage()
                } finally {
                    busy.value = false
                }
            }
        }
    }
    AuthShell("Unlock", "Enter your password to open the log.") {
        WaTextField(
            password.value, { password.value = it }, "Password",
            isPassword = true, imeAction = ImeAction.Done, onAction = onUnlock,
        )
        ErrorNote(error.value)
        WaButton("Unlock", onUnlock, style = BtnStyle.Primary, enabled = hasPassword, busy = busy.value)
        if (fingerprint != null) {
            WaButton("Use fingerprint", onFingerprint, style = BtnStyle.Ghost, icon = WaIcons.lock)
        }
        // A full-width box with centered alignment places the link in the middle of
        // the column's width.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            LinkButton("Forgot your password?", onForgot, style = WaType.small)
        }
    }
}

/** Forgotten password: the recovery key and a new password; a new recovery key follows. */
@Composable
fun RecoverScreen(actions: AuthActions, onBackToLogin: () -> Unit) {
    val scope = rememberCoroutineScope()
    val recoveryKey = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Reset is enabled only when the recovery key has a non-whitespace character
    // and the new password has at least 8 characters. For example, key "   " with
    // password "abcdefgh" stays disabled, and key "k1" with "abcdefg" (7
    // characters) also stays disabled.
    val canReset = !recoveryKey.value.isBlank() &&
        newPassword.value.length >= 8
    val submit = remember(scope, actions) {
        SubmitAction(scope, error, newPassword, confirm, busy, actions, recoveryKey)
    }
    // The keyboard action runs the button's checks before the submit.
    val onReset: () -> Unit = { if (canReset && !busy.value) submit() }
    AuthShell("Reset your password", "Enter the recovery key you stored when you set up the app, and a new password.") {
        WaTextField(
            recoveryKey.value, { recoveryKey.value = it }, "Recovery key",
            mono = true, singleLine = false, minLines = 3,
        )
        WaTextField(
            newPassword.value, { newPassword.value = it }, "New password",
            isPassword = true, imeAction = ImeAction.Next,
        )
        WaTextField(
            confirm.value, { confirm.value = it }, "Confirm new password",
            isPassword = true, imeAction = ImeAction.Done, onAction = onReset,
        )
        // The hints read the new password's current value, so they update as the user
        // types.
        PasswordHints(newPassword.value)
        ErrorNote(error.value)
        WaButton("Reset password", onReset, style = BtnStyle.Primary, enabled = canReset, busy = busy.value)
        // Same centered full-width box as in the unlock branch, here holding the back
        // link.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            LinkButton("Back to unlock", onBackToLogin, style = WaType.small)
        }
    }
}

/** Shows a new recovery key once; Continue needs the tick that it was stored. */
@Composable
fun SetupRecoveryScreen(phrase: String, onContinue: () -> Unit) {
    val stored = remember { mutableStateOf(false) }
    AuthShell(
        "Store your recovery key",
        "It is the only way back in if you forget your password. It is shown only this once.",
    ) {
        RecoveryKeyBox(phrase)
        // The checkbox and the Continue button read the same state, so Continue is
        // enabled only while the box is ticked.
        val checked = stored.value
        // The change handler is created once per slot and always writes to the stored
        // state.
        val onCheckedChange = remember { { value: Boolean -> stored.value = value } }
        CheckRow("I have stored my recovery key somewhere safe", checked, onCheckedChange)
        val continueEnabled = stored.value
        WaButton("Continue", onContinue, style = BtnStyle.Primary, enabled = continueEnabled)
    }
}

/** Password policy hints, each ticked once the typed password meets it. */
@Composable
fun PasswordHints(password: String) {
    val t = LocalWaColors.current
    val lower = password.lowercase()
    val hints = listOf(
        "At least 8 characters" to (password.codePointCount(0, password.length) >= 8),
        "Not a common password" to (password.isNotEmpty() && lower !in Kdf.COMMON),
        "At least 4 different characters" to (lower.toSet().size >= 4),
    )
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        for ((hint, met) in hints) {
            Text(
                (if (met) "\u2713 " else "\u2022 ") + hint,
                color = if (met) t.ok else t.muted,
                style = WaType.small,
            )
        }
    }
}

/** A recovery key in a monospaced box, with a copy button. */
@Composable
fun RecoveryKeyBox(text: String) {
    val t = LocalWaColors.current
    val context = LocalContext.current
    val copied = remember { mutableStateOf(false) }
    LaunchedEffect(copied.value) { resetCopiedAfterDelay(copied) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(t.panel2)
                .padding(12.dp),
        ) {
            SelectionContainer {
                Text(text, color = t.text, style = WaType.mono.copy(fontSize = 16.sp, lineHeight = 24.sp))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            val onCopy = remember(context, text) { CopyTextAction(context, text, copied, 0) }
            WaButton(if (copied.value) "Copied" else "Copy", onCopy, style = BtnStyle.Ghost, icon = WaIcons.copy)
        }
    }
}

/** Puts [text] on the clipboard marked as sensitive, so the system does not preview it. */
fun copySensitive(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    val clip = ClipData.newPlainText(label, text)
    val extras = PersistableBundle()
    if (Build.VERSION.SDK_INT >= 33) {
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
    } else {
        extras.putBoolean("android.content.extra.IS_SENSITIVE", true)
    }
    clip.description.extras = extras
    clipboard.setPrimaryClip(clip)
}
