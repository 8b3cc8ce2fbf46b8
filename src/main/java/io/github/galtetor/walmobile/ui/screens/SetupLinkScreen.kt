/*
 * Renders the last onboarding step, where the account is linked by one of two methods: requesting
 * a pairing code for a typed phone number, or scanning the QR code on the engine's web page
 * embedded here. Every action goes through the shared EngineLink. A launch effect starts an idle
 * engine, onRequest fetches a pairing code, onRefreshQr asks for a new QR, and LinkPage borrows
 * the engine's WebView and hands it back on dispose. The chosen method, the typed number and the
 * received code survive recreation through rememberSaveable, while the busy, refused and error
 * flags reset. If onFinish throws, the message is shown and a forced finish is offered.
 */
package io.github.galtetor.walmobile.ui.screens

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.github.galtetor.walmobile.core.WaState
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.core.userMessage
import io.github.galtetor.walmobile.ui.EngineLink
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.ErrorNote
import io.github.galtetor.walmobile.ui.components.FilterChip
import io.github.galtetor.walmobile.ui.components.LinkButton
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.components.WaStatePill
import io.github.galtetor.walmobile.ui.components.WaTextField
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Onboarding's last step: link WhatsApp by pairing code (phone number in, the code shown) or by
 * scanning the QR code on the WA Web page, shown here. [onFinish] completes onboarding; it refuses
 * with its message while WhatsApp is not linked, unless forced. [onBack] locks the app.
 */
@Composable
fun SetupLinkScreen(
    link: EngineLink,
    status: WaStatus,
    onFinish: suspend (Boolean) -> Unit,
    onBack: () -> Unit,
    wide: Boolean = false,
) {
    // Coroutines launched from the click handlers belong to this composition and are cancelled
    // when the screen leaves it.
    val scope = rememberCoroutineScope()
    // False selects the phone-number method. It is saveable so that recreating the screen keeps
    // the selected tab.
    val byQr = rememberSaveable { mutableStateOf(false) }
    val phone = rememberSaveable { mutableStateOf("") }
    // Null until a request succeeds. Each new request clears it, so an old code is never shown
    // beside a new attempt.
    val code = rememberSaveable { mutableStateOf<String?>(null) }
    // Blocks a second request while one runs. Plain remember, so it starts false again after
    // recreation.
    val requesting = remember { mutableStateOf(false) }
    val finishing = remember { mutableStateOf(false) }
    // Set once finishing was refused; only then is finishing without a link offered.
    val refused = remember { mutableStateOf(false) }
    // One message slot shared by pairing, QR refresh and finish. Each of those actions clears it
    // before it starts.
    val error = remember { mutableStateOf<String?>(null) }
    // Syncing counts as linked as well as Ready. Either state switches the finish label and hides
    // the forced option.
    val linked = status.state == WaState.Ready || status.state == WaState.Syncing

    // Linking needs the engine; a start while it runs does nothing.
    LaunchedEffect(link) {
        // Keyed on link, so this runs once per EngineLink instance. It reads the engine's own
        // status at launch time, not the status parameter. runCatching drops a start failure here.
        if (link.status.value.state == WaState.Idle) runCatching { link.start() }
    }

    // The engine wants the number with its country code, at least 7 digits.
    val digits = phone.value.count { it.isDigit() }
    // Only digits are counted. For example, "+90 555 123 45 67" has 12 digits and is allowed,
    // while "555-12" has 5 and keeps the button disabled.
    val canRequest = digits >= 7
    // The keyboard action and the button run the same checks.
    val onRequest: () -> Unit = {
        if (canRequest && !requesting.value) {
            // Set before launching, so a second tap or keyboard action in the same frame fails the
            // check above.
            requesting.value = true
            error.value = null
            code.value = null
            scope.launch {
                try {
                    // The raw field text, spaces and plus sign included, goes to the engine.
                    // phone.value is read when the coroutine runs.
                    code.value = link.pairingCode(phone.value)
                } catch (e: Exception) {
                    // Cancellation is rethrown, so leaving the screen does not surface as an
                    // error. The finally block still resets requesting.
                    if (e is CancellationException) throw e
                    error.value = e.userMessage()
                } finally {
                    requesting.value = false
                }
            }
        }
    }
    // Clears the error and starts the refresh in the background. Nothing here waits for it or
    // catches its failure.
    val onRefreshQr: () -> Unit = {
        error.value = null
        scope.launch { link.refreshQr() }
    }
    // force is false for the normal button. It is true only from "Continue without linking", which
    // appears after a refusal.
    val finish: (Boolean) -> Unit = { force ->
        if (!finishing.value) {
            finishing.value = true
            error.value = null
            scope.launch {
                try {
                    // A normal return only resets finishing. Any exception is treated as a
                    // refusal: its message is shown and refused is set.
                    onFinish(force)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    error.value = e.userMessage()
                    // Stays true for the rest of this composition, so the forced option remains
                    // available for as long as the account is unlinked.
                    refused.value = true
                } finally {
                    finishing.value = false
                }
            }
        }
    }

    AuthShell(
        "Link WhatsApp",
        "This phone becomes a linked device of your WhatsApp account. Everything it receives from then on is logged.",
        wide = wide,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            MutedText("Status", style = WaType.small)
            WaStatePill(status)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Selecting the phone tab removes LinkPage from composition, and its dispose gives the
            // WebView back to the engine.
            FilterChip("Phone number", !byQr.value, { byQr.value = false })
            FilterChip("QR code", byQr.value, { byQr.value = true })
        }
        if (!byQr.value) {
            MutedText(
                "Enter the phone number of your WhatsApp account with its country code, then type the code " +
                    "shown here in WhatsApp on that phone: Settings \u2192 Linked devices \u2192 Link a device " +
                    "\u2192 Link with phone number instead.",
                style = WaType.small,
            )
            WaTextField(
                phone.value, { phone.value = it }, "Phone number with country code",
                keyboardType = KeyboardType.Phone, imeAction = ImeAction.Go, onAction = onRequest,
                placeholder = "+90 555 123 45 67",
            )
            WaButton("Get pairing code", onRequest, style = BtnStyle.Primary, enabled = canRequest, busy = requesting.value)
            // Present only after a successful request. A new request or a failure leaves it null.
            code.value?.let { PairingCode(it) }
        } else {
            MutedText(
                "In WhatsApp on your phone open Settings \u2192 Linked devices \u2192 Link a device and scan " +
                    "the code on the page below.",
                style = WaType.small,
            )
            // In composition only while the QR tab is selected, so the page is borrowed only then.
            LinkPage(link, status)
            WaButton("New QR code", onRefreshQr, style = BtnStyle.Ghost)
        }
        ErrorNote(error.value)
        // Always enabled. Unlinked, a tap calls onFinish(false), which may be refused.
        WaButton(
            if (linked) "Finish" else "Finish when linked",
            { finish(false) },
            style = BtnStyle.Primary,
            busy = finishing.value,
        )
        // Both conditions must hold: once linked, the forced option disappears even after an
        // earlier refusal.
        if (refused.value && !linked) {
            WaButton("Continue without linking", { finish(true) }, style = BtnStyle.Ghost)
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            LinkButton("Lock", onBack, style = WaType.small)
        }
    }
}

/** The pairing code from WhatsApp, large enough to type from. */
@Composable
private fun PairingCode(code: String) {
    // Monospace text at 28sp with wide letter spacing keeps each character distinct.
    // SelectionContainer lets the user copy the code.
    val t = LocalWaColors.current
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(t.panel2)
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        SelectionContainer {
            Text(code, color = t.text, style = WaType.mono.copy(fontSize = 28.sp, lineHeight = 34.sp, letterSpacing = 4.sp))
        }
    }
}

/**
 * The WA Web page lent by the engine, for scanning its QR code; given back when this leaves the
 * screen. A page rebuilt by the engine is taken again on the next status change.
 */
@Composable
private fun LinkPage(link: EngineLink, status: WaStatus) {
    // Keyed on link. The page is given back when LinkPage leaves composition, whether by a tab
    // switch or by leaving the screen, or when link changes.
    DisposableEffect(link) {
        onDispose { link.giveBack() }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .height(480.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(LocalWaColors.current.panel2),
    ) {
        // The factory makes only an empty FrameLayout holder. update runs on creation and on every
        // recomposition with a new status, and that is where the page is attached.
        AndroidView(
            factory = { context -> FrameLayout(context) },
            modifier = Modifier.fillMaxWidth().height(480.dp),
            update = { frame ->
                // Read so that a new status (a rebuilt page starts again) takes the new view.
                status.state
                val web = link.borrow()
                if (web != null && web.parent !== frame) {
                    (web.parent as? ViewGroup)?.removeView(web)
                    // The parent check skips re-attaching a view already in this frame. A view can
                    // have only one parent, so it is removed from its old parent first.
                    // removeAllViews drops a page the engine has replaced. When borrow returns
                    // null, the frame keeps what it showed.
                    frame.removeAllViews()
                    frame.addView(
                        web,
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                    )
                }
            },
        )
    }
}
