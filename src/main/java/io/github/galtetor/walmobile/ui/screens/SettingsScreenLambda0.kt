/*
 * Renders one of two composable bodies, chosen by a byte tag, from five untyped constructor slots
 * whose meaning depends on that tag. For tag 0 the slots hold a scroll state, a list of key and
 * label pairs, a coroutine scope, a shared map of positions and the deps handed to every section.
 * Each section writes its measured top into that map through anchor, and the chips read it back to
 * animate the page scroll. For any other tag the slots hold an optional report string, a Context,
 * an optional delete callback, a close callback and a copied flag, and the code lays out up to
 * three buttons. The casts assume the caller filled each slot with the type its tag expects; a
 * mismatch fails as soon as invoke runs.
 */
package io.github.galtetor.walmobile.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.FilterChip
import io.github.galtetor.walmobile.ui.components.PageHeader
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.theme.WaIcons
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * classId 0: content of the settings screen's BoxWithConstraints. The page scrolls
 * vertically and its side padding grows with the available width.
 * Any other classId: the button row of the report dialog.
 */
internal class SettingsScreenLambda0(
    private val scrollOrReport: Any?,
    private val anchorsOrContext: Any?,
    private val scopeOrOnDelete: Any?,
    private val positionsOrOnClose: Any?,
    private val depsOrCopied: Any?,
    private val classId: Byte,
) {

    /**
     * The receiver is read only in the tag 0 branch, where it must be the enclosing
     * BoxWithConstraintsScope so the padding can depend on maxWidth; the other branch ignores it.
     */
    @Composable
    operator fun invoke(receiverScope: Any?) {
        when (classId) {
            0.toByte() -> {
                // These casts turn the generic slots back into the types the settings page needs.
                val scroll = scrollOrReport as ScrollState
                @Suppress("UNCHECKED_CAST")
                val anchors = anchorsOrContext as List<Pair<String, String>>
                val scope = scopeOrOnDelete as CoroutineScope
                @Suppress("UNCHECKED_CAST")
                val positions = positionsOrOnClose as SnapshotStateMap<String, Int>
                val deps = depsOrCopied as SettingsDeps
                val boxScope = receiverScope as BoxWithConstraintsScope
                // Side padding is 16dp below 900dp of width, and 5% of the width, capped at 48dp,
                // from 900dp on. For example, 900dp gives 45dp, and 1000dp gives 50dp, which is
                // capped to 48dp, so any width of 960dp or more gets 48dp.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .verticalScroll(scroll)
                        .padding(
                            horizontal = if (boxScope.maxWidth < 900.dp) 16.dp else minOf(boxScope.maxWidth * 0.05f, 48.dp),
                            vertical = 16.dp,
                        ),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The header's trailing argument is passed as null.
                    PageHeader(WaIcons.settings, "Settings", "Everything stays on this phone", null)
                    // The chip row keeps its own remembered horizontal scroll, separate from the
                    // page's vertical scroll, so its offset survives recomposition.
                    val chipScroll = rememberScrollState()
                    Row(
                        modifier = Modifier.horizontalScroll(chipScroll),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    )
                    {
                        // Chips appear in list order. A key that no anchor below registers, or one
                        // that has not been laid out yet, has no entry in positions, so its chip
                        // does nothing when tapped.
                        for ((key, label) in anchors) {
                            // Jumps to the section registered under this key.
                            val onClick: () -> Unit = remember(scope, key, scroll) {
                                {
                                    // The stored y is the last value written by
                                    // onGloballyPositioned. The launch runs the scroll animation
                                    // in the given scope so the click handler returns at once.
                                    positions[key]?.let { y -> scope.launch { scroll.animateScrollTo(y) } }
                                }
                            }
                            FilterChip(label, false, onClick)
                        }
                    }
                    // Each section sits in its own Column so anchor can measure it as a unit. The
                    // literal key must match a key in the chip list exactly, or that chip finds no
                    // position.
                    Column(modifier = anchor(positions, "password"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        PasswordSection(deps)
                    }
                    Column(modifier = anchor(positions, "unlock"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        UnlockSection(deps)
                    }
                    Column(modifier = anchor(positions, "recovery"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        RecoverySection(deps)
                    }
                    Column(modifier = anchor(positions, "logging"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        LoggingSection(deps)
                    }
                    Column(modifier = anchor(positions, "whatsapp"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        WhatsAppSection(deps)
                    }
                    Column(modifier = anchor(positions, "background"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        BackgroundSection(deps)
                    }
                    Column(modifier = anchor(positions, "storage"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        StorageSection(deps)
                    }
                    Column(modifier = anchor(positions, "audit"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        AuditSection(deps)
                    }
                    Column(modifier = anchor(positions, "danger"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        DangerSection(deps)
                    }
                    Column(modifier = anchor(positions, "app"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        AppSection(deps)
                    }
                }
            }

            else -> {
                // In this branch a null report is allowed, but the context, close callback and
                // copied flag must be present.
                val report = scrollOrReport as String?
                val context = anchorsOrContext as Context
                @Suppress("UNCHECKED_CAST")
                val onDelete = scopeOrOnDelete as (() -> Unit)?
                @Suppress("UNCHECKED_CAST")
                val onClose = positionsOrOnClose as (() -> Unit)
                @Suppress("UNCHECKED_CAST")
                val copied = depsOrCopied as MutableState<Boolean>
                // The copy button is shown only when there is report text to copy.
                if (report != null) {
                    // The handler is remembered per context and report, so a new report yields a
                    // new handler.
                    val onCopy: () -> Unit = remember(context, report) {
                        {
                            // The report is put on the system clipboard as plain text under a
                            // fixed label. Setting copied then changes the button text to
                            // "Copied"; nothing in this code sets it back to false.
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("WhatsApp Mobile Pro log", report))
                            copied.value = true
                        }
                    }
                    WaButton(
                        if (copied.value) "Copied" else "Copy report",
                        onCopy,
                        style = BtnStyle.Primary,
                    )
                }
                // Delete and Close share the Ghost style, so only the copy button uses Primary.
                val btnStyle = BtnStyle.Ghost
                // Delete appears only when a report exists and the caller supplied a delete
                // callback.
                if (report != null && onDelete != null) {
                    WaButton(
                        "Delete reports",
                        onDelete,
                        style = btnStyle,
                    )
                }
                // Close is always shown, so when the report is null it is the only button.
                WaButton(
                    "Close",
                    onClose,
                    style = btnStyle,
                )
            }
        }
    }
}

/** Records the vertical position of a settings section under [key] so the chips can scroll to it. */
private fun anchor(positions: SnapshotStateMap<String, Int>, key: String): Modifier =
    Modifier.onGloballyPositioned { positions[key] = it.positionInParent().y.roundToInt() }
