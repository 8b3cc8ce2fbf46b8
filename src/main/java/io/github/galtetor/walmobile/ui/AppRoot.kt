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
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.security.Biometric
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.OkNote
import io.github.galtetor.walmobile.ui.components.PermissionLauncherLambda
import io.github.galtetor.walmobile.ui.components.Spinner
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.components.WaDialog
import io.github.galtetor.walmobile.ui.screens.AuthActions
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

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
    val session by controller.session.collectAsState()
    val recoveryPhrase = controller.pendingRecoveryKey.collectAsState()
    val waStatus = graph.engine.status.collectAsState()
    val recoverMode = rememberSaveable { mutableStateOf(false) }
    // The pending report's text, and whether its sheet is still up (null or false once closed).
    val report = remember { mutableStateOf<Any?>(null) }
    val reportShown = remember { mutableStateOf<Boolean?>(true) }
    val vaultLoaded = remember { mutableStateOf<Any?>(false) }
    LaunchedEffect(graph, block = AppRootReportCoroutine(graph, report, 0))
    LaunchedEffect(graph, block = AppRootReportCoroutine(graph, vaultLoaded, 1))
    // "Use fingerprint" is offered only while fingerprint unlock is on; read again on each
    // change of the vault state, so turning it on or off in Settings shows at the next lock.
    val fingerprintOn = produceState(false, vaultState.value) {
        value = Build.VERSION.SDK_INT >= 30 && Biometric.isEnabled(graph.vault)
    }
    val actions = remember(controller, fingerprintOn.value) {
        AuthActions(
            create = AppRootAuthCoroutine(controller, 0),
            unlock = AppRootAuthCoroutine(controller, 1),
            recover = AppRootRecoverCoroutine(controller),
            fingerprint = if (fingerprintOn.value) fingerprintUnlock(graph) else null,
        )
    }
    val link = remember(graph) { EngineLink(graph.engine) }
    AppRootContent(
        onboarded, vaultState, recoverMode, actions, recoveryPhrase, controller, graph, session, waStatus,
        link, openTarget,
    )()
    val pending = report.value
    if (reportShown.value == true && pending is String) {
        ReportSheet(graph, pending, report, reportShown)
    }
}

private fun fingerprintUnlock(graph: AppGraph): suspend (Context) -> Unit = { context ->
    if (Build.VERSION.SDK_INT >= 30) Biometric.unlock(context, graph.vault)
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
    val onDismiss = remember(graph) { AppRootDiagnosticsAction(shown, graph, 0) }
    val onClose = remember(graph) { AppRootDiagnosticsAction(shown, graph, 1) }
    val onClear = remember(graph) { AppRootDiagnosticsAction(shown, graph, 2) }
    WaDialog("wa_logger stopped unexpectedly", onDismiss) {
        ReportsContent(
            "A report of what went wrong was saved on this phone; nothing was sent anywhere. " +
                "Copy it to share it, or clear it.",
            text,
            context,
            { scope.launch(block = AppRootReportCoroutine(graph, report, 0)) },
            onClear,
            copyStatus,
        )
        OkNote(copyStatus.value)
        WaButton("Close", onClose, style = BtnStyle.Ghost)
    }
}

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
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    LaunchedEffect(launcher) { PermissionLauncherLambda(launcher, 1).invoke() }
}
