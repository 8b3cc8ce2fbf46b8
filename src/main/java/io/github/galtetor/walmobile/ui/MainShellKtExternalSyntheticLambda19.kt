/*
 * Wraps one of three composable screens in an invokable object, and defines two of them: a
 * full-screen media viewer and a reports panel. Each public constructor captures its arguments in
 * a lambda that calls MainShell, MediaViewerContent or ReportsContent. invoke() then runs that
 * lambda inside the caller's composition. The media viewer picks between a zoomable image and a
 * Media3 player from the message type, then lays a top bar with close and save buttons over it.
 * The reports panel shows a scrollable, selectable report with copy, refresh and clear actions.
 */
package io.github.galtetor.walmobile.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import coil3.compose.AsyncImage
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.MessageType
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.media.buildPlayer
import io.github.galtetor.walmobile.ui.components.IconBtn
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds only the composable lambda chosen by the public constructor. Each instance therefore
 * always renders the same screen, with the arguments captured when it was built.
 */
class MainShellKtExternalSyntheticLambda19 private constructor(
    private val content: @Composable () -> Unit
) {

    /**
     * Builds an instance that renders MainShell with the given graph, session, status, link, flow
     * and callback.
     */
    constructor(
        graph: AppGraph,
        session: Session,
        status: WaStatus,
        link: EngineLink,
        flow: StateFlow<*>,
        callback: () -> Unit,
        @Suppress("UNUSED_PARAMETER") flags: Int
    ) : this({ MainShell(graph, session, status, link, flow, callback) })

    constructor(
        message: Message,
        session: Session,
        url: String,
        context: Context,
        onClose: () -> Unit,
        onSave: () -> Unit
    ) : this({ MediaViewerContent(message, session, url, context, onClose, onSave) })

    constructor(
        title: String,
        report: String?,
        context: Context,
        primaryAction: () -> Unit,
        secondaryAction: () -> Unit,
        state: MutableState<String?>
    ) : this({ ReportsContent(title, report, context, primaryAction, secondaryAction, state) })

    /**
     * Must be called from a composable context, because the captured lambda emits UI into the
     * current composition.
     */
    @Composable
    operator fun invoke() {
        content()
    }
}

@Composable
private fun MediaViewerContent(
    message: Message,
    session: Session,
    url: String,
    context: Context,
    onClose: () -> Unit,
    onSave: () -> Unit
) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val type = message.type
        val ordinal = type.ordinal
        // Types whose enum ordinal is 2 or 3 go to the player branch. Every other ordinal is shown
        // as a zoomable image.
        if (ordinal != 2 && ordinal != 3) {
            // Zoom and pan live in remembered state so they survive recomposition, starting at
            // scale 1 and offset zero. The offset state is typed Any? and is cast back to Offset
            // when read.
            val zoomState = remember { mutableFloatStateOf(1f) }
            val offsetState = remember { mutableStateOf<Any?>(Offset.Zero) }
            var scale by zoomState
            // Reading the state here, during composition, makes each pan update recompose and feed
            // the new translation into graphicsLayer below.
            val offset = offsetState.value as Offset
            AsyncImage(
                model = url,
                contentDescription = message.text,
                imageLoader = session.imageLoader,
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Zoom stays within 1x..6x (see MainShellKtExternalSyntheticLambda42); a
                        // double tap resets scale and offset.
                        detectTransformGestures(onGesture = MainShellKtExternalSyntheticLambda42(zoomState, offsetState, 1)::invoke)
                    }
                    .pointerInput(Unit) {
                        // Both pointerInput blocks are keyed on Unit, so recomposition never
                        // restarts the detectors. They change the view only by writing to
                        // zoomState and offsetState.
                        detectTapGestures(onDoubleTap = {
                            scale = 1f
                            offsetState.value = Offset.Zero
                        })
                    }
                    .graphicsLayer(
                        scaleX = scale,
                        scaleY = scale,
                        translationX = offset.x,
                        translationY = offset.y
                    ),
                contentScale = ContentScale.Fit
            )
        } else {
            // remember has no keys, so the player is built and prepared once per entry into
            // composition and reused on every recomposition.
            val player = remember {
                buildPlayer(context, session.graph.mediaAccess).apply {
                    setMediaItem(MediaItem.fromUri(url))
                    // GIF messages repeat their single item forever. Every other type plays once
                    // and stops.
                    repeatMode = if (type == MessageType.Gif) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                    // GIFs loop without sound
                    if (type == MessageType.Gif) {
                        volume = 0f
                    }
                    // prepare starts loading the item, and playWhenReady makes playback begin by
                    // itself once enough is buffered, without a user tap.
                    prepare()
                    playWhenReady = true
                }
            }
            // Releases the player when the viewer leaves composition. Without this, each opened
            // video would leave a live player behind.
            DisposableEffect(player) {
                onDispose { player.release() }
            }
            // The player view is pushed down 56dp so the video starts below the top bar. The image
            // branch, by contrast, fills the whole box under the bar.
            AndroidView(
                factory = { viewContext -> PlayerView(viewContext).apply { this.player = player } },
                modifier = Modifier.fillMaxSize().padding(top = 56.dp)
            )
        }
        // Declared last in the Box, so it draws on top of the image or video. The 0x99 alpha gives
        // a translucent black strip, and statusBarsPadding keeps the buttons clear of the status
        // bar.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color(0x99000000))
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconBtn(WaIcons.back, "Close", onClose, tint = Color.White)
            // Uses the media filename when present. Otherwise Image and Sticker are titled Photo
            // and every other type Video; for example, a GIF without a filename is titled Video.
            val filename = message.media?.filename
                ?: if (type == MessageType.Image || type == MessageType.Sticker) "Photo" else "Video"
            // weight(1f) lets the title take the space between the two icons, cut to one
            // ellipsized line.
            Text(
                filename,
                Modifier.weight(1f).padding(horizontal = 8.dp),
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = WaType.base
            )
            IconBtn(WaIcons.download, "Save", onSave, tint = Color.White)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ReportsContent(
    title: String,
    report: String?,
    context: Context,
    primaryAction: () -> Unit,
    secondaryAction: () -> Unit,
    state: MutableState<String?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        MutedText(title, style = WaType.small)
        // A null report replaces the report box with a No reports line and also disables the Copy
        // button below.
        if (report == null) {
            Text("No reports.", color = LocalWaColors.current.text, style = WaType.base)
        } else {
            // Height is capped at 360dp and both scroll directions are on. Long lines are
            // therefore not wrapped and scroll sideways, and tall reports scroll inside the cap.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(LocalWaColors.current.panel2)
                    .verticalScroll(rememberScrollState())
                    .horizontalScroll(rememberScrollState())
                    .padding(10.dp)
            ) {
                // Lets the user select parts of the report text directly.
                SelectionContainer {
                    Text(report)
                }
            }
        }
        // FlowRow moves buttons onto a new line when the width runs out.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Copies the whole report as plain text labelled report. orEmpty only satisfies the
            // nullable type, since the button is disabled when report is null. Copied is written
            // into the caller's state even when the clipboard service lookup returns null.
            TextButton(
                onClick = {
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("report", report.orEmpty()))
                    state.value = "Copied"
                },
                enabled = report != null
            ) {
                Text("Copy")
            }
            // Refresh and Clear only forward to the caller's primaryAction and secondaryAction;
            // this composable never changes the report itself.
            TextButton(onClick = primaryAction) {
                Text("Refresh")
            }
            TextButton(onClick = secondaryAction) {
                Text("Clear")
            }
        }
    }
}
