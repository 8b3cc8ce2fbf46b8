/*
 * Shows one deleted message as a rounded card: a wrapping header names the chat, shows when the
 * message was deleted and offers a button to open it in its chat, and the message bubble sits
 * below. The bubble's width comes from the enclosing box's constraints, and opening the chat is
 * left to the caller through onOpen.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.core.ChatKind
import io.github.galtetor.walmobile.core.ChatRef
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.ui.components.Avatar
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.MessageBubble
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * As a BoxWithConstraintsScope extension this must be called inside BoxWithConstraints, which
 * supplies the maxWidth read below.
 */
@Composable
fun BoxWithConstraintsScope.DeletedScreenContent(
    colors: WaColors,
    message: Message,
    chat: ChatRef,
    onOpen: (ChatRef, Message) -> Unit,
    fmt: Formatter,
) {
    // flex-wrap: chat / deleted / open push to a second line
    // as one block when the row is out of room on a narrow phone.
    val bubbleWidth = maxWidth - 28.dp
    // The 14.dp horizontal padding on each side is the 28.dp taken off maxWidth, so a 360.dp box
    // gives a 332.dp bubble that fits inside the card.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(colors.chatBg).padding(horizontal = 14.dp, vertical = 10.dp), horizontalAlignment = Alignment.Start) {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(chat.id, chat.name, null, chat.kind, size = 32.dp)
            // One line with an ellipsis keeps a long chat name from wrapping inside its own item.
            Text(chat.name, color = colors.text, overflow = TextOverflow.Ellipsis, maxLines = 1, style = WaType.base.copy(fontWeight = FontWeight.Bold))
            // A null deletedAt shows a dash instead of a formatted time.
            MutedText("deleted ${message.deletedAt?.let { fmt.dateTime(it) } ?: "—"}", style = WaType.small)
            // Hands back the same chat and message this card was given.
            WaButton("Open in chat", style = BtnStyle.Ghost, small = true, onClick = { onOpen(chat, message) })
        }
        // The bubble gets group treatment only when the chat kind is Group.
        MessageBubble(message, isGroup = chat.kind == ChatKind.Group, showChrome = true, false, maxWidth = bubbleWidth)
    }
}
