/*
 * Shows the engine's live WebView below a header with the status pill. When no page is available,
 * it shows an empty state with a Start button instead. The page is borrowed from EngineLink
 * whenever the status state changes and after a manual start, and given back when the screen
 * leaves composition. Because the host is keyed on the view instance, a new WebView gets a fresh
 * AndroidView. The old holder empties itself on release so the page can be adopted again.
 */
package io.github.galtetor.walmobile.ui.screens

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.github.galtetor.walmobile.core.WaState
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.ui.EngineLink
import io.github.galtetor.walmobile.ui.components.EmptyState
import io.github.galtetor.walmobile.ui.components.ErrorNote
import io.github.galtetor.walmobile.ui.components.PageHeader
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.components.WaStatePill
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import kotlinx.coroutines.launch

/**
 * The live WhatsApp Web page inside the app. The engine lends its WebView while this screen
 * shows and takes it back when the screen leaves; a new page (after a reload) is borrowed anew.
 */
@Composable
fun WaWebScreen(link: EngineLink, status: WaStatus) {
    val colors = LocalWaColors.current
    val scope = rememberCoroutineScope()
    var page by remember { mutableStateOf<WebView?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each state change may come with a new page: ask again.
    LaunchedEffect(status.state) { page = link.borrow() }
    DisposableEffect(link) { onDispose { link.giveBack() } }
    Column(Modifier.fillMaxSize().background(colors.bg)) {
        Row(
            Modifier.fillMaxWidth().background(colors.panel).padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PageHeader(Icons.Filled.Phone, "WhatsApp Web", null, Modifier.weight(1f))
            WaStatePill(status, compact = true)
        }
        val view = page
        if (view == null) {
            EmptyState(Icons.Filled.Phone, "WhatsApp Web is not running.", Modifier.weight(1f)) {
                // Start is offered only in Idle or Error. In any other state the empty view shows
                // just the message area.
                if (status.state == WaState.Idle || status.state == WaState.Error) {
                    WaButton("Start", {
                        scope.launch {
                            // A failed start stores its message, or a fallback if the message is
                            // null. A successful start clears the error. The page is borrowed
                            // again either way.
                            error = runCatching { link.start() }.exceptionOrNull()?.let { it.message ?: "It could not be started." }
                            page = link.borrow()
                        }
                    })
                }
                // This screen's own start error takes priority. The status message is shown only
                // while the state is Error.
                ErrorNote(error ?: status.message?.takeIf { status.state == WaState.Error })
            }
        } else {
            // A different WebView instance discards the old AndroidView, so the factory runs
            // again. The factory alone attaches the view, and it runs once per host.
            key(view) {
                AndroidView(
                    factory = { context ->
                        FrameLayout(context).apply {
                            (view.parent as? ViewGroup)?.removeView(view)
                            addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        }
                    },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    onRelease = { holder -> holder.removeAllViews() },
                )
            }
        }
    }
}
