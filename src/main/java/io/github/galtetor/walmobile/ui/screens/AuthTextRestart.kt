/*
 * Renders one of two auth widgets from a single captured string, picked by the kind byte on each
 * call: a live checklist of password rules, or a recovery key box with a copy button. In the key
 * box, the Copy button runs a CopyTextAction of kind 0, which sets the shared copied flag. A
 * LaunchedEffect keyed on that flag then calls resetCopiedAfterDelay, which clears it two seconds
 * later so the label returns from "Copied" to "Copy". monoText stands apart: it returns a
 * composable lambda for a small monospaced line.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.galtetor.walmobile.core.crypto.Kdf
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType

/** Recomposes [PasswordHints] or [RecoveryKeyBox] with the same text. */
class AuthTextRestart(
    private val text: String,
    changed: Int,
    private val kind: Byte,
) {
    @Composable
    operator fun invoke() {
        when (kind.toInt()) {
            // Kind 0 restarts PasswordHints and any other kind restarts RecoveryKeyBox. Both get
            // the captured text.
            0 -> Hints()
            else -> KeyBox()
        }
    }

    /** Password policy hints, each ticked once the typed password meets it. */
    @Composable
    private fun Hints() {
        val t = LocalWaColors.current
        // The lowercased copy drives both the common-password lookup and the distinct-character
        // count, so case never helps: "AaBb" has only two distinct characters.
        val lower = text.lowercase()
        // Length counts code points, not UTF-16 units, so seven letters plus one emoji give 8 and
        // pass. The empty check keeps the common-password line unticked before anything is typed.
        val hints = listOf(
            "At least 8 characters" to (text.codePointCount(0, text.length) >= 8),
            "Not a common password" to (text.isNotEmpty() && lower !in Kdf.COMMON),
            "At least 4 different characters" to (lower.toSet().size >= 4),
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Each rule is shown on every recomposition, ticked or bulleted by its current result;
            // e.g. "abcdefgh" ticks rules one and three, and rule two too unless it is in
            // Kdf.COMMON.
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
    private fun KeyBox() {
        val t = LocalWaColors.current
        val context = LocalContext.current
        val copied = remember { mutableStateOf(false) }
        // The effect restarts whenever the flag changes. On true it waits and clears the flag. On
        // false resetCopiedAfterDelay returns at once. A second tap while it is still true leaves
        // the value unchanged, so the two-second timer is not restarted.
        LaunchedEffect(copied.value) { resetCopiedAfterDelay(copied) }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(t.panel2)
                    .padding(12.dp),
            ) {
                // Lets the user select and copy the key by hand as well as with the button.
                SelectionContainer {
                    Text(text, color = t.text, style = WaType.mono.copy(fontSize = 16.sp, lineHeight = 24.sp))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Keyed on context and text so the same handler is reused across recompositions.
                // Kind 0 sends the copy through copySensitive.
                val onCopy = remember(context, text) { CopyTextAction(context, text, copied, 0) }
                WaButton(if (copied.value) "Copied" else "Copy", onCopy, style = BtnStyle.Ghost, icon = WaIcons.copy)
            }
        }
    }
}

/** A small monospaced line of [text] in the theme's text colour. */
internal fun monoText(text: String): @Composable () -> Unit = {
    Text(
        text,
        color = LocalWaColors.current.text,
        style = WaType.mono.copy(fontSize = 10.sp, lineHeight = 13.sp),
    )
}
