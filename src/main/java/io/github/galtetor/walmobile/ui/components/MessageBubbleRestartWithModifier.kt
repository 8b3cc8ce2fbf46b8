/*
 * Draws one chat message as a bubble in a full-width row, together with its meta, its reaction
 * chips and a dialog that either of them can open. The bubble body is built as a
 * MessageBubbleContent, reused while its inputs stay the same, and handed to BubbleLayout, which
 * passes it the meta width. Tapping the meta or the reactions sets the dialog state, and while
 * that state is set a MessageDialogRestart is drawn; closing it clears the state.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.MessageType
import io.github.galtetor.walmobile.ui.theme.LocalWaColors

/**
 * Holds every MessageBubble argument, including the caller's modifier, and draws the bubble:
 * one message aligned to the end for own messages. showChrome draws the bubble's tail and, in
 * groups, the sender's name; highlighted marks the message a jump landed on; the bubble is at
 * most maxWidth wide and modifier applies to the bubble.
 */
internal class MessageBubbleRestartWithModifier(
    private val message: Message,
    private val isGroup: Boolean,
    private val showChrome: Boolean,
    private val highlighted: Boolean,
    private val maxWidth: Dp,
    private val modifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        val colors = LocalWaColors.current
        val actions = LocalMessageActions.current
        val formatter = remember { Formatter() }
        // null: no dialog; 0: edit history; 1: reactions.
        var dialog by remember(message.id) { mutableStateOf<Int?>(null) }
        val fromMe = message.fromMe
        val corner = 8.dp
        // With showChrome, the corner on the sender's side is square: top-start for incoming
        // messages and top-end for own ones. All other corners are 8.dp.
        val shape = RoundedCornerShape(
            topStart = if (showChrome && !fromMe) 0.dp else corner,
            topEnd = if (showChrome && fromMe) 0.dp else corner,
            bottomEnd = corner,
            bottomStart = corner,
        )
        // The body is rebuilt only when one of these seven inputs changes. The 16.dp taken off
        // maxWidth is the bubble's horizontal padding, 9.dp start plus 7.dp end, so the body's
        // width limit matches the space inside the bubble.
        val content = remember(message, formatter, showChrome, isGroup, maxWidth, colors, actions) {
            MessageBubbleContent(
                deletedForEveryone = message.deletedAt != null,
                message = message,
                formatter = formatter,
                showSender = showChrome,
                isGroup = isGroup,
                maxWidth = maxWidth - 16.dp,
                colors = colors,
                actions = actions,
                // Deleted before its content was ever logged: only the notice remains.
                isUnlogged = message.type == MessageType.Revoked,
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (highlighted) colors.active.copy(alpha = 0.6f) else Color.Transparent)
                .padding(vertical = 2.dp),
            horizontalArrangement = if (fromMe) Arrangement.End else Arrangement.Start,
        ) {
            Column(horizontalAlignment = if (fromMe) Alignment.End else Alignment.Start) {
                // Tapping the meta opens the edit history (0). The caller's modifier comes first
                // in the chain, before the width cap, shadow, clip, colour and padding, so the
                // padding lies inside the clipped background.
                BubbleLayout(
                    meta = { BubbleMeta(message, formatter, colors) { dialog = 0 } },
                    content = { metaWidth -> content(metaWidth) },
                    modifier = modifier
                        .widthIn(max = maxWidth)
                        .shadow(0.5.dp, shape)
                        .clip(shape)
                        .background(if (fromMe) colors.bubbleOut else colors.bubbleIn)
                        .padding(start = 9.dp, end = 7.dp, top = 6.dp, bottom = 5.dp),
                )
                if (message.reactions.isNotEmpty()) {
                    // The chips are pulled up 4.dp so they overlap the bubble's bottom edge, and
                    // tapping them opens the reactions dialog (1).
                    ReactionChips(message, colors, Modifier.offset(y = (-4).dp).padding(horizontal = 6.dp)) { dialog = 1 }
                }
            }
        }
        // The Int in dialog becomes the Byte kind that MessageDialogRestart branches on. A new
        // instance is built on each recomposition while the dialog is open, and its close callback
        // resets dialog to null. dialog is keyed on message.id, so a bubble shown for another
        // message starts with no dialog.
        dialog?.let { kind ->
            MessageDialogRestart(message, { dialog = null }, kind.toByte())()
        }
    }
}
