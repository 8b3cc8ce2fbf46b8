/*
 * Drives the whole UI from a few observed flows. The vault state, the onboarding flag, the
 * session, the pending recovery phrase and the engine status are collected in AppRoot and handed
 * to AppRootContent, whose when picks one screen. The small private classes are the callbacks
 * those screens receive; each forwards to the AppController or the vault, and several switch on an
 * int mode or ordinal. Two start-up effects load the pending report and run the controller's
 * onboarding load. A pending report then shows ReportSheet over whatever screen is up.
 */
package io.github.galtetor.walmobile.ui

import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.data.AppController
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.security.Biometric
import io.github.galtetor.walmobile.security.VaultState
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.OkNote
import io.github.galtetor.walmobile.ui.components.PermissionLauncherLambda
import io.github.galtetor.walmobile.ui.components.Spinner
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.components.WaDialog
import io.github.galtetor.walmobile.ui.screens.AuthActions
import io.github.galtetor.walmobile.ui.screens.LoginScreen
import io.github.galtetor.walmobile.ui.screens.RecoverScreen
import io.github.galtetor.walmobile.ui.screens.SetupLinkScreen
import io.github.galtetor.walmobile.ui.screens.SetupRecoveryScreen
import io.github.galtetor.walmobile.ui.screens.SignupScreen
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's root: follows the vault, the session, the onboarding flag and the engine through the
 * graph's [io.github.galtetor.walmobile.data.AppController], shows the screen they pick, and the
 * report sheet when a crash or ANR report is pending. [openTarget] is the destination asked for by
 * the "open" intent extra.
 */
@Composable
fun AppRoot(graph: AppGraph, openTarget: MutableStateFlow<String?>) {
    val controller = graph.controller
    val vaultState = controller.graph.vault.state.collectAsState()
    val onboarded = controller.onboarded.collectAsState()
    // The session is read here through by, so a new session recomposes AppRoot itself and builds a
    // fresh AppRootContent.
    val session by controller.session.collectAsState()
    val recoveryPhrase = controller.pendingRecoveryKey.collectAsState()
    // The engine status feeds both the link screen and the main shell.
    val waStatus = graph.engine.status.collectAsState()
    // rememberSaveable keeps recovery-code mode across configuration changes and process
    // recreation, unlike the remember states below.
    val recoverMode = rememberSaveable { mutableStateOf(false) }
    // The pending report's text, and whether its sheet is still up (null or false once closed).
    val report = remember { mutableStateOf<Any?>(null) }
    // Starts true, so a report loaded at start-up shows without further action. Only the sheet's
    // actions set it to null or false.
    val reportShown = remember { mutableStateOf<Boolean?>(true) }
    // Receives true from the second start-up effect once the controller's load returns.
    val vaultLoaded = remember { mutableStateOf<Any?>(false) }
    // Both effects are keyed on graph: each runs once in its own coroutine and restarts only if a
    // different graph is passed.
    LaunchedEffect(graph, block = AppRootReportCoroutine(graph, report, 0))
    LaunchedEffect(graph, block = AppRootReportCoroutine(graph, vaultLoaded, 1))
    // "Use fingerprint" is offered only while fingerprint unlock is on; read again on each
    // change of the vault state, so turning it on or off in Settings shows at the next lock.
    val fingerprintOn = produceState(false, vaultState.value) {
        // Below Android 11 (API R) fingerprint stays off, whatever the vault's setting.
        value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Biometric.isEnabled(graph.vault)
    }
    // Rebuilt when the controller or the fingerprint flag changes, so the login screens get a
    // fingerprint action exactly while it is on.
    val actions = remember(controller, fingerprintOn.value) {
        AuthActions(
            create = AppRootAuthCoroutine(controller, 0),
            unlock = AppRootAuthCoroutine(controller, 1),
            recover = AppRootRecoverCoroutine(controller),
            fingerprint = if (fingerprintOn.value) fingerprintUnlock(graph) else null,
        )
    }
    // One EngineLink per graph, kept across recompositions and shared by the link screen and the
    // main shell.
    val link = remember(graph) { EngineLink(graph.engine) }
    // A new AppRootContent is built on each recomposition and invoked at once as a composable.
    AppRootContent(
        onboarded, vaultState, recoverMode, actions, recoveryPhrase, controller, graph, session, waStatus,
        link, openTarget,
    )()
    val pending = report.value
    // The sheet needs both a String report and reportShown still true. A null or non-String report
    // shows nothing.
    if (reportShown.value == true && pending is String) {
        ReportSheet(graph, pending, report, reportShown)
    }
}

/**
 * The version check is repeated inside the lambda, so invoking it on older Android does nothing.
 */
private fun fingerprintUnlock(graph: AppGraph): suspend (Context) -> Unit = { context ->
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Biometric.unlock(context, graph.vault)
}

/** The start-up sheet of a pending crash or ANR report: copy, clear and close. */
@Composable
private fun ReportSheet(
    graph: AppGraph,
    text: String,
    report: MutableState<Any?>,
    shown: MutableState<Boolean?>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val copyStatus = remember { mutableStateOf<String?>(null) }
    // Each action is remembered per graph. Dismiss and Close both mark the report seen, and Clear
    // also deletes the report files.
    val onDismiss = remember(graph) { AppRootDiagnosticsAction(shown, graph, 0) }
    val onClose = remember(graph) { AppRootDiagnosticsAction(shown, graph, 1) }
    val onClear = remember(graph) { AppRootDiagnosticsAction(shown, graph, 2) }
    WaDialog("wa_logger stopped unexpectedly", onDismiss) {
        // The fourth argument re-reads the pending report into report, launched on this sheet's
        // scope.
        ReportsContent(
            "A report of what went wrong was saved on this phone; nothing was sent anywhere. " +
                "Copy it to share it, or clear it.",
            text,
            context,
            { scope.launch(block = AppRootReportCoroutine(graph, report, 0)) },
            onClear,
            copyStatus,
        )
        // copyStatus starts null and is shared with ReportsContent, which receives it above.
        OkNote(copyStatus.value)
        WaButton("Close", onClose, style = BtnStyle.Ghost)
    }
}

/**
 * The report sheet's actions for other screens: [mode] 0 and 1 mark the reports seen and close
 * (state null or false), any other mode deletes them first.
 */
internal fun reportAction(state: MutableState<Boolean?>, graph: AppGraph, mode: Int): () -> Unit =
    AppRootDiagnosticsAction(state, graph, mode)

/** Shown while the vault or the session is not ready yet. */
@Composable
fun Loading() {
    Box(
        Modifier.fillMaxSize().background(LocalWaColors.current.bg),
        contentAlignment = Alignment.Center,
    ) {
        Spinner(32.dp)
    }
}

/** Asks for the notification permission (Android 13 and later) once this enters the screen. */
@Composable
fun AskForNotifications() {
    // The result callback is empty, so a denied permission changes nothing here.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on the launcher, so the request fires when this enters composition, not on every
    // recomposition.
    LaunchedEffect(launcher) { PermissionLauncherLambda(launcher, 1).invoke() }
}

/** Root gate: picks the screen from the vault state, the session and the onboarding flag. */
private class AppRootContent(
    private val onboarded: State<Boolean?>,
    private val vaultState: State<VaultState>,
    private val recoverMode: MutableState<Boolean>,
    private val actions: AuthActions,
    private val recoveryPhrase: State<String?>,
    private val controller: AppController,
    private val graph: AppGraph,
    private val session: Session?,
    private val waStatus: State<WaStatus>,
    private val link: EngineLink,
    private val flow: MutableStateFlow<*>,
) {

    @Composable
    operator fun invoke() {
        // Branch order sets priority: unknown onboarding or a loading vault shows Loading, and
        // vault state is checked before the session.
        when {
            onboarded.value == null || vaultState.value == VaultState.Loading -> Loading()
            // Signup's create action is AppRootAuthCoroutine with ordinal 0.
            vaultState.value == VaultState.NoOwner -> SignupScreen(actions = actions)
            // Locked → the boot login gate (recovery-code recover when that mode is on).
            vaultState.value == VaultState.Locked ->
                if (recoverMode.value) {
                    // Going back only clears recovery mode; the vault stays Locked, so the login
                    // screen returns.
                    RecoverScreen(actions = actions, onBackToLogin = AppRootStateAction(recoverMode, false))
                } else {
                    // Forgot changes only recoverMode; the recover screen appears on the next
                    // recomposition.
                    LoginScreen(actions = actions, onForgot = AppRootStateAction(recoverMode, true))
                }
            // Here the vault is past Loading, NoOwner and Locked; a missing session still shows
            // Loading rather than a setup screen.
            session == null -> Loading()
            // The recovery phrase outranks onboarding, so it appears before the link screen.
            // Continuing clears it and leaves recovery-code mode.
            recoveryPhrase.value != null -> SetupRecoveryScreen(
                phrase = recoveryPhrase.value!!,
                onContinue = {
                    controller.clearRecoveryPhrase()
                    recoverMode.value = false
                },
            )
            // Not onboarded yet: ask for the notification permission, then show the link screen.
            onboarded.value != true -> {
                // onboarded is non-null here because the first branch took null, so this is the
                // false case.
                AskForNotifications()
                // The completion callback passes the user's choice to completeOnboarding, and the
                // other action locks the vault. The last argument is fixed at false here.
                SetupLinkScreen(
                    link,
                    waStatus.value,
                    AppRootActionCoroutine(controller),
                    AppRootVaultAction(controller, 0),
                    false,
                )
            }
            // Unlocked and onboarded: the main shell.
            else -> MainShell(
                graph = graph,
                session = session,
                waStatus = waStatus.value,
                link = link,
                sessionFlow = flow,
                onLock = AppRootVaultAction(controller, 1),
            )
        }
    }
}

/** Signup / unlock submit. */
private class AppRootAuthCoroutine(
    private val controller: AppController,
    private val ordinal: Int,
) : suspend (String) -> Unit {

    /**
     * Exceptions from create or unlock are not caught here; they reach the screen that invoked the
     * action.
     */
    override suspend fun invoke(password: String) {
        // Ordinal 0 creates the owner with this password, and any other ordinal unlocks the
        // existing vault.
        when (ordinal) {
            // Creating goes through the controller, while unlocking goes straight to the vault.
            0 -> controller.create(password)
            else -> controller.graph.vault.unlock(password)
        }
    }
}

/** Recovery-code submit. */
private class AppRootRecoverCoroutine(
    private val controller: AppController,
) : suspend (String, String) -> Unit {

    override suspend fun invoke(code: String, recoveryId: String) {
        // Arguments are forwarded in order, code first and then recoveryId.
        controller.recover(code, recoveryId)
    }
}

/** Link screen finish: complete onboarding with the chosen option. */
private class AppRootActionCoroutine(
    private val controller: AppController,
) : suspend (Boolean) -> Unit {

    override suspend fun invoke(value: Boolean) {
        // The flag is passed through unchanged to completeOnboarding.
        controller.completeOnboarding(value)
    }
}

/** Login gate: enter or leave recovery-code mode. */
private class AppRootStateAction(
    private val state: MutableState<Boolean>,
    private val enable: Boolean,
) : () -> Unit {

    override fun invoke() {
        // enable is stored as given: true opens recovery-code mode, false returns to login.
        if (enable) state.value = true else state.value = false
    }
}

/** Locks the vault. */
private class AppRootVaultAction(
    private val controller: AppController,
    private val mode: Int,
) : () -> Unit {

    override fun invoke() {
        // Every mode has the same effect: the vault is locked.
        when (mode) {
            0 -> controller.graph.vault.lock()
            else -> controller.graph.vault.lock()
        }
    }
}

/** Startup loads: the pending diagnostics report, or whether the vault holds stored data. */
private class AppRootReportCoroutine(
    private val graph: AppGraph,
    private val report: MutableState<Any?>,
    private val ordinal: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Ordinal 0 reads the pending report on Dispatchers.IO. Any other ordinal stores a
        // Boolean: true once the controller's load has moved the vault out of Loading (and
        // started the logging service when the vault has a writer).
        when (ordinal) {
            // pendingReport may give null when nothing is pending. It is stored as is, and AppRoot
            // shows the sheet only for a String.
            0 -> report.value = withContext(Dispatchers.IO) { graph.diagnostics.pendingReport() }
            else -> report.value = graph.controller.let { it.loadOnboarding(); true }
        }
    }
}

/** Diagnostics sheet: mark the report seen and hide it, optionally clearing the local log first. */
private class AppRootDiagnosticsAction(
    private val state: MutableState<Boolean?>,
    private val graph: AppGraph,
    private val mode: Int,
) : () -> Unit {

    override fun invoke() {
        // Mode 0 hides with null and mode 1 with false. Any other mode deletes the log files
        // first.
        when (mode) {
            // null and false both hide the sheet, since AppRoot shows it only while reportShown is
            // true. In every mode the report is marked seen before it is hidden.
            0 -> {
                graph.diagnostics.markSeen()
                state.value = null
            }
            1 -> {
                graph.diagnostics.markSeen()
                state.value = false
            }
            else -> {
                // listFiles() gives null for a missing or unreadable dir; then nothing is deleted,
                // yet the report is still marked seen.
                graph.diagnostics.dir.listFiles()?.forEach { it.delete() }; graph.diagnostics.markSeen(); state.value = null
            }
        }
    }
}
