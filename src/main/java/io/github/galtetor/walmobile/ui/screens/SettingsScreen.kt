/*
 * Holds the shared pieces of the Settings tab: the dependencies, the section and auto-lock tables,
 * the top-level section entry points and the helpers that their buttons and fields call. Every
 * entry point builds a SettingsScreenRestart with its own byte code and invokes it, so the code
 * here and that class's dispatch must agree. AsyncOp is the per-section runner that tracks one
 * background task in Compose state, and the wipe and recovery helpers start their work through it.
 * The number setting commits through commitNumberSetting.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.core.userMessage
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.store.LocalApi
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.components.WaTextField
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** What the Settings screen works with: the local api, the app's objects and the engine's status. */
class SettingsDeps(val api: LocalApi, val graph: AppGraph, val status: WaStatus)

/** Section keys (the chips scroll to them) and the chips' labels, in page order. */
internal val SETTINGS_SECTIONS = listOf(
    "password" to "Password",
    "unlock" to "Unlock",
    "recovery" to "Recovery key",
    "logging" to "Logging",
    "whatsapp" to "WhatsApp",
    "background" to "Background",
    "storage" to "Storage",
    "audit" to "Audit log",
    "danger" to "Danger zone",
    "app" to "App",
)

/** Auto-lock choices in minutes; a negative value never locks. */
internal val AUTO_LOCK_CHOICES = listOf(
    -1 to "Never",
    0 to "At once",
    1 to "1 min",
    5 to "5 min",
    15 to "15 min",
    60 to "1 hour",
)

/** The Settings tab: section chips on top, then every section in one scrolling page. */
@Composable
fun SettingsScreen(deps: SettingsDeps) = SettingsScreenRestart(deps, 0, 0)()

/**
 * Each section wrapper passes a fixed code from 1 to 10; that number selects the section in
 * SettingsScreenRestart.invoke, so the two must change together.
 */
@Composable
internal fun StorageSection(deps: SettingsDeps) = SettingsScreenRestart(deps, 0, 1)()

@Composable
internal fun WhatsAppSection(deps: SettingsDeps) = SettingsScreenRestart(deps, 0, 2)()

@Composable
internal fun PasswordSection(deps: SettingsDeps) = SettingsScreenRestart(deps, 0, 3)()

@Composable
internal fun LoggingSection(deps: SettingsDeps) = SettingsScreenRestart(deps, 0, 4)()

@Composable
internal fun RecoverySection(deps: SettingsDeps) = SettingsScreenRestart(deps, 0, 5)()

@Composable
internal fun BackgroundSection(deps: SettingsDeps) = SettingsScreenRestart(deps, 0, 6)()

@Composable
internal fun AuditSection(deps: SettingsDeps) = SettingsScreenRestart(deps, 0, 7)()

@Composable
internal fun UnlockSection(deps: SettingsDeps) = SettingsScreenRestart(deps, 0, 8)()

@Composable
internal fun AppSection(deps: SettingsDeps) = SettingsScreenRestart(deps, 0, 9)()

@Composable
internal fun DangerSection(deps: SettingsDeps) = SettingsScreenRestart(deps, 0, 10)()

/**
 * A task started by a section's button: [busy] while it runs, then [ok] with the given message,
 * or [error] with the failure's message for the user.
 */
class AsyncOp(private val scope: CoroutineScope) {
    // Held in Compose state, so a section reading busy, error or ok recomposes when run changes
    // them; only run writes them.
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var ok by mutableStateOf<String?>(null)
        private set

    /** Runs [block] unless a task of this op still runs; [message] is shown when it succeeds. */
    fun run(message: String, block: suspend () -> Unit) {
        // A second tap while a task runs is dropped, not queued.
        if (busy) return
        busy = true
        error = null
        ok = null
        // The task runs in the section's composition scope, so it is cancelled when the section
        // leaves the composition.
        scope.launch {
            try {
                block()
                ok = message
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled task ends quietly, without an error
                // note; finally still clears busy.
                if (e is CancellationException) throw e
                error = e.userMessage()
            } finally {
                busy = false
            }
        }
    }
}

@Composable
internal fun rememberAsyncOp(): AsyncOp {
    val scope = rememberCoroutineScope()
    // Keyed on the scope, so one AsyncOp lives as long as the section's coroutine scope.
    return remember(scope) { AsyncOp(scope) }
}

/** Danger zone: the first tap arms the wipe; the second checks the password and wipes the log. */
internal fun wipeAllData(
    op: AsyncOp,
    armed: MutableState<Boolean>,
    password: MutableState<String>,
    deps: SettingsDeps,
) {
    if (!armed.value) {
        armed.value = true
        return
    }
    // Disarmed before the check runs, so after a wrong password the next try again needs two taps.
    armed.value = false
    // Read now, before the coroutine starts, so later typing cannot change what is checked.
    val entered = password.value
    op.run("All logged data was wiped.") {
        deps.graph.vault.verifyPassword(entered)
        deps.api.wipeAll()
        // Cleared only when both the check and the wipe succeed; on failure the typed password
        // stays.
        password.value = ""
    }
}

/** Recovery section: a new recovery key for the password; the old key stops working. */
internal fun regenerateRecoveryKey(
    op: AsyncOp,
    password: MutableState<String>,
    deps: SettingsDeps,
    recoveryKey: MutableState<String?>,
) {
    op.run("New recovery key created. The old one no longer works.") {
        LoggingSectionSave(deps).saveVault(password, recoveryKey)
        password.value = ""
    }
}

/** A whole number setting in [range]: typed in, saved with the keyboard's Done or Save. */
@Composable
internal fun NumberSetting(label: String, value: Int, range: IntRange, onSave: (Int) -> Unit) {
    // Keyed on value, so the field resets to the stored number whenever that number changes, for
    // example after a save.
    val text = remember(value) { mutableStateOf(value.toString()) }
    val commit = NumberSettingCommit(range, value, onSave, text)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            Modifier.widthIn(max = 420.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            WaTextField(
                text.value, { text.value = it }, label, Modifier.weight(1f),
                keyboardType = KeyboardType.Number, imeAction = ImeAction.Done, onAction = commit::invoke,
            )
            // Enabled only while the text differs from the stored value; for example "15" against
            // a stored 15 leaves it off.
            WaButton("Save", commit::invoke, style = BtnStyle.Ghost, enabled = text.value != value.toString())
        }
        // The allowed range under the field; for example 1..2048 reads "1–2048".
        MutedText("${range.first}\u2013${range.last}", style = WaType.tiny)
    }
}

/**
 * An entry that is no number goes back to the stored value; a number outside [range] is brought
 * into it. Only a changed value is saved.
 */
internal fun commitNumberSetting(range: IntRange, value: Int, onSave: (Int) -> Unit, text: MutableState<String>) {
    val entered = text.value.trim().toIntOrNull()
    if (entered == null) {
        text.value = value.toString()
        return
    }
    // For example, with range 1..2048, " 3000 " trims to 3000, is clamped to 2048, shows as "2048"
    // and is saved if the stored value differs.
    val next = entered.coerceIn(range)
    text.value = next.toString()
    if (next != value) onSave(next)
}

/** One line of the storage section: a label and its value. */
@Composable
internal fun StorageRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        MutedText(label)
        Text(value, color = LocalWaColors.current.text, style = WaType.base)
    }
}

/** Every report in [dir], newest first, or null when there is none. */
internal fun readReports(dir: File): String? {
    // listFiles gives null when dir is missing or not a directory, which orEmpty turns into an
    // empty list and so a null result.
    val files = dir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }.orEmpty()
    if (files.isEmpty()) return null
    // Reports are separated by a blank line, a dashed line and another blank line, each with
    // trailing whitespace trimmed.
    return files.joinToString("\n\n----\n\n") { it.readText().trimEnd() }
}
