/*
 * Draws the parts of a chat bubble that sit around its content: the meta line with an "edited"
 * link, the time and delivery ticks, and the row of reaction chips. MessageBubble and the two
 * dialogs pass their arguments to MessageBubbleRestartWithModifier or MessageDialogRestart and
 * call what comes back. The dialogs differ only in the last argument, 0 for the edit history and 1
 * for reactions. QUOTE_LABEL is PresenterKt.MEDIA_LABEL, typed as a map from MessageType to label.
 * BubbleMeta and ReactionChips take the theme colours as parameters and report taps only through
 * the callbacks they are given.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.MessageType
import io.github.galtetor.walmobile.store.PresenterKt
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType

/** What a quote of a message without text shows in place of the text ("📷 Photo", …). */
@Suppress("UNCHECKED_CAST")
val QUOTE_LABEL: Map<MessageType, String> = PresenterKt.MEDIA_LABEL as Map<MessageType, String>

/**
 * One message as a chat bubble, aligned to the end for own messages. [showChrome] draws the
 * bubble's tail and, in groups ([isGroup]), the sender's name; [highlighted] marks the message a
 * jump landed on. The bubble is at most [maxWidth] wide; [modifier] applies to the bubble.
 */
@Composable
fun MessageBubble(
    message: Message,
    isGroup: Boolean,
    showChrome: Boolean,
    highlighted: Boolean,
    maxWidth: Dp,
    modifier: Modifier = Modifier,
) = MessageBubbleRestartWithModifier(message, isGroup, showChrome, highlighted, maxWidth, modifier)()

/** Time, "edited" (opens the edit history) and, for own messages, the delivery ticks. */
@Composable
internal fun BubbleMeta(message: Message, formatter: Formatter, colors: WaColors, onEdited: () -> Unit) {
    Row(
        Modifier.padding(start = 8.dp, top = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One 11 sp style is shared by "edited" and the time, so both render at the same size and
        // baseline.
        val metaStyle = WaType.tiny.copy(fontSize = 11.sp)
        // The link is present only when editedAt is set. Its tap runs onEdited and does nothing
        // else.
        if (message.editedAt != null) {
            Text(
                "edited",
                Modifier.clickable(onClickLabel = "Show edit history", onClick = onEdited),
                color = colors.muted,
                style = metaStyle,
            )
        }
        // The Row places items left to right, so the time always follows "edited" when that link
        // is shown.
        Text(formatter.time(message.ts), color = colors.muted, style = metaStyle)
        // Ticks appear only on own messages. A missing ack counts as 0 and shows the clock.
        if (message.fromMe) {
            // WhatsApp's ack: 0 pending, 1 sent, 2 delivered, 3 read, 4 played.
            val ack = message.ack ?: 0
            // Branch order matters. Values below 0 also get the clock, ack 2 gives grey double
            // ticks, and any value from 3 up, for example 4, gives blue double ticks.
            when {
                ack <= 0 -> WaIcon(WaIcons.clock, 13.dp, colors.muted)
                ack == 1 -> WaIcon(WaIcons.check, 15.dp, colors.muted)
                else -> WaIcon(WaIcons.checkAll, 15.dp, if (ack >= 3) Color(0xFF53BDEB) else colors.muted)
            }
        }
    }
}

/** The reactions under a bubble, one chip per emoji with its count; a tap lists who reacted. */
@Composable
internal fun ReactionChips(message: Message, colors: WaColors, modifier: Modifier, onClick: () -> Unit) {
    // Reactions are counted per emoji. For example, [👍, ❤, 👍] becomes {👍=2, ❤=1}, which gives two
    // chips.
    val counts = message.reactions.groupingBy { it.emoji }.eachCount()
    // The whole row is a single tap target. The clip comes before background and border so both
    // follow the rounded shape. The padding comes after clickable so the padded area is tappable
    // too.
    Row(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.panel)
            .border(1.dp, colors.border, RoundedCornerShape(12.dp))
            .clickable(onClickLabel = "Show reactions", onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for ((emoji, count) in counts) {
            // A count is written only when it exceeds 1, so the chips read "👍 2" and "❤".
            Text(if (count > 1) "$emoji $count" else emoji, color = colors.text2, style = WaType.small)
        }
    }
}

/** Earlier versions of an edited message, oldest first, then the current text. */
@Composable
fun EditHistoryDialog(message: Message, onClose: () -> Unit) = MessageDialogRestart(message, onClose, 0)()

/** Who reacted to a message with what, newest first. */
@Composable
fun ReactionsDialog(message: Message, onClose: () -> Unit) = MessageDialogRestart(message, onClose, 1)()
