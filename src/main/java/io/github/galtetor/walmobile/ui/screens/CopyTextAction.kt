/*
 * A reusable click handler that copies its captured text and then sets the shared copied flag that
 * the caller's UI watches. Kind 0 goes through copySensitive as a recovery key; any other kind
 * writes straight to the system clipboard.
 */
package io.github.galtetor.walmobile.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState

/** Copies [text] to the clipboard and marks it as copied. */
class CopyTextAction(
    private val context: Context,
    private val text: String,
    private val copied: MutableState<Boolean>,
    private val kind: Byte,
) : () -> Unit {
    override fun invoke() {
        when (kind.toInt()) {
            0 -> {
                copySensitive(context, "Recovery key", text)
                copied.value = true
            }
            else -> {
                val clipboardManager = context.getSystemService(ClipboardManager::class.java)
                // When no clipboard service is returned, nothing is copied, yet the flag below is
                // still set.
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("wa_logger report", text))
                }
                copied.value = true
            }
        }
    }
}
