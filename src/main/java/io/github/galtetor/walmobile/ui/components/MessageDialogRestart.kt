/*
 * Shows one of two dialogs for a message, chosen by kind: 0 loads and lists the logged edit
 * history, and any other kind lists the reactions. The edit history is fetched asynchronously
 * through the message actions and is drawn as a spinner, an error note or the list. The reactions
 * come straight from the message. Both dialogs use WaDialog with function as the close callback.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.store.MessageEdit
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * The dialogs of a message: the edit history (earlier versions, oldest first, then the current
 * text) or who reacted with what (newest first). function closes the dialog.
 */
internal class MessageDialogRestart(
    private val message: Message,
    private val function: () -> Unit,
    private val kind: Byte,
) {
    @Composable
    operator fun invoke() {
        val onClose = function
        when (kind.toInt()) {
            0 -> {
                val actions = LocalMessageActions.current
                val colors = LocalWaColors.current
                val formatter = remember { Formatter() }
                // produceState starts at null and restarts when message.id changes. runCatching
                // turns a failing edits call into a Result, so the dialog shows an error instead
                // of crashing.
                val edits by produceState<Result<List<MessageEdit>>?>(null, message.id) {
                    value = runCatching { actions.edits(message.id) }
                }
                WaDialog("Edit history", onClose) {
                    val result = edits
                    when {
                        // null means the history is still loading.
                        result == null -> Spinner()
                        // A fixed text is used when the exception carries no message.
                        result.isFailure -> ErrorNote(result.exceptionOrNull()?.message ?: "The edit history could not be read.")
                        else -> {
                            val list = result.getOrThrow()
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                // An empty history shows this note, but the current text below is
                                // still drawn.
                                if (list.isEmpty()) MutedText("No earlier versions were logged.", style = WaType.small)
                                for (edit in list) {
                                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        MutedText(formatter.dateTime(edit.ts), style = WaType.tiny)
                                        Text(edit.text ?: "(no text)", color = colors.text2, style = WaType.bubble)
                                    }
                                    // Every earlier version is followed by a divider, including
                                    // the last, so a divider also separates the list from the
                                    // current text.
                                    Divider()
                                }
                                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    // The current version is labelled Now, followed by the edit
                                    // time only when editedAt is set.
                                    MutedText("Now" + (message.editedAt?.let { " · " + formatter.dateTime(it) } ?: ""), style = WaType.tiny)
                                    Text(message.text ?: "(no text)", color = colors.text, style = WaType.bubble)
                                }
                            }
                        }
                    }
                }
            }

            else -> {
                val colors = LocalWaColors.current
                val formatter = remember { Formatter() }
                WaDialog("Reactions", onClose) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Reactions are listed newest first by ts. Equal timestamps keep their
                        // list order, because the sort is stable.
                        for (reaction in message.reactions.sortedByDescending { it.ts }) {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(reaction.emoji, fontSize = 22.sp)
                                // The weighted Column takes the row space left after the emoji,
                                // and the name is cut at one line.
                                Column(Modifier.weight(1f)) {
                                    // Own reactions show You. Others show senderName, or senderId
                                    // when the name is null.
                                    Text(
                                        if (reaction.fromMe) "You" else reaction.senderName ?: reaction.senderId,
                                        color = colors.text,
                                        style = WaType.base.copy(fontWeight = FontWeight.Medium),
                                        maxLines = 1,
                                    )
                                    MutedText(formatter.dateTime(reaction.ts), style = WaType.tiny)
                                }
                            }
                        }
                    }
                }
            }
        }

    }
}
