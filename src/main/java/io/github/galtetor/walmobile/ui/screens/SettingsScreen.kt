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
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.core.ApiException
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Settings
import io.github.galtetor.walmobile.core.SettingsPatch
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.core.userMessage
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.security.Biometric
import io.github.galtetor.walmobile.store.AuditRow
import io.github.galtetor.walmobile.store.LocalApi
import io.github.galtetor.walmobile.store.StorageInfo
import io.github.galtetor.walmobile.ui.AppRootDiagnosticsAction
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.ConfirmButton
import io.github.galtetor.walmobile.ui.components.Divider
import io.github.galtetor.walmobile.ui.components.ErrorNote
import io.github.galtetor.walmobile.ui.components.FilterChip
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.components.OkNote
import io.github.galtetor.walmobile.ui.components.SectionCard
import io.github.galtetor.walmobile.ui.components.Spinner
import io.github.galtetor.walmobile.ui.components.SwitchRow
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.components.WaDialog
import io.github.galtetor.walmobile.ui.components.WaStatePill
import io.github.galtetor.walmobile.ui.components.WaTextField
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaType
import java.io.File
import java.util.regex.Pattern
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the Settings screen works with: the local api, the app's objects and the engine's status. */
class SettingsDeps(val api: LocalApi, val graph: AppGraph, val status: WaStatus)

/** Section keys (the chips scroll to them) and the chips' labels, in page order. */
private val SECTIONS = listOf(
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

/** The Settings tab: section chips on top, then every section in one scrolling page. */
@Composable
fun SettingsScreen(deps: SettingsDeps) {
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val positions = remember { mutableStateMapOf<String, Int>() }
    val body = SettingsScreenLambda0(scroll, SECTIONS, scope, positions, deps, 0)
    BoxWithConstraints(Modifier.fillMaxSize().background(LocalWaColors.current.bg)) {
        body(this)
    }
}

/**
 * A task started by a section's button: [busy] while it runs, then [ok] with the given message,
 * or [error] with the failure's message for the user.
 */
class AsyncOp(private val scope: CoroutineScope) {
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var ok by mutableStateOf<String?>(null)
        private set

    /** Runs [block] unless a task of this op still runs; [message] is shown when it succeeds. */
    fun run(message: String, block: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = null
        ok = null
        scope.launch {
            try {
                block()
                ok = message
            } catch (e: Exception) {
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
    armed.value = false
    val entered = password.value
    op.run("All logged data was wiped.") {
        deps.graph.vault.verifyPassword(entered)
        deps.api.wipeAll()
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

@Composable
internal fun PasswordSection(deps: SettingsDeps) {
    val op = rememberAsyncOp()
    val current = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val canChange = current.value.isNotEmpty() && newPassword.value.length >= 8 && confirm.value.isNotEmpty()
    // The keyboard action and the button run the same checks.
    val onChange: () -> Unit = {
        if (canChange && !op.busy) {
            val cur = current.value
            val next = newPassword.value
            val again = confirm.value
            op.run("Password changed.") {
                if (next != again) throw ApiException.validation("Passwords do not match.")
                deps.graph.vault.changePassword(cur, next)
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
            WaButton("Change password", onChange, enabled = canChange, busy = op.busy)
        }
    }
}

@Composable
internal fun UnlockSection(deps: SettingsDeps) {
    val op = rememberAsyncOp()
    val context = LocalContext.current
    val hasBio = remember { mutableStateOf(false) }
    LaunchedEffect(deps.graph) { hasBio.value = Biometric.isEnabled(deps.graph.vault) }
    val onToggle = remember(op, context, deps.graph) {
        { on: Boolean ->
            // The message shown depends on the requested state, not on the outcome of the
            // task.
            op.run(
                if (on) "Fingerprint unlock is on."
                else "Fingerprint unlock is off.",
            ) { toggleUnlock(on, context, deps.graph, hasBio) }
        }
    }
    SectionCard("Unlock") {
        MutedText("Unlock with your fingerprint instead of typing the password. The password keeps working.", style = WaType.small)
        SwitchRow("Unlock with fingerprint", hasBio.value, onToggle, enabled = !op.busy)
        ErrorNote(op.error)
        OkNote(op.ok)
    }
}

@Composable
internal fun RecoverySection(deps: SettingsDeps) {
    val op = rememberAsyncOp()
    val recoveryKey = remember { mutableStateOf<String?>(null) }
    val password = remember { mutableStateOf("") }
    SectionCard("Recovery key") {
        RecoveryKeySectionContent(op, recoveryKey, deps, password)()
    }
}

@Composable
internal fun LoggingSection(deps: SettingsDeps) {
    val op = rememberAsyncOp()
    val settings = remember { mutableStateOf<Settings?>(null) }
    val loader = remember(deps.api) { SettingsAuditSectionLoader(deps) }
    LaunchedEffect(deps.api) { loader.loadSettings(settings) }
    val saver = remember(deps.api) { LoggingSectionSave(deps, settings) }
    val save: (SettingsPatch) -> Unit = { patch -> op.run("Saved.") { saver.savePatch(patch) } }
    SectionCard("Logging") {
        val s = settings.value
        if (s == null) {
            Spinner()
        } else {
            SwitchRow("Log status updates", s.logStatus, { save(SettingsPatch(logStatus = it)) }, enabled = !op.busy)
            SwitchRow(
                "Download media of older messages",
                s.downloadHistoryMedia,
                { save(SettingsPatch(downloadHistoryMedia = it)) },
                enabled = !op.busy,
            )
            NumberSetting("Largest media file to download (MB)", s.mediaMaxMb, 1..2048) {
                save(SettingsPatch(mediaMaxMb = it))
            }
            NumberSetting("Messages fetched per chat from history", s.historyPerChat, 0..5000) {
                save(SettingsPatch(historyPerChat = it))
            }
            SwitchRow("Send read receipts", s.readReceipts, { save(SettingsPatch(readReceipts = it)) }, enabled = !op.busy)
        }
        ErrorNote(op.error)
        OkNote(op.ok)
    }
}

/** A whole number setting in [range]: typed in, saved with the keyboard's Done or Save. */
@Composable
internal fun NumberSetting(label: String, value: Int, range: IntRange, onSave: (Int) -> Unit) {
    val text = remember(value) { mutableStateOf(value.toString()) }
    val commit = NumberSettingCommit(range, value, onSave, text)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            WaTextField(
                text.value, { text.value = it }, label, Modifier.widthIn(max = 300.dp),
                keyboardType = KeyboardType.Number, imeAction = ImeAction.Done, onAction = commit::invoke,
            )
            WaButton("Save", commit::invoke, style = BtnStyle.Ghost, enabled = text.value != value.toString())
        }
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
    val next = entered.coerceIn(range)
    text.value = next.toString()
    if (next != value) onSave(next)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WhatsAppSection(deps: SettingsDeps) {
    val op = rememberAsyncOp()
    val status = deps.status
    val action = remember(deps.graph) { WhatsAppSectionAction(deps) }
    SectionCard("WhatsApp") {
        // The status row and the action row are separate FlowRows, so each wraps on
        // its own. The error and ok notes always follow both rows.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            WaStatePill(status)
            status.message?.let { MutedText(it, style = WaType.small) }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            WaButton("Start", { op.run("WhatsApp Web is starting.") { action.startEngine() } }, style = BtnStyle.Ghost, busy = op.busy)
            ConfirmButton(
                "Log out",
                "Unlinks this phone from your WhatsApp account. Link it again to go on logging.",
                { op.run("Logged out of WhatsApp.") { action.logout() } },
                enabled = !op.busy,
            )
        }
        ErrorNote(op.error)
        OkNote(op.ok)
        MutedText(
            "WhatsApp Web runs inside this app as a linked device. WhatsApp unlinks devices that stay " +
                "offline for a long time; keep the app logging to stay linked.",
            style = WaType.small,
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BackgroundSection(deps: SettingsDeps) {
    val prefs = deps.graph.prefs
    val keepAwake by prefs.keepAwake.collectAsState()
    val autoLockMinutes by prefs.autoLockMinutes.collectAsState()
    val secureScreen by prefs.secureScreen.collectAsState()
    SectionCard("Background") {
        SwitchRow("Keep awake while logging", keepAwake, prefs::setKeepAwake)
        MutedText("Holds a wake lock so logging goes on with the screen off. Uses more battery.", style = WaType.small)
        Text("Lock automatically in the background after", color = LocalWaColors.current.text, style = WaType.base)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((minutes, label) in AUTO_LOCK_CHOICES) {
                FilterChip(label, autoLockMinutes == minutes, { prefs.setAutoLockMinutes(minutes) })
            }
        }
        SwitchRow("Secure screen", secureScreen, prefs::setSecureScreen)
        MutedText("Blocks screenshots and hides the app's content in the recent apps.", style = WaType.small)
    }
}

/** Auto-lock choices in minutes; a negative value never locks. */
private val AUTO_LOCK_CHOICES = listOf(
    -1 to "Never",
    0 to "At once",
    1 to "1 min",
    5 to "5 min",
    15 to "15 min",
    60 to "1 hour",
)

@Composable
internal fun StorageSection(deps: SettingsDeps) {
    val context = LocalContext.current
    val storage = remember { mutableStateOf<StorageInfo?>(null) }
    val loader = remember(deps.api) { SettingsAuditSectionLoader(deps) }
    LaunchedEffect(deps.api) { loader.loadStorage(storage) }
    SectionCard("Storage") {
        val s = storage.value
        if (s == null) {
            Spinner()
        } else {
            StorageRow("Messages", s.messages.toString())
            StorageRow("Media files", "${s.mediaFiles} \u00b7 ${formatFileSize(context, s.mediaBytes)}")
            StorageRow("Database", formatFileSize(context, s.databaseBytes))
        }
    }
}

@Composable
private fun StorageRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        MutedText(label)
        Text(value, color = LocalWaColors.current.text, style = WaType.base)
    }
}

@Composable
internal fun AuditSection(deps: SettingsDeps) {
    val rows = remember { mutableStateOf<List<*>?>(null) }
    val loader = remember(deps.api) { SettingsAuditSectionLoader(deps) }
    LaunchedEffect(deps.api) { loader(rows) }
    SectionCard("Audit log") {
        MutedText("Unlocks, password and key changes, links and wipes, newest first.", style = WaType.small)
        AuditRows(rows.value, LocalWaColors.current)
    }
}

/** audit log: spinner while loading, then one row per entry */
@Composable
private fun AuditRows(entries: List<*>?, colors: WaColors) {
    val formatter = remember { Formatter() }
    // A null list means loading and shows the spinner. An empty list shows an
    // empty scroll column, never the spinner.
    if (entries == null) {
        Spinner()
    } else {
        // The list grows with its entries up to a height of 420 and scrolls beyond
        // that.
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            entries.forEachIndexed { i, item ->
                val entry = item as AuditRow
                // A divider goes only between rows, never above the first.
                if (i > 0) Divider()
                // events matching this pattern are shown in the danger colour
                val pattern = Pattern.compile("fail|wipe|disconnected|logout|lost")
                val event = entry.event
                val find = pattern.matcher(event).find()
                Column(Modifier.padding(vertical = 6.dp)) {
                    val eventLabel = entry.event
                    val style = WaType.small.merge(WaType.mono)
                    Text(eventLabel, color = if (find) colors.danger else colors.text, style = style)
                    val time = formatter.dateTime(entry.ts)
                    val detail = entry.detail
                    // This gives "time · detail", or just the time when detail is null.
                    MutedText(time + (if (detail == null) "" else " · " + detail), style = WaType.tiny)
                }
            }
        }
    }
}

@Composable
internal fun DangerSection(deps: SettingsDeps) {
    val op = rememberAsyncOp()
    val armed = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    SectionCard("Danger zone", danger = true) {
        SettingsScreenLambda7(op, armed, deps, password)()
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AppSection(deps: SettingsDeps) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // true while the reports dialog is open; closing sets it to false, deleting to null.
    val open = remember { mutableStateOf<Boolean?>(false) }
    val report = remember { mutableStateOf<String?>(null) }
    val copied = remember { mutableStateOf(false) }
    val diagnostics = deps.graph.diagnostics
    val onOpen: () -> Unit = {
        scope.launch {
            report.value = withContext(Dispatchers.IO) { readReports(diagnostics.dir) }
            copied.value = false
            open.value = true
        }
    }
    SectionCard("App") {
        MutedText("Crash and freeze reports are kept on this phone; nothing is sent anywhere.", style = WaType.small)
        WaButton("Diagnostics reports", onOpen, style = BtnStyle.Ghost)
    }
    if (open.value == true) {
        val onClose = remember(deps.graph) { AppRootDiagnosticsAction(open, deps.graph, 1) }
        val onDelete = remember(deps.graph) { AppRootDiagnosticsAction(open, deps.graph, 2) }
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
                    SelectionContainer(content = monoText(text))
                }
            }
            val buttons = SettingsScreenLambda0(text, context, onDelete, onClose, copied, 1)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                buttons(null)
            }
        }
    }
}

/** Every report in [dir], newest first, or null when there is none. */
private fun readReports(dir: File): String? {
    val files = dir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }.orEmpty()
    if (files.isEmpty()) return null
    return files.joinToString("\n\n----\n\n") { it.readText().trimEnd() }
}
