/*
 * Draws the Settings tab and each of its sections, picked by the byte code that a top-level entry
 * point passes to SettingsScreenRestart. invoke dispatches to private member functions whose names
 * match the top-level wrappers; inside the class the members win, so a wrapper calls the class and
 * the class draws the section. Each section remembers its own state and, where it runs work, its
 * own AsyncOp. It loads data through SettingsAuditSectionLoader in a LaunchedEffect and writes
 * through the local api, the vault or the app's prefs. Storage and audit read their data again
 * whenever the app's reload events fire.
 */
package io.github.galtetor.walmobile.ui.screens

import android.text.format.Formatter.formatFileSize
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.core.ApiException
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Settings
import io.github.galtetor.walmobile.core.SettingsPatch
import io.github.galtetor.walmobile.security.Biometric
import io.github.galtetor.walmobile.store.StorageInfo
import io.github.galtetor.walmobile.ui.MainShellLambda23
import io.github.galtetor.walmobile.ui.MainShellLambda37
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.ErrorNote
import io.github.galtetor.walmobile.ui.components.FilterChip
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.components.OkNote
import io.github.galtetor.walmobile.ui.components.SectionCard
import io.github.galtetor.walmobile.ui.components.Spinner
import io.github.galtetor.walmobile.ui.components.SwitchRow
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.components.WaDialog
import io.github.galtetor.walmobile.ui.components.WaTextField
import io.github.galtetor.walmobile.ui.reportAction
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Recomposes the settings screen or one of its sections, selected by [classId]. */
internal class SettingsScreenRestart(
    private val deps: SettingsDeps,
    changed: Int,
    private val classId: Byte,
) {

    /**
     * Each code must match the number its top-level wrapper passes; for example, 7 draws the audit
     * log.
     */
    @Composable
    operator fun invoke() {
        // classId 0 recomposes the whole screen and 1–9 recompose single sections. Any other value
        // falls through to DangerSection.
        when (classId) {
            // These calls resolve to the private members below, not to the same-named top-level
            // functions, so there is no call back into the wrapper.
            0.toByte() -> SettingsScreen(deps)
            1.toByte() -> StorageSection(deps)
            2.toByte() -> WhatsAppSection(deps)
            3.toByte() -> PasswordSection(deps)
            4.toByte() -> LoggingSection(deps)
            5.toByte() -> RecoverySection(deps)
            6.toByte() -> BackgroundSection(deps)
            7.toByte() -> AuditSection(deps)
            8.toByte() -> UnlockSection(deps)
            9.toByte() -> AppSection(deps)
            else -> DangerSection(deps)
        }
    }

    /** The Settings tab: section chips on top, then every section in one scrolling page. */
    @Composable
    private fun SettingsScreen(deps: SettingsDeps) {
        // Remembered so the page keeps its scroll position across recompositions; the page body is
        // given this state.
        val scroll = rememberScrollState()
        val scope = rememberCoroutineScope()
        // Keyed by section keys and remembered so it survives recomposition; the page body gets
        // this same map.
        val positions = remember { mutableStateMapOf<String, Int>() }
        // Built anew on each composition from the scroll state, the section table, the scope, the
        // positions map and deps.
        val body = SettingsScreenLambda0(scroll, SETTINGS_SECTIONS, scope, positions, deps, 0)
        BoxWithConstraints(Modifier.fillMaxSize().background(LocalWaColors.current.bg)) {
            // The body runs inside the constraints scope, so it can read the available width and
            // height.
            body(this)
        }
    }

    /** Change password: current, new and its confirmation. */
    @Composable
    private fun PasswordSection(deps: SettingsDeps) {
        val op = rememberAsyncOp()
        val current = remember { mutableStateOf("") }
        val newPassword = remember { mutableStateOf("") }
        val confirm = remember { mutableStateOf("") }
        // For example, current "a", new "abcdefgh" and any non-empty confirmation enable the
        // button; a 7-character new password does not. Matching is checked later, inside the task.
        val canChange = current.value.isNotEmpty() && newPassword.value.length >= 8 && confirm.value.isNotEmpty()
        // The keyboard action and the button run the same checks.
        val onChange: () -> Unit = {
            if (canChange && !op.busy) {
                // The fields are read before the task starts, so edits made while it runs do not
                // change what is sent.
                val cur = current.value
                val next = newPassword.value
                val again = confirm.value
                op.run("Password changed.") {
                    // A mismatch is thrown inside the task so it shows through op.error like any
                    // other failure, before the vault is called.
                    if (next != again) throw ApiException.validation("Passwords do not match.")
                    deps.graph.vault.changePassword(cur, next)
                    // Fields are cleared only after the vault accepts the change; on failure the
                    // typed values stay.
                    current.value = ""
                    newPassword.value = ""
                    confirm.value = ""
                }
            }
        }
        SectionCard("Password") {
            MutedText("The password unlocks the app and protects everything it logged.", style = WaType.small)
            Column(modifier = Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                WaTextField(current.value, { current.value = it }, "Current password", isPassword = true, imeAction = ImeAction.Next)
                WaTextField(newPassword.value, { newPassword.value = it }, "New password", isPassword = true, imeAction = ImeAction.Next)
                WaTextField(
                    confirm.value, { confirm.value = it }, "Confirm new password",
                    isPassword = true, imeAction = ImeAction.Done, onAction = onChange,
                )
                PasswordHints(newPassword.value)
                ErrorNote(op.error)
                OkNote(op.ok)
                // busy comes from op, so the button shows progress while the change runs.
                WaButton("Change password", onChange, enabled = canChange, busy = op.busy)
            }
        }
    }

    /** Fingerprint unlock on or off. */
    @Composable
    private fun UnlockSection(deps: SettingsDeps) {
        val op = rememberAsyncOp()
        val context = LocalContext.current
        // Starts false, so the switch shows off until the effect below has read the vault.
        val hasBio = remember { mutableStateOf(false) }
        // Runs again if the app graph changes, reading the current fingerprint setting from its
        // vault.
        LaunchedEffect(deps.graph) { hasBio.value = Biometric.isEnabled(deps.graph.vault) }
        // hasBio is not a key, but its state object stays the same across recompositions, so the
        // remembered handler still holds the one the switch reads.
        val onToggle = remember(op, context, deps.graph) { MainShellLambda23(op, context, deps.graph, hasBio) }
        SectionCard("Unlock") {
            MutedText("Unlock with your fingerprint instead of typing the password. The password keeps working.", style = WaType.small)
            // The switch is locked while a toggle is running.
            SwitchRow("Unlock with fingerprint", hasBio.value, { onToggle(it) }, enabled = !op.busy)
            ErrorNote(op.error)
            OkNote(op.ok)
        }
    }

    /** A new recovery key for the password, shown once. */
    @Composable
    private fun RecoverySection(deps: SettingsDeps) {
        val op = rememberAsyncOp()
        // The key starts null and lives as long as this section stays in the composition.
        val recoveryKey = remember { mutableStateOf<String?>(null) }
        val password = remember { mutableStateOf("") }
        SectionCard("Recovery key") {
            // The content gets the state holders themselves, not their values, so it reads and
            // writes this section's state.
            RecoveryKeySectionContent(op, recoveryKey, deps, password)()
        }
    }

    /** What the engine logs and downloads, saved through the local api. */
    @Composable
    private fun LoggingSection(deps: SettingsDeps) {
        val op = rememberAsyncOp()
        // Null until the first load finishes; the spinner stands in until then.
        val settings = remember { mutableStateOf<Settings?>(null) }
        val loader = remember(deps.api) { SettingsAuditSectionLoader(deps) }
        LaunchedEffect(deps.api) { loader.loadSettings(settings) }
        val saver = remember(deps.api) { LoggingSectionSave(deps, settings) }
        // Every change goes through the one op, so it shows "Saved." or the error, and a change
        // made while a save still runs is dropped by AsyncOp.run.
        val save: (SettingsPatch) -> Unit = { patch -> op.run("Saved.") { saver.savePatch(patch) } }
        SectionCard("Logging") {
            val s = settings.value
            if (s == null) {
                Spinner()
            } else {
                // Each switch sends a patch that names only its own field.
                SwitchRow("Log status updates", s.logStatus, { save(SettingsPatch(logStatus = it)) }, enabled = !op.busy)
                SwitchRow(
                    "Download media of older messages",
                    s.downloadHistoryMedia,
                    { save(SettingsPatch(downloadHistoryMedia = it)) },
                    enabled = !op.busy,
                )
                // commitNumberSetting clamps typed values into 1..2048 first, so 5000 is saved as
                // 2048.
                NumberSetting("Largest media file to download (MB)", s.mediaMaxMb, 1..2048) {
                    save(SettingsPatch(mediaMaxMb = it))
                }
                // The range starts at 0, so for example "-3" is saved as 0.
                NumberSetting("Messages fetched per chat from history", s.historyPerChat, 0..5000) {
                    save(SettingsPatch(historyPerChat = it))
                }
                SwitchRow("Send read receipts", s.readReceipts, { save(SettingsPatch(readReceipts = it)) }, enabled = !op.busy)
            }
            ErrorNote(op.error)
            OkNote(op.ok)
        }
    }

    /** The engine's state, start and log out. */
    @Composable
    private fun WhatsAppSection(deps: SettingsDeps) {
        val op = rememberAsyncOp()
        SectionCard("WhatsApp") {
            MainShellLambda37(op, deps.status, deps, 12.toByte())()
            MutedText(
                "WhatsApp Web runs inside this app as a linked device. WhatsApp unlinks devices that stay " +
                    "offline for a long time; keep the app logging to stay linked.",
                style = WaType.small,
            )
        }
    }

    /** Keep awake, auto-lock and secure screen, kept in the app's prefs. */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun BackgroundSection(deps: SettingsDeps) {
        val prefs = deps.graph.prefs
        // Collected as Compose state, so each control updates when the stored pref changes,
        // whoever changes it.
        val keepAwake by prefs.keepAwake.collectAsState()
        val autoLockMinutes by prefs.autoLockMinutes.collectAsState()
        val secureScreen by prefs.secureScreen.collectAsState()
        SectionCard("Background") {
            // Writes straight to prefs with no AsyncOp, so this section has no busy state or error
            // note.
            SwitchRow("Keep awake while logging", keepAwake, prefs::setKeepAwake)
            MutedText("Holds a wake lock so logging goes on with the screen off. Uses more battery.", style = WaType.small)
            Text("Lock automatically in the background after", color = LocalWaColors.current.text, style = WaType.base)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for ((minutes, label) in AUTO_LOCK_CHOICES) {
                    // A chip is selected only when the stored minutes equal its value; a stored
                    // value not in AUTO_LOCK_CHOICES selects none.
                    FilterChip(label, autoLockMinutes == minutes, { prefs.setAutoLockMinutes(minutes) })
                }
            }
            SwitchRow("Secure screen", secureScreen, prefs::setSecureScreen)
            MutedText("Blocks screenshots and hides the app's content in the recent apps.", style = WaType.small)
        }
    }

    /** Counts of the stored log. */
    @Composable
    private fun StorageSection(deps: SettingsDeps) {
        val context = LocalContext.current
        val storage = remember { mutableStateOf<StorageInfo?>(null) }
        val loader = remember(deps.api) { SettingsAuditSectionLoader(deps) }
        // Read again when the lists are reloaded as a whole (after a wipe or a sync pass).
        LaunchedEffect(deps.api) {
            loader.loadStorage(storage)
            // collect does not return while the effect runs, so the effect ends only when it
            // leaves the composition or deps.api changes.
            deps.graph.events.reloads.collect { loader.loadStorage(storage) }
        }
        SectionCard("Storage") {
            val s = storage.value
            if (s == null) {
                // Until the first read finishes, only a spinner shows.
                Spinner()
            } else {
                StorageRow("Messages", s.messages.toString())
                // Count and total size are joined by a middle dot; sizes use Android's
                // formatFileSize with the current context.
                StorageRow("Media files", "${s.mediaFiles} \u00b7 ${formatFileSize(context, s.mediaBytes)}")
                StorageRow("Database", formatFileSize(context, s.databaseBytes))
            }
        }
    }

    /** The audit log, newest first. */
    @Composable
    private fun AuditSection(deps: SettingsDeps) {
        // Null until the first read, then replaced on each reload.
        val rows = remember { mutableStateOf<List<*>?>(null) }
        val loader = remember(deps.api) { SettingsAuditSectionLoader(deps) }
        // Read again when the lists are reloaded as a whole (after a wipe or a sync pass).
        LaunchedEffect(deps.api) {
            // The loader is invoked directly with the state holder to fill it.
            loader(rows)
            deps.graph.events.reloads.collect { loader(rows) }
        }
        val colors = LocalWaColors.current
        val formatter = remember { Formatter() }
        SectionCard("Audit log") {
            MutedText("Unlocks, password and key changes, links and wipes, newest first.", style = WaType.small)
            // Any classId outside 0–12 draws the audit rows.
            MainShellLambda37(rows, colors, formatter, 13.toByte())()
        }
    }

    /** Wipe all logged data: the password, then a second tap. */
    @Composable
    private fun DangerSection(deps: SettingsDeps) {
        val op = rememberAsyncOp()
        // Remembered here, so leaving the section forgets an armed wipe and the typed password.
        val armed = remember { mutableStateOf(false) }
        val password = remember { mutableStateOf("") }
        SectionCard("Danger zone", danger = true) {
            WipeDataSectionContent(op, armed, deps, password)()
        }
    }

    /** The diagnostics reports: copy, delete, close. */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun AppSection(deps: SettingsDeps) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // true while the reports dialog is open; closing sets it to false, deleting to null.
        val open = remember { mutableStateOf<Boolean?>(false) }
        // Null means there are no report files; the dialog then shows "No reports."
        val report = remember { mutableStateOf<String?>(null) }
        val copied = remember { mutableStateOf(false) }
        val diagnostics = deps.graph.diagnostics
        val onOpen: () -> Unit = {
            scope.launch {
                // Files are read on the IO dispatcher, and the dialog opens only after the text is
                // in place, so it does not show the previous report.
                report.value = withContext(Dispatchers.IO) { readReports(diagnostics.dir) }
                // Reset on each opening, so a past copy does not carry over.
                copied.value = false
                open.value = true
            }
        }
        SectionCard("App") {
            MutedText("Crash and freeze reports are kept on this phone; nothing is sent anywhere.", style = WaType.small)
            WaButton("Diagnostics reports", onOpen, style = BtnStyle.Ghost)
        }
        // Both false and null keep the dialog closed.
        if (open.value == true) {
            // Remembered per graph; code 1 is passed for closing and 2 for deleting.
            val onClose = remember(deps.graph) { reportAction(open, deps.graph, 1) }
            val onDelete = remember(deps.graph) { reportAction(open, deps.graph, 2) }
            // Each copy shows "Copied" for five seconds.
            LaunchedEffect(copied) { while (waitForCopied(copied)) resetCopiedAfterLongDelay(copied) }
            WaDialog("Diagnostics reports", onClose) {
                val text = report.value
                if (text == null) {
                    MutedText("No reports.")
                } else {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 360.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(LocalWaColors.current.panel2)
                            .verticalScroll(rememberScrollState())
                            .horizontalScroll(rememberScrollState())
                            .padding(10.dp),
                    ) {
                        // Selectable so the report can be picked out by hand; the box scrolls both
                        // ways for long lines.
                        SelectionContainer(content = monoText(text))
                    }
                }
                // The buttons get the report text, which may be null, plus the context, the delete
                // and close actions and the copied state; they are built fresh on each
                // composition.
                val buttons = SettingsScreenLambda0(text, context, onDelete, onClose, copied, 1)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Invoked with null, not with the FlowRow scope.
                    buttons(null)
                }
            }
        }
    }
}
